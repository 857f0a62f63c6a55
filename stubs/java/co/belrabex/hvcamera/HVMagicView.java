/*
 * Stand-in for the camera library's preview view (the camera is a device that can't be had
 * here). What the camera sees is the image file named by the system property hvcamera.scene,
 * read on each frame (none set or unreadable: a black scene). While resumed, one daemon thread
 * sends upright NV21 preview frames of about 0.3 MP to the host about every 100 ms, and takes
 * the pictures (JPEG of about 1.3 MP). No host method is called after onPause or onDestroy.
 */
package co.belrabex.hvcamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import co.belrabex.hvcamera.magicfilter.camera.CameraEngine;

import java.io.ByteArrayOutputStream;
import java.util.function.Consumer;

public class HVMagicView extends View {
    public interface SensorCallback {
        void onSensorCallback();
    }

    private static final String TAG = "HVMagicView";
    private static final String[] FLASH_MODES = {"OFF", "ON", "AUTO", "TORCH"};
    private static final double PREVIEW_AREA = 640 * 480;
    private static final double PICTURE_AREA = 1.3e6;
    private static final int JPEG_QUALITY = 90;
    private static final long FRAME_MS = 100;

    /** The last resumed view: its next frame answers CameraEngine.getNextPreviewFrame. */
    private static volatile HVMagicView current;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Object lock = new Object();
    private volatile HVCamHost host;
    private volatile SensorCallback sensorCallback; // kept; there is no sensor to call it
    private int flashMode; // index into FLASH_MODES

    // Guarded by lock. Host calls from the camera thread are made holding it, after checking that
    // the thread is still the running one, so onPause/onDestroy end them.
    private Thread worker; // the running camera thread, null while paused
    private boolean destroyed;
    private boolean pictureWanted;
    private boolean pictureScreenFlash;
    private Camera.PictureCallback pictureCallback;
    private int reportedWidth, reportedHeight; // preview size last sent to onViewDimensionChange

    private HVMagicView(Context context, HVCamHost host) {
        super(context);
        this.host = host;
    }

    public static HVMagicView getInstance(Context context, HVCamHost host, boolean useFront) {
        CameraEngine.init(context, useFront);
        return new HVMagicView(context, host);
    }

    public void setCamHost(HVCamHost host) {
        this.host = host;
    }

    public void setSensorCallback(SensorCallback callback) {
        sensorCallback = callback;
    }

    /** Cycles off -> on -> auto -> torch -> off. */
    public void nextFlashMode() {
        flashMode = (flashMode + 1) % FLASH_MODES.length;
        Log.i(TAG, "flash mode: " + FLASH_MODES[flashMode]);
        HVCamHost h = host;
        if (h == null) {
            return;
        }
        switch (flashMode) {
            case 0: h.onFlashOff(); break;
            case 1: h.onFlashOn(); break;
            case 2: h.onFlashAuto(); break;
            default: h.onFlashTorchOn(); break;
        }
    }

    /** Switches between the front and the back camera; both see the same scene. */
    public void rotateCamera() {
        boolean front = !CameraEngine.isFrontCamera();
        CameraEngine.init(getContext(), front);
        Log.i(TAG, "camera: " + (front ? "front" : "back"));
        HVCamHost h = host;
        if (h != null) {
            h.onCameraFlipCallback();
        }
    }

    /** x, y: fractions of the view. The stand-in camera is always in focus. */
    public void onTouchToFocus(float x, float y, Camera.AutoFocusCallback callback) {
        if (callback != null) {
            callback.onAutoFocus(true, null);
        }
    }

