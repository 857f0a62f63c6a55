/*
 * Background task that turns captured JPEG bytes into an HVFace. On a worker thread it decodes the
 * image, rotates it by its EXIF orientation and writes it as a JPEG under the app's fullImages
 * folder. It then takes face coordinates from the given sample or the latest buffered one, crops
 * the face and saves face images. On the main thread, the face (or null on any failure) and the
 * saved paths go to ResultCallback.
 */
package co.belrabex.hypersecuresdk.workflows.fr.imaging;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;

import co.belrabex.facedetection.FaceCropper;
import co.belrabex.facedetection.HVFace;
import co.belrabex.hvcamera.magicfilter.utils.Exif;
import co.belrabex.hypersecuresdk.common.utils.Utils;
import co.belrabex.hypersecuresdk.workflows.fr.callbacks.SampleBuffer;
import co.belrabex.hypersecuresdk.workflows.fr.helpers.FaceImageUtils;
import co.belrabex.hypersecuresdk.workflows.fr.helpers.LivenessUploader;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class FaceDetectTask extends AsyncTask<Void, Void, HVFace> {

    private byte[] imageData;
    boolean fullImageWanted = false;
    private Bitmap bitmap;
    Context context;
    ResultCallback resultCallback;

    SampleBuffer.Sample givenSample;
    List<String> savedPaths;


    public FaceDetectTask(byte[] imageData, boolean fullImageWanted, Context context, SampleBuffer.Sample givenSample, ResultCallback resultCallback) {
        this.imageData = imageData;
        this.context = context;
        this.resultCallback = resultCallback;
        this.givenSample = givenSample;
        this.fullImageWanted = fullImageWanted;
        savedPaths = new ArrayList<>();
    }

    /**
     * Maps EXIF orientation codes to a matrix. Code 3 rotates 180°, 6 rotates 90° and 8 rotates
     * -90°, and 4, 5 and 7 add a horizontal mirror after rotating. Codes 0, 1, 2 and unknown
     * values return the input unchanged. On success the input is recycled, so only the returned
     * bitmap may be used. Running out of memory returns null, which makes detectFace fail and
     * return null.
     */
    public Bitmap rotateBitmap(Bitmap original, int orientation) {
        Matrix matrix = new Matrix();

        switch (orientation) {
            case 0:
            case 1:
            case 2:
                return original;
            case 3:
                matrix.setRotate(180);
                break;
            case 4:
                matrix.setRotate(180);
                matrix.postScale(-1, 1);
                break;
            case 6:
                matrix.setRotate(90);
                break;
            case 5:
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case 8:
                matrix.setRotate(-90);
                break;
            case 7:
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            default:
                return original;
        }

        Bitmap bmRotated;
        try {
            bmRotated = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);
            original.recycle();
            return bmRotated;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        }
    }


    protected HVFace detectFace(Void... params) {
        // The orientation is read from the raw bytes because the decoded Bitmap carries no EXIF
        // data.
        int orientation = Exif.getOrientation(imageData);
        HVFace face = null;
        try {
            bitmap = rotateBitmap(BitmapFactory.decodeByteArray(imageData, 0, imageData.length), orientation);
            LivenessUploader.listImageFiles(context);
            // If BASE_DIRECTORY doesn't exist, create a new one
            File baseDirectory = new File(Utils.BASE_DIRECTORY);
            if (!baseDirectory.exists()) {
                baseDirectory.mkdirs();
            }
            File fullImagesDirectory = new File(context.getFilesDir().toString()+"/fullImages/");
            if (!fullImagesDirectory.exists()) {
                fullImagesDirectory.mkdirs();
            }
            // The name combines the current milliseconds with five UUID characters, so two
            // captures in the same millisecond are unlikely to share a file.
            String imageName = "HV" + System.currentTimeMillis() + "-" + UUID.randomUUID().toString().substring(0, 5) + ".jpg";
            String fullImagePath = context.getFilesDir().toString()+"/fullImages/"+imageName;
            FileOutputStream out = new FileOutputStream(new File(fullImagePath));
            // The finally block closes the stream even if compress throws, and the exception then
            // reaches the outer catch.
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, Utils.fullImageJPEGCompressionQuality, out);
            } finally {
                out.close();
            }
            SampleBuffer.Sample sample;
            // A sample passed to the constructor takes priority over the buffer's latest one. With
            // neither, the bitmap is recycled and null is returned, while the full image already
            // written stays on disk.
            if (givenSample != null) {
                sample = givenSample;
            } else {
                sample = SampleBuffer.peekLatest();
            }
            if (sample == null) {
                bitmap.recycle();
                return null;
            }

            long time = System.currentTimeMillis();
            // Reuses the timestamp that also becomes the file label, adding the suffix "_0".
            String faceName = Long.toString(time) + "_" + "0";
            face = new HVFace(faceName, fullImagePath);
            List<Float> values = sample.getValues();
            // A list shorter than four values throws and ends in a null result.
            face.setFaceLocation(values.get(0), values.get(1), values.get(2), values.get(3));
            face.setFileLabel(String.valueOf(time));
            // crop and store the face, then save the face images and collect their paths
            String faceCropPath = FaceCropper.cropFaceAndStore(context, face, bitmap);
            // savedPaths is replaced here. If anything earlier fails, it stays the empty list from
            // the constructor, and that list is what accompanies a null face.
            savedPaths = FaceImageUtils.saveFaceImages(face, values, context, fullImagesDirectory.getAbsolutePath());
            face.setFaceCropPath(faceCropPath);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return face;
    }

    /**
     * Both branches pass the same arguments, so the callback always receives the face, possibly
     * null, together with savedPaths.
     */
    protected void deliverResult(HVFace face) {
        super.onPostExecute(face);
        if (face == null) {
            resultCallback.onResult(null, savedPaths);
            return;
        }
        resultCallback.onResult(face, savedPaths);
    }

    /**
     * Callers subclass this and implement the single onResult.
     */
    public abstract static class ResultCallback {
        public abstract void onResult(HVFace face, List<String> savedPaths);
    }

    @Override
    protected HVFace doInBackground(Void... params) {
        return detectFace(params);
    }

    @Override
    protected void onPostExecute(HVFace face) {
        deliverResult(face);
    }
}
