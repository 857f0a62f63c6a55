/*
 * Stand-in for the camera library's host interface (the camera is a device that can't be had
 * here). It holds the callbacks that HVFrCamera's camera host implements.
 */
package co.belrabex.hvcamera;

import android.hardware.Camera;

import java.io.File;

public interface HVCamHost {
    void onCamerasFound(int count);

    void onNewPreviewFrame(byte[] data, int width, int height, int orientation, int mRotation);

    void onPictureReady(byte[] pictureData);

    void getCurrentVideoLength(long videoLength);

    void onPictureTaken();

    void onPictureSaved(File file);

    void onCameraFlipCallback();

    void onFlashNull();

    void onFlashOff();

    void onFlashOn();

    void onFlashAuto();

    void onFlashTorchOn();

    void onReady();

    void onFilterMode(int mode, String name);

    void onVideoSaved(File file);

    int getAspectRatio();

    float getPreviewMegapixels();

    float getPictureMegapixels();

    void onFaceDetection(Camera.Face[] camFaces);

    void showCrossHair(float x, float y, boolean isFaceAssistView);

    void setScreenFlashOff();

    void setScreenFlashOn();

    void onViewDimensionChange(int width, int height);

    void onLayoutChange();

    File getPhotoDirectory();

    String getPhotoFilename();

    String getVideoFilename();

    void flashScreen();
}