    /** The JPEG goes to host.onPictureReady (and callback.onPictureTaken) on the camera thread. */
    public void takePicture(Camera.PictureCallback callback) {
        synchronized (lock) {
            final Thread t = worker;
            if (t == null) {
                Log.w(TAG, "takePicture while paused: ignored");
                return;
            }
            HVCamHost h = host;
            if (h != null) {
                h.flashScreen();
            }
            boolean screenFlash = CameraEngine.isScreenFlashSet();
            if (screenFlash) {
                // Posted before the picture is asked for, so it runs before the flash-off posts.
                mainHandler.post(() -> toHost(t, HVCamHost::setScreenFlashOn));
            }
            pictureWanted = true;
            pictureScreenFlash = screenFlash;
            pictureCallback = callback;
            lock.notifyAll();
        }
    }

    /** Stops the preview; a next frame asked for and not yet delivered is dropped. */
    public void onPause() {
        synchronized (lock) {
            CameraEngine.takeNextFrameRequest();
            worker = null;
            pictureWanted = false;
            pictureCallback = null;
            lock.notifyAll();
        }
    }

    public void onResume() {
        int[] size = fit(sceneSize(), PREVIEW_AREA, true);
        synchronized (lock) {
            if (destroyed || worker != null) {
                return;
            }
            Thread t = new Thread(this::runCamera, "HVMagicView-camera");
            t.setDaemon(true);
            worker = t;
            current = this;
            reportDimension(t, size[0], size[1]);
            t.start();
        }
    }

    public void onDestroy() {
        synchronized (lock) {
            destroyed = true;
        }
        onPause();
        sensorCallback = null;
        if (current == this) {
            current = null;
        }
    }

    /** Runs call(host) unless t is no longer the running camera thread (then returns false). */
    private boolean toHost(Thread t, Consumer<HVCamHost> call) {
        synchronized (lock) {
            if (worker != t) {
                return false;
            }
            HVCamHost h = host;
            if (h != null) {
                call.accept(h);
            }
            return true;
        }
    }

    /** Posts onViewDimensionChange(screenWidth, screenWidth * h / w) to the main thread. Holds lock. */
    private void reportDimension(Thread t, int w, int h) {
        reportedWidth = w;
        reportedHeight = h;
        Point screen = CameraEngine.getScreenSize();
        int width = screen != null && screen.x > 0 ? screen.x : getResources().getDisplayMetrics().widthPixels;
        int height = width * h / w;
        mainHandler.post(() -> toHost(t, host -> host.onViewDimensionChange(width, height)));
    }

