/*
 * Crops, pads, resizes and saves face images for the recognition flow. saveFaceImages drives the
 * rest: it widens the detected box and crops with cropToFace, which uses createSolidBitmap and
 * overlayBitmap to keep off-image parts black. It then squares the crop with padToSquare and saves
 * it, and center-crops half of that square and saves it too. Each save goes through saveBitmap,
 * which shrinks the image to 190x190 via resizeBitmap before writing a JPEG.
 */
package co.belrabex.hypersecuresdk.workflows.fr.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import co.belrabex.facedetection.HVFace;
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

public class FaceImageUtils {

    /**
     * Returns a bitmap the size of the face box: the part inside the image is copied in and the
     * rest stays black. Box size is taken before clamping, and a negative left or top becomes the
     * crop's offset in the background. Example: on a 100x100 image, converted box
     * (-20,10)-(80,110) gives a 100x100 result. The 80x90 crop from (0,10) lands at (20,0),
     * leaving black 20 wide on the left and 10 high at the bottom. Returns null if reading the
     * location or any step before the crop throws.
     */
    public static Bitmap cropToFace(Bitmap src, HVFace face){
        try{
            Bitmap dest=src;
            JSONObject location = new JSONObject(face.getFaceLocation());
            int ltx = face.getActualLeftTopX(location.getInt("ltx"), src.getWidth());
            int lty = face.getActualLeftTopY(location.getInt("lty"), src.getHeight());
            int rbx = face.getActualLeftTopX(location.getInt("rbx"), src.getWidth());
            int rby = face.getActualLeftTopY(location.getInt("rby"), src.getHeight());

            int srcWidth = src.getWidth();//bitmap width
            int srcHeight = src.getHeight();//bitmap height

            int faceBoxWidth = rbx - ltx;//Get the width of the face bounding box
            int faceBoxHeight = rby - lty;//get the height of the face bounding box

            // Offset of the cropped face inside the background when the box leaves the image on the left/top
            int paddingWidth = 0;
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
                rbx = srcWidth;
            }

            if(rby>srcHeight ){
                rby=srcHeight;
            }

            //crop to face bounding box
            int cropX =ltx;
            int cropY = lty;
            int cropWidth =rbx-ltx;
            int cropHeight =rby-lty;

            // On failure the error is swallowed and dest stays the source if the crop threw, or
            // the unpadded crop if only the overlay threw.
            try{
                dest = Bitmap.createBitmap(src, cropX, cropY, cropWidth, cropHeight);
                //Fill in the background of the picture
                dest = overlayBitmap(createSolidBitmap(faceBoxWidth, faceBoxHeight, Color.BLACK),dest, paddingWidth,
                        paddingHeight);
            }catch (Exception e){
                e.printStackTrace();
            }

            return dest;
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A region bigger than the source is moved to start at 0, yet createBitmap still throws if it
     * then runs past the edge. Example: a 200x200 source with newW=newH=100 starts at (50,50).
     */
    public static Bitmap cropCenter(Bitmap src, int newH, int newW) {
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

    public static Bitmap resizeBitmap(Bitmap src, int width, int height){
        Mat srcMat =new Mat();
        // bitmapToMat accepts only ARGB_8888 or RGB_565 input, so an ARGB_8888 copy is converted.
        // The resize then fits exactly width by height, ignoring aspect ratio.
        Utils.bitmapToMat(src.copy(Bitmap.Config.ARGB_8888,true),srcMat);
        Size size = new Size(width,height);
        Mat destMat= new Mat(size, CvType.CV_8UC4);
        Imgproc.resize(srcMat,destMat,size);
        Bitmap bitmap = Bitmap.createBitmap(destMat.cols(),destMat.rows(),Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(destMat,bitmap);
        return bitmap;
    }

    /**
     * The square's side is the longer edge. Offsets use integer division, so an odd gap leaves the
     * extra pixel at the right or bottom: 100x61 gives dy 19 and 20 black rows below.
     */
    public static Bitmap padToSquare(Bitmap src) {
        int size = Math.max(src.getWidth(), src.getHeight());
        Bitmap dest = Bitmap.createBitmap(size,size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dest);
        canvas.drawColor(Color.BLACK); // Fill in the default background color
        float dx = (size - src.getWidth()) / 2;
        float dy = (size - src.getHeight()) / 2;
        canvas.drawBitmap(src, dx, dy, null);
        return dest;
    }

    /**
     * Returns paths in the order image 1 (widened square face), image 2 (written by
     * BitmapUtils.saveResizedImage from the original file), image 3 (center half of image 1).
     * Coordinates are read as left, top, right, bottom at indexes 0 to 3. An undecodable file
     * makes cropToFace return null, so padToSquare throws and the method returns null. On
     * IOException the list comes back empty, as paths are added only after all saves.
     */
    public static ArrayList<String> saveFaceImages(HVFace face, List<Float> coordinatesOfBoundingBox, Context appContext, String path) {
        String filePath = face.getFilePath();
        ArrayList<String> paths = new ArrayList<>();
        try {
            Bitmap originImage  = BitmapFactory.decodeFile(filePath, new BitmapFactory.Options());
            String faceCropImage2 = new File(path, "face_crop_image_2.jpg").getAbsolutePath();
            BitmapUtils.saveResizedImage(appContext, filePath, faceCropImage2, 331, LiveConfig.maxValue, 0);
            float boxWidth = Math.abs(coordinatesOfBoundingBox.get(0) - coordinatesOfBoundingBox.get(2));
            float boxHeight = Math.abs(coordinatesOfBoundingBox.get(1) - coordinatesOfBoundingBox.get(3));
            // Expand the bounding box by the configured ratios
            HVFace bigFace = new HVFace("", filePath);
            // Each side moves out by the box size times a ratio; with ratio 0.25, x from 100 to
            // 200 becomes 75 to 225.
            bigFace.setFaceLocation(
                    coordinatesOfBoundingBox.get(0) - boxWidth*LiveConfig.ratio,
                    coordinatesOfBoundingBox.get(1) - boxHeight*LiveConfig.smallRatio,
                    coordinatesOfBoundingBox.get(2) + boxWidth*LiveConfig.ratio,
                    coordinatesOfBoundingBox.get(3) + boxHeight*LiveConfig.smallRatio);
            Bitmap faceBitmap = padToSquare(cropToFace(originImage, bigFace));
            String faceCropImage1 = FaceImageUtils.saveBitmap(appContext, "face_crop_image_1.jpg", faceBitmap, 190, 0, path);

            // The width is passed as newH and the height as newW, but faceBitmap is already square
            // here, so both halves are equal.
            Bitmap cropped = padToSquare(cropCenter(faceBitmap,faceBitmap.getWidth()/2,faceBitmap.getHeight()/2));

            String faceCropImage3 = FaceImageUtils.saveBitmap(appContext, "face_crop_image_3.jpg", cropped, 190, 0, path);
            cropped.recycle();
            faceBitmap.recycle();
            paths.add(faceCropImage1);
            paths.add(faceCropImage2);
            paths.add(faceCropImage3);

        }catch (NullPointerException e){
            e.printStackTrace();
            return null;
        }catch (IOException io){
            io.printStackTrace();
        }

        return paths;
    }

    /**
     * The result always has the background's size; the foreground is drawn at the given offset and
     * anything past the edges is clipped.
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
     * Replaces any existing file and writes a fixed 190x190 JPEG, or the original size if resizing
     * throws. The returned path is built from the arguments, so it comes back even when writing
     * failed.
     */
    public static String saveBitmap(Context context, String fileName, Bitmap bitmap,int maxSize, int millis, String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        try {
            File file = new File(path, fileName);
            if (file.exists()) file.delete();
            try {
                bitmap = resizeBitmap(bitmap, 190, 190);
            }catch (Throwable e){
                e.printStackTrace();
            }
            FileOutputStream fileOut = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, LiveConfig.maxValue, fileOut);
            fileOut.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return path+"/"+fileName;
    }

}
