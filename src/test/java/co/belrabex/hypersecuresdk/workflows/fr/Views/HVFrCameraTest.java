/*
 * Drives an HVFrCamera that sits as the content view of a plain Robolectric activity, against a
 * local face server started afresh for each test. Before each startCamera a drawn scene is handed
 * to the camera through TestSupport.showCamera. One listener records every success payload, every
 * error and every capture callback, and TestSupport.waitFor then runs the main looper until the
 * expected count shows up. The onCaptured hook runs inside the capture callback, so a test can act
 * at the moment a capture reports. setUp builds the server, activity and camera in that order, and
 * tearDown stops the camera before the server.
 */
package co.belrabex.hypersecuresdk.workflows.fr.Views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import co.belrabex.faceserver.FaceServer;
import co.belrabex.hypersecuresdk.TestSupport;
import co.belrabex.hypersecuresdk.common.utils.Utils;
import co.belrabex.hypersecuresdk.workflows.fr.Utilities.HVFRError;
import co.belrabex.hypersecuresdk.workflows.fr.callbacks.SampleBuffer;
import co.belrabex.hypersecuresdk.workflows.fr.enums.FRMode;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * HVFrCamera's own API, as an app that puts the view in its own layout uses it.
 */
@RunWith(RobolectricTestRunner.class)
public class HVFrCameraTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * These lists are synchronized so that the callbacks that fill them and the test thread that
     * polls their sizes can use them at the same time.
     */
    private final List<JSONObject> successes = Collections.synchronizedList(new ArrayList<>());
    private final List<String> errors = Collections.synchronizedList(new ArrayList<>());
    private final List<String> captures = Collections.synchronizedList(new ArrayList<>());
    /**
     * Person A at dx 0 is the face that most tests enroll, register or show.
     */
    private final Bitmap personA = TestSupport.scene(true, false, 0);
    private FaceServer server;
    private Activity activity;
    private HVFrCamera camera;
    /**
     * Set by a test to run right after a capture callback is recorded; while it is null nothing
     * extra happens.
     */
    private Runnable onCaptured;

    /**
     * Each callback becomes one string, so a test checks a whole outcome with a single
     * assertEquals; for example, a capture that succeeds with status 0 and no message is recorded
     * as "true 0 null".
     */
    private final HVFrCamera.HVFrCameraListener listener = new HVFrCamera.HVFrCameraListener() {
        @Override
        public void onFaceRecognitionResult(FRMode frMode, JSONObject jsonObject) {
            successes.add(jsonObject);
        }

        @Override
        public void onError(int errorCode, String errMsg, JSONObject userData) {
            errors.add(errorCode + " " + errMsg);
        }

        @Override
        public void onCaptureCallback(boolean isSuccess, int statusCode, String message) {
            captures.add(isSuccess + " " + statusCode + " " + message);
            if (onCaptured != null) {
                onCaptured.run();
            }
        }
    };

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer(tmp.newFolder());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        camera = new HVFrCamera(activity, true, listener);
        // Attaching the camera as the activity's content view puts it in a window, the way an
        // app's own layout would.
        activity.setContentView(camera);
    }

    @After
    public void tearDown() {
        camera.stopCamera();
        server.stop();
    }

    /**
     * userData always carries tenantId and userInfo, and also userId when one is given; put
     * returns the same object, so that branch passes the changed userData.
     */
    private void start(FRMode mode, Bitmap scene, String userId, boolean autoCapture) throws Exception {
        TestSupport.showCamera(scene, tmp.getRoot());
        JSONObject userData = new JSONObject().put("tenantId", TestSupport.TENANT_ID).put("userInfo", "info");
        camera.startCamera(userId == null ? userData : userData.put("userId", userId), mode, 0, autoCapture, true, false, listener);
    }

    /**
     * Capture is called only once SampleBuffer holds a latest sample, so it works on a frame the
     * camera has already produced rather than on an empty buffer.
     */
    private void captureWhenFaceShows() {
        TestSupport.waitFor(() -> SampleBuffer.peekLatest() != null);
        camera.capture();
    }

    @Test
    public void registrationAndFaceAddReachTheServer() throws Exception {
        // No groupId is sent, so the server files the user under "default", which the first
        // success and the later user lookup both report.
        start(FRMode.REGISTER, personA, "u1", false);
        captureWhenFaceShows();
        TestSupport.waitFor(() -> successes.size() == 1);
        // A manual capture reports success with status 0 and a null message before the server's
        // result arrives.
        assertEquals("[true 0 null]", captures.toString());
        assertEquals("default", successes.get(0).getString("groupId"));

        start(FRMode.FACE_ADD, personA, "u1", false);
        captureWhenFaceShows();
        TestSupport.waitFor(() -> successes.size() == 2);
        // A null images object makes call send a plain JSON request, here to read back the stored
        // user.
        JSONObject user = TestSupport.call(Utils.Urls.URL_USER_GET_RELATIVE.getUrl(), null, new JSONObject().put("userId", "u1"));
        assertEquals("default", user.getJSONArray("groups").getString(0));
        // The user holds two faces: one from the registration and one from the face add.
        assertEquals(2, user.getJSONArray("faces").length());
    }

    @Test
    public void captureReportsEachRefusal() throws Exception {
        // Before any startCamera there is no userData, so the refusal comes back synchronously
        // with status 2.
        camera.capture();
        assertEquals("false 2 userData is null. Kindly check once and try again", captures.get(0));
        start(FRMode.REGISTER, TestSupport.scene(false, false, 0), "u1", false);
        camera.capture();
        camera.capture();
        // The two captures are made back to back: the second one is refused with 3 while the first
        // is still busy, and the first then ends with 4 because the scene has no face, so the
        // records come in that order.
        TestSupport.waitFor(() -> captures.size() == 3);
        assertEquals("false 3 Camera is not free. Try again", captures.get(1));
        assertEquals("false 4 Face could not be detected", captures.get(2));
        // Refusals reach only onCaptureCallback; none of them go through onError.
        assertTrue(errors.isEmpty());

        // Offline, each failed registration keeps its face, until five are held.
        Utils.URL_SERVER = "http://127.0.0.1:9";
        TestSupport.showCamera(personA, tmp.getRoot());
        for (int i = 1; i <= 5; i++) {
            // The loop counter is copied into a final local so that the waitFor lambda can read
            // it.
            final int done = i;
            captureWhenFaceShows();
            TestSupport.waitFor(() -> errors.size() == done);
        }
        // With five failed registrations holding their faces, a sixth capture is refused with
        // status 5.
        camera.capture();
        assertEquals("false 5 Maximum Image Limit for this Operation Reached", captures.get(captures.size() - 1));
        assertEquals(HVFrCamera.SUCCESS_CLEAR_CAPTURED_IMAGES, camera.clearCapturedImages());
        // Clearing the captured images empties the faceCrops folder in the activity's files
        // directory.
        assertEquals(0, new File(activity.getFilesDir(), "faceCrops").list().length);
    }

    @Test
    public void submitAndClearRefuseOutOfTurn() throws Exception {
        start(FRMode.REGISTER, personA, "u1", false);
        camera.submit();
        // Calling submit before any capture is reported through onError with code 2, not as a
        // capture callback.
        assertEquals("2 No image captured to be submitted. Make sure capture() method is called atleast once before submit is called", errors.get(0));
        final List<Integer> whileSubmitting = new ArrayList<>();
        // Runs inside the capture callback, after processing of the captured image has begun, so
        // clearing there returns the processing-started code.
        onCaptured = () -> whileSubmitting.add(camera.clearCapturedImages());
        captureWhenFaceShows();
        // Right after capture returns, the camera is still busy, so clearing is refused with the
        // camera-not-free code.
        assertEquals(HVFrCamera.ERROR_CLEAR_CAPTURED_IMAGES_CAMERA_NOT_FREE, camera.clearCapturedImages());
        TestSupport.waitFor(() -> successes.size() == 1);
        assertEquals("[" + HVFrCamera.ERROR_CLEAR_CAPTURED_IMAGES_PROCESSING_STARTED + "]", whileSubmitting.toString());

        start(FRMode.CAPTURE, personA, "u1", true);
        // In CAPTURE mode with auto capture on, both clearing and submit are refused as an invalid
        // mode.
        assertEquals(HVFrCamera.ERROR_CLEAR_CAPTURED_IMAGES_INVALID_MODE, camera.clearCapturedImages());
        camera.submit();
        assertTrue(errors.get(1), errors.get(1).startsWith("2 Invalid mode"));
    }

    @Test
    public void pauseFRHoldsTheWorkUntilResumeFR() throws Exception {
        start(FRMode.CAPTURE, personA, "u1", true);
        // After a pause, 1.5 s of real and looper time passes with no result; the result arrives
        // only after resumeFR.
        camera.pauseFR();
        TestSupport.idle(1500);
        assertTrue(successes.isEmpty());
        camera.resumeFR();
        TestSupport.waitFor(() -> successes.size() == 1);
    }

    @Test
    public void stopCameraDropsThePendingTimeout() throws Exception {
        TestSupport.showCamera(TestSupport.scene(false, false, 0), tmp.getRoot());
        // The 300 passed here is the timeout the test's name refers to; stopping the camera at
        // once and then idling 800 ms goes past it without any error being reported.
        camera.startCamera(new JSONObject().put("tenantId", TestSupport.TENANT_ID), FRMode.RECOGNITION, 300, true, true, false, listener);
        camera.stopCamera();
        TestSupport.idle(800);
        assertTrue(errors.toString(), errors.isEmpty());
    }

    @Test
    public void progressListenerHearsStartAndEnd() throws Exception {
        // Enrolling u1 first means that verification of person A as u1 can match.
        TestSupport.enroll("u1", "g1", personA, tmp.getRoot());
        final List<String> progress = new ArrayList<>();
        camera.setProgressListener(new HVFrCamera.HVFrCameraProgressListener() {
            @Override
            public void onFaceProcessingStart(JSONObject userData) {
                // The start callback receives userData whose imageUri holds the one submitted
                // path, and the end callback follows it.
                progress.add("start " + userData.optJSONArray("imageUri").length());
            }

            @Override
            public void onFaceProcessingEnd() {
                progress.add("end");
            }
        });
        start(FRMode.VERIFICATION, personA, "u1", true);
        TestSupport.waitFor(() -> successes.size() == 1);
        assertEquals("[start 1, end]", progress.toString());
    }

    @Test
    public void recognitionOptionsAddTheirFields() throws Exception {
        TestSupport.enroll("u1", "default", personA, tmp.getRoot());
        // With all four options on, the result also carries isLive, the local captured path, the
        // name the server stored the full image under, and a faceUrl.
        camera.shouldReturnCapturedImagePath(true);
        camera.updateFetchOfFaceUrls(true);
        camera.setShouldEnableLiveness(true);
        camera.shouldUploadFullImageToServer(true);
        TestSupport.showCamera(personA, tmp.getRoot());
        camera.startCamera(new JSONObject().put("tenantId", TestSupport.TENANT_ID), FRMode.RECOGNITION, 0, true, true, true, listener);
        TestSupport.waitFor(() -> successes.size() == 1);
        JSONObject result = successes.get(0);
        assertEquals("u1", result.getString("userId"));
        assertTrue(result.getBoolean("isLive"));
        String fullImage = result.getJSONArray("imageCapturedUri").getString(0);
        assertEquals(new File(fullImage).getName(), result.getString("fullImageNameInServer"));
        // The full captured image is deleted locally some time after the result, so the test waits
        // for the file to disappear.
        TestSupport.waitFor(() -> !new File(fullImage).exists());
        HttpURLConnection face = (HttpURLConnection) new URL(result.getString("faceUrl")).openConnection();
        // The faceUrl lies under the recognition face-image URL followed by the user id, and
        // fetching it from the local server decodes to a bitmap with a positive width.
        assertTrue(result.getString("faceUrl"), result.getString("faceUrl").startsWith(Utils.Urls.URL_SERVER_FACE_IMAGE_RECOGNITION.getUrl() + "u1/"));
        assertTrue(BitmapFactory.decodeStream(face.getInputStream()).getWidth() > 0);
    }

    @Test
    public void screenFlashCameraSideAndBrightness() throws Exception {
        // The camera set the window brightness to full (1) when it was built; disabling sets -1,
        // the Android value that means no override.
        assertEquals(1f, activity.getWindow().getAttributes().screenBrightness, 0);
        camera.enableDisableFullBrightness(activity, false);
        assertEquals(-1f, activity.getWindow().getAttributes().screenBrightness, 0);
        camera.setNextFlashMode();
        assertTrue(ShadowLog.getLogsForTag("HVMagicView").stream().anyMatch(l -> l.msg.equals("flash mode: ON")));
        // The face is moved 200 px to the left, and switching to the back camera after the start
        // is logged as "camera: back" before the capture result arrives.
        start(FRMode.CAPTURE, TestSupport.scene(true, false, -200), "u1", true);
        camera.shouldUseFrontCam(false);
        TestSupport.waitFor(() -> successes.size() == 1);
        assertTrue(ShadowLog.getLogsForTag("HVMagicView").stream().anyMatch(l -> l.msg.equals("camera: back")));
    }

    @Test
    public void resultPayloads() throws Exception {
        start(FRMode.RECOGNITION, personA, null, false);
        // Pausing keeps the camera's own processing from reporting while onResult is fed by hand.
        camera.pauseFR();
        camera.updateFetchOfFaceUrls(true);
        final List<JSONObject> payloads = new ArrayList<>();
        // Replacing the listener sends error userData and success payloads to one list, so their
        // order is what payloads.get checks.
        camera.setFRCameraListener(new HVFrCamera.HVFrCameraListener() {
            @Override
            public void onFaceRecognitionResult(FRMode frMode, JSONObject jsonObject) {
                payloads.add(jsonObject);
            }

            @Override
            public void onError(int errorCode, String errMsg, JSONObject userData) {
                payloads.add(userData);
            }

            @Override
            public void onCaptureCallback(boolean isSuccess, int statusCode, String message) {
            }
        });
        ArrayList<String> paths = new ArrayList<>(Collections.singletonList("/x/face.jpg"));
        // An error case: liveness 70 gives isLive false, there is no personId, so the face URL
        // uses "undefined" before the faceId, and the passed paths become imageUri.
        camera.onResult(new HVFRError(HVFRError.Error.ERROR_FACE_RECOGNITION, "no"),
                new JSONObject("{\"liveness\":70,\"faceId\":\"f1\"}"), paths);
        // A success case: personId maps to userId, userDetails.details to userInfo, liveness 71
        // gives isLive true, and tenantId is copied from the userData given at start.
        camera.onResult(null, new JSONObject("{\"personId\":\"u9\",\"conf\":80,\"liveness\":71,"
                + "\"userDetails\":{\"details\":\"Nine\"},\"faceId\":\"f2\"}"), paths);
        JSONObject error = payloads.get(0);
        // JSONArray output escapes each slash, so the path /x/face.jpg prints as \/x\/face.jpg.
        assertEquals("[\"\\/x\\/face.jpg\"]", error.getJSONArray("imageUri").toString());
        assertFalse(error.getBoolean("isLive"));
        assertEquals(Utils.Urls.URL_SERVER_FACE_IMAGE_RECOGNITION.getUrl() + "undefined/f1", error.getString("faceUrl"));
        JSONObject success = payloads.get(1);
        assertEquals("u9", success.getString("userId"));
        assertEquals("Nine", success.getString("userInfo"));
        assertTrue(success.getBoolean("isLive"));
        assertEquals(TestSupport.TENANT_ID, success.getString("tenantId"));

        // A registration answer without faceIds is an error, holding the submitted paths.
        camera.setMode(FRMode.REGISTER);
        camera.onResult(null, new JSONObject(), paths);
        // In that error payload the only field is imageUri.
        assertEquals("{\"imageUri\":[\"\\/x\\/face.jpg\"]}", payloads.get(2).toString());
    }
}
