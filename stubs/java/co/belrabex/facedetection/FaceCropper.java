/*
 * Stand-in for the face detection library's cropper (outside code that can't be had here).
 */
package co.belrabex.facedetection;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class FaceCropper {

    /**
     * Writes the face box of the bitmap, kept inside the picture, as a JPEG under the app's files
     * folder and returns its path.
     */
    public static String cropFaceAndStore(Context context, HVFace face, Bitmap bitmap) throws IOException, JSONException {
        JSONObject location = new JSONObject(face.getFaceLocation());
        int left = clamp(face.getActualLeftTopX(location.getInt("ltx"), bitmap.getWidth()), bitmap.getWidth() - 1);
        int top = clamp(face.getActualLeftTopY(location.getInt("lty"), bitmap.getHeight()), bitmap.getHeight() - 1);
        int right = clamp(face.getActualLeftTopX(location.getInt("rbx"), bitmap.getWidth()), bitmap.getWidth());
        int bottom = clamp(face.getActualLeftTopY(location.getInt("rby"), bitmap.getHeight()), bitmap.getHeight());
        Bitmap crop = Bitmap.createBitmap(bitmap, left, top, Math.max(1, right - left), Math.max(1, bottom - top));
        File dir = new File(context.getFilesDir(), "faceCrops");
        dir.mkdirs();
        File file = new File(dir, face.name + "_crop.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            crop.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file.getAbsolutePath();
    }

    private static int clamp(int value, int max) {
        return Math.max(0, Math.min(value, max));
    }
}
