package co.belrabex.hypersecuresdk.workflows.fr.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Scales pictures so that their longer side fits a maximum size.
 */
public class BitmapUtils {

    /**
     * Writes the picture at srcPath to destPath as a JPEG of the given quality, scaled down with
     * its aspect ratio kept so that its longer side is at most maxSize (1000x500 with 331 gives
     * 331x165); a picture that already fits keeps its size. The millis budget is not used.
     */
    public static void saveResizedImage(Context context, String srcPath, String destPath, int maxSize, int quality, int millis) throws IOException {
        Bitmap src = BitmapFactory.decodeFile(srcPath);
        if (src == null) {
            throw new IOException("Could not decode " + srcPath);
        }
        int width = src.getWidth();
        int height = src.getHeight();
        int longer = Math.max(width, height);
        if (longer > maxSize) {
            width = Math.max(1, width * maxSize / longer);
            height = Math.max(1, height * maxSize / longer);
        }
        Bitmap scaled = Bitmap.createScaledBitmap(src, width, height, true);
        try (FileOutputStream out = new FileOutputStream(destPath)) {
            scaled.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
    }
}
