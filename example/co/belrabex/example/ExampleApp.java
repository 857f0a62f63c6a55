package co.belrabex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import co.belrabex.faceserver.FaceServer;
import co.belrabex.hypersecuresdk.HyperSecureSDK;
import co.belrabex.hypersecuresdk.R;
import co.belrabex.hypersecuresdk.common.utils.Utils;
import co.belrabex.hypersecuresdk.workflows.fr.Views.FaceBoxView;
import co.belrabex.hypersecuresdk.workflows.fr.activities.CameraActivity;
import co.belrabex.hypersecuresdk.workflows.fr.enums.FRMode;
import co.belrabex.hypersecuresdk.workflows.operation.HVOperationManager;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: plays an app that uses the SDK, under Robolectric, against the stand-in face server
 * and the stand-in camera, and prints every callback. Run it as the README says; its options are
 * system properties (-Dname=value).
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    private final AtomicInteger results = new AtomicInteger();
    private final AtomicInteger expected = new AtomicInteger(1);

    @Test
    public void run() throws Exception {
        String tenantId = System.getProperty("tenantId", "demo-tenant");
        FaceServer server = new FaceServer(0, new File(System.getProperty("data", "face-server-data")),
                "demo-tenant", "demo-key");
        int port = server.start();
        try {
            HyperSecureSDK.init(tenantId, System.getProperty("tenantKey", "demo-key"));
            Utils.URL_SERVER = "http://127.0.0.1:" + port;
            print("face server on " + Utils.URL_SERVER + ", SDK initialized: " + Utils.isSDKInitializationDone());
            if (System.getProperty("endpoint") != null) {
                runOperation();
            } else {
                runCapture(tenantId);
            }
        } finally {
            server.stop();
        }
    }

    /**
     * Calls HVOperationManager.makeRequest with -Dendpoint, -Drequest and, when given, -Dimages;
     * -Dcancel=true cancels the request right after it starts.
     */
    private void runOperation() {
        String images = System.getProperty("images");
        JSONObject request = json(System.getProperty("request"));
        HVOperationManager.HVOperationListener listener = new HVOperationManager.HVOperationListener() {
            @Override
            public void onOperationComplete(JSONObject result) {
                print("onOperationComplete " + result);
                results.incrementAndGet();
            }

            @Override
            public void onError(int error, String errorMsg) {
                print("onError " + error + " " + errorMsg);
                results.incrementAndGet();
            }
        };
        String endpoint = System.getProperty("endpoint");
        int requestId = images == null ? HVOperationManager.makeRequest(endpoint, request, listener)
                : HVOperationManager.makeRequest(endpoint, json(images), request, listener);
        print("requestId " + requestId);
        if (Boolean.getBoolean("cancel")) {
            print("cancelRequest " + HVOperationManager.cancelRequest(requestId));
            idle(2000, null, false);
            return;
        }
        idle(30000, null, false);
    }

    /**
     * Puts -Dscene in front of the camera and runs CameraActivity.start in -Dmode with -DuserData,
     * -Dtimeout (ms), -DautoCapture, -Dfront and -Dcontinuous.
     */
    private void runCapture(String tenantId) throws Exception {
        FRMode mode = FRMode.valueOf(System.getProperty("mode", "REGISTER"));
        String scene = System.getProperty("scene");
        if (scene != null) {
            System.setProperty("hvcamera.scene", new File(scene).getAbsolutePath());
        }
        JSONObject userData = json(System.getProperty("userData",
                "{\"tenantId\":\"" + tenantId + "\",\"groupId\":\"default\",\"userId\":\"user1\",\"userInfo\":\"User One\"}"));
        int timeout = Integer.getInteger("timeout", 30000);
        boolean autoCapture = Boolean.parseBoolean(System.getProperty("autoCapture", String.valueOf(mode.isAutoCaptureEnabled())));
        final boolean continuous = Boolean.getBoolean("continuous");
        if (continuous) {
            expected.set(2);
        }
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        CameraActivity.start(host, mode, userData, timeout, autoCapture,
                Boolean.parseBoolean(System.getProperty("front", "true")), new CameraActivity.ResultListener() {
                    @Override
                    public void onSuccess(FRMode mode, JSONObject result) {
                        print("onSuccess " + mode + " " + result);
                        results.incrementAndGet();
                    }

                    @Override
                    public void onError2(int errCode, String errMsg, JSONObject result) {
                        print("onError2 " + errCode + " " + errMsg + " " + result);
                        results.incrementAndGet();
                    }

                    @Override
                    public void onActivityReady(CameraActivity cameraActivity) {
                        print("onActivityReady");
                        if (continuous) {
                            cameraActivity.enableContinuousRecognition();
                        }
                    }
                });
        Intent intent = shadowOf(host).getNextStartedActivity();
        if (intent == null) {
            return;
        }
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class, intent).create();
        CameraActivity activity = controller.get();
        if (!activity.isFinishing()) {
            controller.start().postCreate(null).resume().visible();
            idle(timeout + 60000, activity, !autoCapture);
            controller.pause().stop();
        }
        print("capture screen " + (activity.isFinishing() ? "closed" : "open"));
        controller.destroy();
    }

    /**
     * Runs the main looper in step with the clock until the results come, the screen closes or the
     * time is up. With tap set, the capture bubble is tapped once when the face box shows.
     */
    private void idle(long millis, CameraActivity screen, boolean tap) {
        long end = System.currentTimeMillis() + millis;
        while (results.get() < expected.get() && System.currentTimeMillis() < end
                && (screen == null || !screen.isFinishing())) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
            if (tap) {
                FaceBoxView box = find(screen.findViewById(R.id.cameraContainer), FaceBoxView.class);
                if (box != null && box.getPoints().get(2) > 0) {
                    print("face box " + box.getPoints() + ", tapping the capture bubble");
                    screen.findViewById(R.id.camera_bubble).performClick();
                    tap = false;
                }
            }
        }
    }

    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static JSONObject json(String text) {
        try {
            return text == null || text.equals("null") ? null : new JSONObject(text);
        } catch (Exception e) {
            throw new IllegalArgumentException("Not a JSON object: " + text, e);
        }
    }

    private static void print(String line) {
        System.out.println("[example] " + line);
    }
}
