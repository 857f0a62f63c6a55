package co.belrabex.hypersecuresdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Looper;

import co.belrabex.faceserver.FaceServer;
import co.belrabex.hypersecuresdk.common.utils.Utils;
import co.belrabex.hypersecuresdk.workflows.operation.HVOperationManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/**
 * Shared by the tests: the stand-in face server, drawn pictures and a main looper that keeps pace
 * with the clock.
 */
public class TestSupport {

    public static final String TENANT_ID = "tenant1";
    public static final String TENANT_KEY = "key1";
    /** The face oval of a scene, in pixels of the 800x600 picture. */
    public static final RectF FACE = new RectF(280, 140, 520, 460);

    /**
     * Starts a server on a free port with its data in dir, initializes the SDK and points it there.
     */
    public static FaceServer startServer(File dir) throws IOException {
        // Port 0 lets the server pick a free port; start() returns the one it bound, which the URL
        // below uses.
        FaceServer server = new FaceServer(0, dir, TENANT_ID, TENANT_KEY);
        int port = server.start();
        HyperSecureSDK.init(TENANT_ID, TENANT_KEY);
        // Tests that need requests to fail overwrite this afterwards; the next startServer sets it
        // back.
        Utils.URL_SERVER = "http://127.0.0.1:" + port;
        return server;
    }

    /**
     * An 800x600 scene: person A (light skin, eyes, mouth), person B (dark skin, brows, beard) or,
     * for neither, no face. dx moves the face sideways.
     */
    public static Bitmap scene(boolean personA, boolean personB, float dx) {
        // 800x600 ARGB, the size FACE and all the feature coordinates below are given in.
        Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(0xff5a6e8c);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Shifts everything drawn after it, FACE included. enroll crops at the unshifted FACE, so
        // only scenes with dx 0 suit it.
        canvas.translate(dx, 0);
        if (personA) {
            paint.setColor(0xffe0ac8a);
            canvas.drawOval(FACE, paint);
            paint.setColor(0xff202020);
            canvas.drawCircle(350, 260, 18, paint);
            canvas.drawCircle(450, 260, 18, paint);
            paint.setColor(0xff8b1a1a);
            canvas.drawOval(new RectF(350, 368, 450, 392), paint);
        } else if (personB) {
            paint.setColor(0xff8d5524);
            canvas.drawOval(FACE, paint);
            paint.setColor(0xff202020);
            canvas.drawCircle(340, 285, 14, paint);
            canvas.drawCircle(460, 285, 14, paint);
            canvas.drawRect(320, 245, 480, 260, paint);
            paint.setColor(0xff2a1a10);
            // The clip is never undone. Redrawing the face oval inside it paints only its part
            // from y 353 to 460, below the brows and eyes.
            canvas.clipRect(280, 353, 520, 460);
            canvas.drawOval(FACE, paint);
        }
        return bitmap;
    }

    public static File save(Bitmap bitmap, File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG at quality 95 is lossy, so a saved scene read back will not match the bitmap
            // pixel for pixel.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    /**
     * Writes the scene for the stand-in camera to see.
     */
    public static void showCamera(Bitmap scene, File dir) throws IOException {
        // A new file name on every call, so no earlier scene file is overwritten; the property
        // always names the newest.
        System.setProperty("hvcamera.scene", save(scene, new File(dir, "scene" + System.nanoTime() + ".jpg")).getAbsolutePath());
    }

    /**
     * Runs the main looper in step with the clock until the condition holds; fails after 20 s.
     */
    public static void waitFor(BooleanSupplier condition) {
        // Wall-clock deadline of 20000 ms. A condition that already holds returns without running
        // the looper at all.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            // Polls in 50 ms steps, so a result can be seen up to 50 ms late.
            idle(50);
        }
    }

    /**
     * Lets the time pass, then runs what the main looper has for it.
     */
    public static void idle(long millis) {
        try {
            // The real sleep lets work on other threads move on. idleFor then advances the paused
            // main looper by the same span, so posted delays and real time stay in step.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag and goes on to run the looper anyway.
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Enrolls the user with the face crop of the scene, as the server stores faces, and returns
     * the server's answer.
     */
    public static JSONObject enroll(String userId, String groupId, Bitmap scene, File dir) throws Exception {
        // Cuts the int bounds of FACE: x 280, y 140, 240 wide and 320 high.
        File crop = save(Bitmap.createBitmap(scene, (int) FACE.left, (int) FACE.top, (int) FACE.width(), (int) FACE.height()),
                new File(dir, userId + "-crop.jpg"));
        JSONObject request = new JSONObject().put("userId", userId).put("groupId", groupId).put("details", userId + " details");
        return call(Utils.Urls.URL_USER_ENROLL.getEndPoint(), new JSONObject().put("image1", crop.getAbsolutePath()), request);
    }

    /**
     * Runs a multipart request (images not null) or a JSON one to the end: the result, or a JSON
     * object holding the error code and message.
     */
    public static JSONObject call(String endPoint, JSONObject images, JSONObject request) throws Exception {
        // Atomic because the listener may set the answer on another thread while waitFor reads it.
        final AtomicReference<JSONObject> answer = new AtomicReference<>();
        HVOperationManager.HVOperationListener listener = new HVOperationManager.HVOperationListener() {
            @Override
            public void onOperationComplete(JSONObject result) {
                answer.set(result);
            }

            @Override
            public void onError(int error, String errorMsg) {
                try {
                    // Errors come back as {"error": code, "message": text}; callers tell them
                    // apart by the "error" key.
                    answer.set(new JSONObject().put("error", error).put("message", errorMsg));
                } catch (Exception e) {
                    // put throws the checked JSONException, which this callback cannot declare.
                    throw new IllegalStateException(e);
                }
            }
        };
        if (images == null) {
            HVOperationManager.makeRequest(endPoint, request, listener);
        } else {
            HVOperationManager.makeRequest(endPoint, images, request, listener);
        }
        // Waits at most 20 s. It returns whichever answer is set when the check first passes.
        waitFor(() -> answer.get() != null);
        return answer.get();
    }
}
