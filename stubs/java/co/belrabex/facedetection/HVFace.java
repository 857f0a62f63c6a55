/*
 * Stand-in for the face detection library's face record (outside code that can't be had here).
 * The face location is kept in thousandths of the picture.
 */
package co.belrabex.facedetection;

import org.json.JSONException;
import org.json.JSONObject;

public class HVFace {

    final String name;
    private final String filePath;
    private String fileLabel;
    private String faceCropPath;
    private int ltx, lty, rbx, rby;

    public HVFace(String name, String filePath) {
        this.name = name;
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFileLabel(String fileLabel) {
        this.fileLabel = fileLabel;
    }

    public String getFaceCropPath() {
        return faceCropPath;
    }

    public void setFaceCropPath(String faceCropPath) {
        this.faceCropPath = faceCropPath;
    }

    /**
     * Left, top, right and bottom in thousandths of the picture's width and height.
     */
    public void setFaceLocation(float left, float top, float right, float bottom) {
        ltx = Math.round(left);
        lty = Math.round(top);
        rbx = Math.round(right);
        rby = Math.round(bottom);
    }

    /**
     * The location as JSON with int ltx, lty, rbx and rby.
     */
    public String getFaceLocation() {
        try {
            return new JSONObject().put("ltx", ltx).put("lty", lty).put("rbx", rbx).put("rby", rby).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public int getActualLeftTopX(int x, int width) {
        return x * width / 1000;
    }

    public int getActualLeftTopY(int y, int height) {
        return y * height / 1000;
    }
}
