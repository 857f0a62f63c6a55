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

    public static class ImageSize {
        public int width;
        public int height;

        public ImageSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * The size scaled down, keeping its aspect ratio, so that the longer side is at most maxSize.
     * A size that already fits is returned unchanged. Example: 1000x500 with 331 gives 331x165.
     */
    public static ImageSize computeScaledSize(ImageSize size, int maxSize) {
        int longer = Math.max(size.width, size.height);
        if (longer <= maxSize) {
            return new ImageSize(size.width, size.height);
        }
        return new ImageSize(Math.max(1, size.width * maxSize / longer), Math.max(1, size.height * maxSize / longer));
    }

    /**
     * Writes the picture at srcPath to destPath as a JPEG of the given quality, scaled so that its
     * longer side is at most maxSize. The millis budget is not used.
     */
    public static void saveResizedImage(Context context, String srcPath, String destPath, int maxSize, int quality, int millis) throws IOException {
        Bitmap src = BitmapFactory.decodeFile(srcPath);
        if (src == null) {
            throw new IOException("Could not decode " + srcPath);
        }
        ImageSize size = computeScaledSize(new ImageSize(src.getWidth(), src.getHeight()), maxSize);
        Bitmap scaled = Bitmap.createScaledBitmap(src, size.width, size.height, true);
        try (FileOutputStream out = new FileOutputStream(destPath)) {
            scaled.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
    }
}
