/*
 * Stand-in for the camera library's EXIF helper (the camera is a device that can't be had here).
 * It reads the orientation tag of a JPEG with android.media.ExifInterface.
 */
package co.belrabex.hvcamera.magicfilter.utils;

import android.media.ExifInterface;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public final class Exif {
    private Exif() {
    }

    /** The JPEG's EXIF orientation (1-8), or 0 when it has none or can't be read. */
    public static int getOrientation(byte[] jpeg) {
        if (jpeg == null) {
            return 0;
        }
        try {
            return new ExifInterface(new ByteArrayInputStream(jpeg))
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
        } catch (IOException | RuntimeException e) {
            return 0;
        }
    }
}
