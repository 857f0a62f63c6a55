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

/**
 * Decodes a captured JPEG in the background, rotates it upright, saves it, attaches the face
 * location from a sample, and writes the crops. A null result means any step failed or no sample
 * was available.
 */
public class FaceDetectTask extends AsyncTask<Void, Void, HVFace> {

    private byte[] imageData;
    boolean useFront = false;
    private Bitmap bitmap;
    Context context;
    ResultCallback resultCallback;
    private final boolean enabled = false;

    SampleBuffer.Sample fallbackCallback;
    List<String> savedPaths;


    public FaceDetectTask(byte[] imageData, boolean useFront, Context context, SampleBuffer.Sample fallbackCallback, ResultCallback resultCallback) {
        this.useFront = false;
        this.imageData = imageData;
        this.context = context;
        this.resultCallback = resultCallback;
        this.fallbackCallback = fallbackCallback;
        this.useFront = useFront;
        savedPaths = new ArrayList<>();
    }

    /**
     * Maps EXIF orientation values 1-8 to a rotation plus an optional mirror; 0, 1, 2 and unknown
     * values return the input unchanged. On success the input bitmap is recycled and must not be
     * used again; on out-of-memory it returns null and the input is left alone.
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
        int orientation = Exif.getOrientation(imageData);
        HVFace face = null;
        FileOutputStream fos;
        try {
            // If rotateBitmap returns null, the compress call below throws and the catch returns
            // null.
            bitmap = rotateBitmap(BitmapFactory.decodeByteArray(imageData, 0, imageData.length), orientation);
            File file;
            LivenessUploader.listImageFiles(context);
            /**
             * If BASE_DIRECTORY doesn't exist, create a new one
             */
            file = new File(Utils.BASE_DIRECTORY);
            if (!file.exists()) {
                file.mkdirs();
            }
            File files;

            files = new File(context.getFilesDir().toString()+"/fullImages/");
            if (!files.exists()) {
                files.mkdirs();
            }
            // The timestamp and random suffix keep two captures in the same millisecond from
            // overwriting each other.
            String imageName = "HV" + System.currentTimeMillis() + "-" + UUID.randomUUID().toString().substring(0, 5) + ".jpg";
            String fullImagePath = context.getFilesDir().toString()+"/fullImages/"+imageName;
            fos = new FileOutputStream(new File(fullImagePath));
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, Utils.fullImageJPEGCompressionQuality, fos);
            } finally {
                fos.close();
            }
            SampleBuffer.Sample sample;
            // A sample passed in takes priority over the newest one held in the shared buffer.
            if (fallbackCallback != null) {
                sample = fallbackCallback;
            } else {
                sample = SampleBuffer.peekLatest();
            }
            // The full image is already written at this point, so it stays on disk even though no
            // face is returned.
            if (sample == null) {
                bitmap.recycle();
                return null;
            }

            long time = System.currentTimeMillis();
            String imageName2 = Long.toString(time) + "_" + "0";
            face = new HVFace(imageName2, fullImagePath);
            List values = sample.getValues();
            // The first four sample values are cast straight to Float; a shorter list or another
            // type throws and ends in a null result.
            face.setFaceLocation((Float) values.get(0), (Float) values.get(1), (Float) values.get(2), (Float) values.get(3));
            face.setFileLabel(String.valueOf(time));
            // crop and store the face, then save the face images and collect their paths
            String tempfaceCropPath = FaceCropper.cropFaceAndStore(context, face, bitmap);
            savedPaths = FaceImageUtils.saveFaceImages(face, values, context, files.getAbsolutePath());
            face.setFaceCropPath(tempfaceCropPath);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return face;
    }

    /**
     * Both branches pass the same paths. After a failure these are whatever was collected before
     * it, usually an empty list.
     */
    protected void deliverResult(HVFace face) {
        super.onPostExecute(face);
        if (face == null) {
            resultCallback.onResult(null, savedPaths);
            return;
        }
        resultCallback.onResult(face, savedPaths);
    }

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