    private void runCamera() {
        Thread me = Thread.currentThread();
        while (true) {
            long start = System.nanoTime();
            boolean picture;
            boolean screenFlash;
            Camera.PictureCallback callback;
            synchronized (lock) {
                if (worker != me) {
                    return;
                }
                picture = pictureWanted;
                screenFlash = pictureScreenFlash;
                callback = pictureCallback;
                pictureWanted = false;
                pictureCallback = null;
            }
            try {
                if (!frame(me, picture, screenFlash, callback)) {
                    return;
                }
            } catch (RuntimeException e) {
                Log.e(TAG, "camera frame failed", e);
            }
            synchronized (lock) {
                long left = FRAME_MS - (System.nanoTime() - start) / 1_000_000;
                try {
                    if (worker == me && !pictureWanted && left > 0) {
                        lock.wait(left);
                    }
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /** One frame of the camera thread: the asked-for picture, then the preview frame. False once stopped. */
    private boolean frame(Thread me, boolean picture, boolean screenFlash, Camera.PictureCallback callback) {
        Bitmap scene = readScene();
        try {
            int[] sceneSize = {scene.getWidth(), scene.getHeight()};
            if (picture) {
                int[] size = fit(sceneSize, PICTURE_AREA, false);
                Bitmap shot = Bitmap.createScaledBitmap(scene, size[0], size[1], true);
                byte[] jpeg = jpeg(shot);
                if (shot != scene) {
                    shot.recycle();
                }
                boolean delivered = toHost(me, h -> {
                    h.onPictureReady(jpeg);
                    if (callback != null) {
                        callback.onPictureTaken(jpeg, null);
                    }
                    if (screenFlash) {
                        h.setScreenFlashOff();
                    }
                });
                if (!delivered) {
                    return false;
                }
            }
            boolean next = current == this && CameraEngine.takeNextFrameRequest();
            if (!next && !CameraEngine.isPreviewCallbackOn()) {
                return true;
            }
            int[] size = fit(sceneSize, PREVIEW_AREA, true);
            int w = size[0];
            int hgt = size[1];
            Bitmap preview = Bitmap.createScaledBitmap(scene, w, hgt, true);
            int[] argb = new int[w * hgt];
            preview.getPixels(argb, 0, w, 0, 0, w, hgt);
            byte[] nv21 = toNv21(argb, w, hgt);
            byte[] jpeg = next ? jpeg(preview) : null;
            if (preview != scene) {
                preview.recycle();
            }
            boolean delivered = toHost(me, h -> {
                if (w != reportedWidth || hgt != reportedHeight) {
                    reportDimension(me, w, hgt);
                }
                if (jpeg != null) {
                    h.onPictureReady(jpeg);
                }
                if (CameraEngine.isPreviewCallbackOn()) {
                    h.onNewPreviewFrame(nv21, w, hgt, 0, 0);
                }
            });
            return delivered;
        } finally {
            scene.recycle();
        }
    }

    /** The file named by hvcamera.scene decoded with the options, or null when none is set or it can't be read. */
    private static Bitmap decodeScene(BitmapFactory.Options options) {
        String path = System.getProperty("hvcamera.scene");
        return path == null || path.isEmpty() ? null : BitmapFactory.decodeFile(path, options);
    }

    private static Bitmap readScene() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap scene = decodeScene(options);
        if (scene == null) {
            scene = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
            scene.eraseColor(Color.BLACK);
        }
        return scene;
    }

    private static int[] sceneSize() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decodeScene(options);
        return options.outWidth > 0 && options.outHeight > 0 ? new int[]{options.outWidth, options.outHeight} : new int[]{640, 480};
    }

    /** A size of about area pixels with the aspect ratio of size (e.g. 800x600 -> 640x480), sides even if asked. */
    private static int[] fit(int[] size, double area, boolean even) {
        int w = (int) (Math.sqrt(area * size[0] / size[1]) + 1e-6);
        if (even) {
            w &= ~1;
        }
        int h = (int) Math.round((double) w * size[1] / size[0]);
        if (even) {
            h &= ~1;
        }
        return new int[]{Math.max(w, 2), Math.max(h, 2)};
    }

    private static byte[] jpeg(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        return out.toByteArray();
    }

    /** ARGB to NV21 (full-range BT.601 as in JPEG): the Y plane, then V,U pairs of each 2x2 block. */
    static byte[] toNv21(int[] argb, int w, int h) {
        byte[] out = new byte[w * h * 3 / 2];
        for (int i = 0; i < w * h; i++) {
            int c = argb[i];
            int r = (c >> 16) & 255, g = (c >> 8) & 255, b = c & 255;
            out[i] = clamp((77 * r + 150 * g + 29 * b + 128) >> 8);
        }
        int o = w * h;
        for (int y = 0; y < h; y += 2) {
            for (int x = 0; x < w; x += 2) {
                int r = 0, g = 0, b = 0; // sums over the 2x2 block, so the shift is 8 + 2
                for (int k = 0; k < 4; k++) {
                    int c = argb[(y + k / 2) * w + x + k % 2];
                    r += (c >> 16) & 255;
                    g += (c >> 8) & 255;
                    b += c & 255;
                }
                out[o++] = clamp(((128 * r - 107 * g - 21 * b + 512) >> 10) + 128); // V (Cr)
                out[o++] = clamp(((-43 * r - 85 * g + 128 * b + 512) >> 10) + 128); // U (Cb)
            }
        }
        return out;
    }

    private static byte clamp(int v) {
        return (byte) (v < 0 ? 0 : Math.min(v, 255));
    }
}
