package co.belrabex.hypersecuresdk.workflows.fr.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import co.belrabex.facedetection.HVFace;
import co.belrabex.hypersecuresdk.common.utils.TimingUtils;
import co.belrabex.hypersecuresdk.workflows.fr.Utilities.LiveConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Static bitmap helpers that cut a face out of a photo, pad it to a square and write the crops as
 * JPEG files.
 */
public class FaceImageUtils {

    /**
     * Crops the face box given by the face location JSON, keeping the box size even when the box
     * runs past the image edges. The parts outside the image are filled black, so a box of 200x200
     * at ltx -20 gives a 200x200 result with the face drawn 20 pixels from the left. Returns null
     * if the location cannot be parsed.
     */
    public static Bitmap cropToFace(Bitmap src, HVFace file){
        TimingUtils timingUtils = new TimingUtils();
        try{
            Bitmap dest=src;
            JSONObject obj = new JSONObject(file.getFaceLocation());
            // The right and bottom corners go through the same X and Y converters as the left and
            // top corners, so all four coordinates use one scale.
            int ltx = file.getActualLeftTopX(obj.getInt("ltx"), src.getWidth());
            int lty = file.getActualLeftTopY(obj.getInt("lty"), src.getHeight());
            int rbx  = file.getActualLeftTopX(obj.getInt("rbx"), src.getWidth());
            int rby  = file.getActualLeftTopY(obj.getInt("rby"), src.getHeight());

            int srcWidth = src.getWidth();//bitmap width
            int srcHeight = src.getHeight();//bitmap height

            // The size is taken before clamping, so the black background keeps the full requested
            // box size.
            int faceBoxWidth = rbx - ltx;//Get the width of the face bounding box
            int faceBoxHeight = rby - lty;//get the height of the face bounding box

            int spareWidth = srcWidth - faceBoxWidth;//The empty space on the left and right
            int spareHeight = srcHeight - faceBoxHeight;//top and bottom empty space

            // Offset of the cropped face inside the background when the box leaves the image on the left/top
            int paddingWidth = 0;
            // A negative left edge becomes the offset of the crop inside the background, and the
            // crop then starts at column 0.
            if(ltx<0){
                paddingWidth = ltx*-1;
                ltx=0;
            }

            int paddingHeight = 0;
            if(lty<0 ){
                paddingHeight = lty*-1;
                lty=0;
            }

            if(rbx>srcWidth ){
                int overflowWidth = rbx-srcWidth;
                rbx = srcWidth;
            }

            if(rby>srcHeight ){
                int overflowHeight = rby-srcHeight;
                rby=srcHeight;
            }

            //crop to face bounding box
            int cropX =ltx;
            int cropY = lty;
            // After clamping, the width and height cover only the part of the box inside the
            // image.
            int cropWidth =rbx-ltx;
            int cropHeight =rby-lty;

            // If the crop or the overlay throws, dest keeps its last good value: the source
            // bitmap, or the crop without its background.
            try{
                dest = Bitmap.createBitmap(src, cropX, cropY, cropWidth, cropHeight);
                //Fill in the background of the picture
                dest = overlayBitmap(createSolidBitmap(faceBoxWidth, faceBoxHeight, Color.BLACK),dest, paddingWidth,
                        paddingHeight);
            }catch (Exception iae){
                iae.printStackTrace();
            }

            return dest;
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Cuts a newW x newH rectangle around the centre of src. The left and top corners are clamped
     * to 0, but the size is not, so a size larger than src makes createBitmap throw.
     */
    public static Bitmap cropCenter(Bitmap src, int newH, int newW) {

        int midx = src.getWidth() / 2;
        int midy = src.getHeight() / 2;
        RectF croppedRect = new RectF(midx - newW/2,midy - newH/2,newW,newH);

        int ltx = src.getWidth() / 2 - newW/2;
        int lty = src.getHeight() / 2 - newH/2;
        if (ltx < 0) {
            ltx = 0;
        }
        if (lty < 0) {
            lty = 0;
        }

        return Bitmap.createBitmap(src,
                ltx,
                lty,
                newW,
                newH);
    }

    /**
     * Scales through OpenCV on an ARGB_8888 copy, so any input config works and src itself is left
     * unchanged.
     */
    public static Bitmap resizeBitmap(Bitmap src, int width, int height){
        Mat src_mat =new Mat();
        Utils.bitmapToMat(src.copy(Bitmap.Config.ARGB_8888,true),src_mat);
        org.opencv.core.Size size = new Size(width,height);
        Mat dest_mat= new Mat(size, CvType.CV_8UC4);
        Imgproc.resize(src_mat,dest_mat,size);
        Bitmap bitmap = Bitmap.createBitmap(dest_mat.cols(),dest_mat.rows(),Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(dest_mat,bitmap);
        return bitmap;
    }

    /**
     * Centres src on a black square whose side is the longer edge. For example, 300x200 gives a
     * 300x300 square with src drawn at dy 50.
     */
    public static Bitmap padToSquare(Bitmap src) {
        int size = Math.max(src.getWidth(), src.getHeight());
        Bitmap dest = Bitmap.createBitmap(size,size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dest);
        canvas.drawColor(Color.BLACK); // Fill in the default background color
        // The division is done in ints before the float widening, so an odd difference puts the
        // extra pixel on the right or bottom.
        float dx = (size - src.getWidth()) / 2;
        float dy = (size - src.getHeight()) / 2;
        canvas.drawBitmap(src, dx, dy, null);
        return dest;
    }

    /**
     * Writes three files under path and returns their paths in this order: the enlarged face crop,
     * the resized full photo, then a centre crop of the face. Returns null on a
     * NullPointerException, for example when the photo cannot be decoded. On an IOException it
     * returns whatever was added so far.
     */
    public static ArrayList<String> saveFaceImages(HVFace file, List<Float> coordinatesOfBoundingBox, Context appContext, String path) {
        String filePath = file.getFilePath();
        ArrayList<String> paths = new ArrayList<>();
        try {


            TimingUtils gt = new TimingUtils();
            float ratio =  LiveConfig.smallRatio;
            Bitmap originImage  = BitmapFactory.decodeFile(filePath, new BitmapFactory.Options());
            String face_crop_image_2 = new File(path, "face_crop_image_2.jpg").getAbsolutePath();
            BitmapUtils.saveResizedImage(appContext, filePath, face_crop_image_2, 331, LiveConfig.maxValue, 0);
            // The box width and height are scaled by the ratios below to widen the box on every
            // side. For example, a width of 100 with LiveConfig.ratio 0.5 moves each side out by
            // 50.
            float w_error = Math.abs(coordinatesOfBoundingBox.get(0) - coordinatesOfBoundingBox.get(2));
            float h_error = Math.abs(coordinatesOfBoundingBox.get(1) - coordinatesOfBoundingBox.get(3));
            // Expand the bounding box by the configured ratios
            HVFace bigFile = new HVFace("", filePath);
            bigFile.setFaceLocation(
                    coordinatesOfBoundingBox.get(0) - w_error*LiveConfig.ratio,
                    coordinatesOfBoundingBox.get(1) - h_error*ratio,
                    coordinatesOfBoundingBox.get(2) + w_error*LiveConfig.ratio,
                    coordinatesOfBoundingBox.get(3) + h_error*ratio);
            // Any failure in cropToFace returns null, and padToSquare then throws a
            // NullPointerException, which this method turns into a null return.
            Bitmap _face = padToSquare(cropToFace(originImage, bigFile));
            String face_crop_image_1 = FaceImageUtils.saveBitmap(appContext, "face_crop_image_1.jpg", _face, 190, 0, path);

            // The width is passed as newH and the height as newW, but _face is already square
            // here, so both halves are equal.
            Bitmap cropped = padToSquare(cropCenter(_face,_face.getWidth()/2,_face.getHeight()/2));

            String face_crop_image_3 = FaceImageUtils.saveBitmap(appContext, "face_crop_image_3.jpg", cropped, 190, 0, path);
            // The bitmaps are recycled only after both have been saved. Neither may be used after
            // this point.
            cropped.recycle();
            _face.recycle();
            paths.add(face_crop_image_1);
            paths.add(face_crop_image_2);
            paths.add(face_crop_image_3);

        }catch (NullPointerException e){
            e.printStackTrace();
            return null;
        }catch (IOException io){
            io.printStackTrace();
        }

        return paths;
    }

    /**
     * Draws fg over a copy of bg at the given offset. The result always has the size of bg, so any
     * part of fg past its edges is cut off.
     */
    public static Bitmap overlayBitmap(Bitmap bg, Bitmap fg, int leftTopX, int leftTopY){
        int bgWidth = bg.getWidth();
        int bgHeight = bg.getHeight();
        Bitmap overlay = Bitmap.createBitmap(bgWidth, bgHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(overlay);
        canvas.drawBitmap(Bitmap.createScaledBitmap(bg, bgWidth, bgHeight, true),0f,0f, null);
        canvas.drawBitmap(fg, leftTopX, leftTopY, null);
        return overlay;
    }

    public static Bitmap createSolidBitmap(int width, int height, int color) {
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        paint.setColor(color);
        canvas.drawRect(0,0,width, height, paint);
        return result;
    }

    /**
     * Any existing file with this name is replaced. The image is written at 190x190 whatever
     * maxSize says, and if the resize fails the bitmap is written at its own size. The returned
     * path is built even when writing failed.
     */
    public static String saveBitmap(Context context, String fileNameAbsPath, Bitmap bitmap,int maxSize, int millis, String path) {
        FileOutputStream out = null;
        TimingUtils gt = new TimingUtils();
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        try {
            File _path = new File(path, fileNameAbsPath);
            if (_path.exists()) _path.delete();
            BitmapUtils.ImageSize imageSize = new BitmapUtils.ImageSize(bitmap.getWidth(), bitmap.getHeight());
            imageSize = BitmapUtils.computeScaledSize(imageSize, maxSize);
            try {
                // A Throwable is caught so that a failed native OpenCV resize still leaves the
                // original bitmap to write.
                bitmap = resizeBitmap(bitmap, 190, 190);
            }catch (Throwable e){
                e.printStackTrace();
            }
            imageSize.width = bitmap.getWidth(); imageSize.height = bitmap.getHeight();
            FileOutputStream fileOut = new FileOutputStream(_path);
            bitmap.compress(Bitmap.CompressFormat.JPEG, LiveConfig.maxValue, fileOut);
            fileOut.close();
            if (out != null) {
                try {
                    out.close();

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return path+"/"+fileNameAbsPath;
    }

}
