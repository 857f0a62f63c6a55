/*
 * Stand-in for the camera library's engine (the camera is a device that can't be had here).
 * It only keeps the settings; HVMagicView reads them and plays the camera.
 */
package co.belrabex.hvcamera.magicfilter.camera;

import android.content.Context;
import android.graphics.Point;

import java.util.concurrent.atomic.AtomicBoolean;

public final class CameraEngine {
    private static volatile boolean previewCallback;
    private static volatile boolean facePriority;
    private static volatile boolean captureMode;
    private static volatile boolean needNextFrame;
    private static volatile boolean screenFlash;
    private static volatile boolean useFront = true;
    private static volatile Point screenSize;
    private static final AtomicBoolean nextFrameRequested = new AtomicBoolean();

    private CameraEngine() {
    }

    public static void setPreviewCallback(boolean on) {
        previewCallback = on;
    }

    public static void setFacePriority(boolean on) {
        facePriority = on;
    }

    public static void setCaptureMode(boolean on) {
        captureMode = on;
    }

    public static void setScreenSize(Point size) {
        screenSize = size == null ? null : new Point(size);
    }

    public static void willNeedNextFrame(boolean need) {
        needNextFrame = need;
    }

    /** Chooses the front or the back camera (both see the same scene). */
    public static void init(Context context, boolean front) {
        useFront = front;
    }

    public static void setScreenFlash(boolean on) {
        screenFlash = on;
    }

    public static boolean isScreenFlashSet() {
        return screenFlash;
    }

    /** The next preview frame of the resumed HVMagicView also goes, as JPEG, to its host's onPictureReady. */
    public static void getNextPreviewFrame() {
        nextFrameRequested.set(true);
    }

    // Read by HVMagicView (another package, hence public).

    public static boolean isPreviewCallbackOn() {
        return previewCallback;
    }

    public static boolean isFrontCamera() {
        return useFront;
    }

    /** The size given to setScreenSize, or null. */
    public static Point getScreenSize() {
        return screenSize;
    }

    /** Whether getNextPreviewFrame was called since the last time; clears the request. */
    public static boolean takeNextFrameRequest() {
        return nextFrameRequested.getAndSet(false);
    }
}
