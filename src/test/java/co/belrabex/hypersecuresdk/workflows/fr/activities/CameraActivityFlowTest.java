/*
 * Runs each CameraActivity flow from end to end, the way an app starts it. open() has a plain host
 * activity call CameraActivity.start, takes the intent that call launched, and drives a controller
 * for CameraActivity through its lifecycle, first tearing down any earlier controller so that only
 * one screen is live. The ResultListener records successes and "code message" error strings, and
 * when the continuous flag is set it enables continuous recognition in onActivityReady. Manual
 * flows wait for the face box overlay to get a positive third point before they tap the capture
 * bubble. Every request is answered by a face server started afresh for each test.
 */
package co.belrabex.hypersecuresdk.workflows.fr.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;

import co.belrabex.faceserver.FaceServer;
import co.belrabex.hypersecuresdk.R;
import co.belrabex.hypersecuresdk.TestSupport;
import co.belrabex.hypersecuresdk.common.utils.Utils;
import co.belrabex.hypersecuresdk.workflows.fr.Views.FaceBoxView;
import co.belrabex.hypersecuresdk.workflows.fr.enums.FRMode;

import java.util.ArrayList;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Each capture flow through CameraActivity.start, as an app runs it, against the stand-in camera
 * and face server.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraActivityFlowTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final List<JSONObject> successes = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private FaceServer server;
    private ActivityController<CameraActivity> controller;
    /**
     * Read only inside onActivityReady, so it must be set before open is called.
     */
    private boolean continuous;

    private final Bitmap personA = TestSupport.scene(true, false, 0);

    private final CameraActivity.ResultListener listener = new CameraActivity.ResultListener() {
        @Override
        public void onSuccess(FRMode mode, JSONObject result) {
            successes.add(result);
        }

        @Override
        public void onError2(int errCode, String errMsg, JSONObject result) {
            errors.add(errCode + " " + errMsg);
        }

        @Override
        public void onActivityReady(CameraActivity cameraActivity) {
            if (continuous) {
                cameraActivity.enableContinuousRecognition();
            }
        }
    };

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer(tmp.newFolder());
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    private CameraActivity open(FRMode mode, Bitmap scene, String userData, int timeout, boolean front) throws Exception {
        TestSupport.showCamera(scene, tmp.getRoot());
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The auto-capture argument comes from the mode itself, so modes that auto capture never
        // need a tap.
        CameraActivity.start(host, mode, new JSONObject(userData), timeout, mode.isAutoCaptureEnabled(), front, listener);
        controller = Robolectric.buildActivity(CameraActivity.class, shadowOf(host).getNextStartedActivity()).create();
        // If the activity already finished during create, the start, resume and visible steps are
        // skipped.
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
        return controller.get();
    }

    /**
     * Builds userData with group g1 and userInfo "info of <id>", the values a register result
     * echoes back.
     */
    private static String user(String userId) {
        return "{\"tenantId\":\"" + TestSupport.TENANT_ID + "\",\"groupId\":\"g1\",\"userId\":\"" + userId + "\",\"userInfo\":\"info of " + userId + "\"}";
    }

    /**
     * Returns the first FaceBoxView among the camera's direct children and fails the test when
     * there is none.
     */
    private static FaceBoxView faceBox(CameraActivity activity) {
        for (int i = 0; i < activity.camera.getChildCount(); i++) {
            if (activity.camera.getChildAt(i) instanceof FaceBoxView) {
                return (FaceBoxView) activity.camera.getChildAt(i);
            }
        }
        throw new AssertionError("no face box");
    }

    private void tapWhenFaceShows(CameraActivity activity) {
        // A positive third value in the box's points is taken as a face being shown; tapping the
        // bubble before that would capture without a face.
        TestSupport.waitFor(() -> faceBox(activity).getPoints().get(2) > 0);
        activity.findViewById(R.id.camera_bubble).performClick();
    }

    @Test
    public void registerGivesFaceIdsAndTheSameUserAgainAnError() throws Exception {
        CameraActivity activity = open(FRMode.REGISTER, personA, user("u1"), 0, true);
        tapWhenFaceShows(activity);
        TestSupport.waitFor(() -> successes.size() == 1);
        JSONObject result = successes.get(0);
        // A registration returns one faceId and echoes userId, groupId, userInfo and tenantId from
        // the userData, along with one image path, and then the screen finishes.
        assertEquals(1, result.getJSONArray("faceIds").length());
        assertEquals("u1", result.getString("userId"));
        assertEquals("g1", result.getString("groupId"));
        assertEquals("info of u1", result.getString("userInfo"));
        assertEquals(TestSupport.TENANT_ID, result.getString("tenantId"));
        assertTrue(result.getJSONArray("imageUri").length() == 1);
        assertTrue(activity.isFinishing());

        activity = open(FRMode.REGISTER, personA, user("u1"), 0, true);
        tapWhenFaceShows(activity);
        TestSupport.waitFor(() -> errors.size() == 1);
        // Registering the same user a second time fails with the server's EE002 code in the
        // message, and the screen still finishes.
        assertTrue(errors.get(0), errors.get(0).contains("EE002"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void faceAddAddsToAnEnrolledUserOnly() throws Exception {
        TestSupport.enroll("u1", "g1", personA, tmp.getRoot());
        tapWhenFaceShows(open(FRMode.FACE_ADD, personA, user("u1"), 0, true));
        TestSupport.waitFor(() -> successes.size() == 1);
        assertEquals(1, successes.get(0).getJSONArray("faceIds").length());

        tapWhenFaceShows(open(FRMode.FACE_ADD, personA, user("nobody"), 0, true));
        TestSupport.waitFor(() -> errors.size() == 1);
        // Adding a face for a user the server does not know ends with code 2 and the server's
        // message.
        assertEquals("2 Couldn't find user who matches the 'userId' provided.", errors.get(0));
    }

    @Test
    public void verificationMatchesTheUserAndRefusesAnotherPerson() throws Exception {
        TestSupport.enroll("u1", "g1", personA, tmp.getRoot());
        open(FRMode.VERIFICATION, personA, user("u1"), 0, true);
        TestSupport.waitFor(() -> successes.size() == 1);
        assertEquals("u1", successes.get(0).getString("userId"));
        // userInfo comes from the details stored at enrollment ("u1 details"), not from the "info
        // of u1" sent in userData.
        assertEquals("u1 details", successes.get(0).getString("userInfo"));

        open(FRMode.VERIFICATION, TestSupport.scene(false, true, 0), user("u1"), 0, true);
        TestSupport.waitFor(() -> errors.size() == 1);
        // Person B, shown as u1, is refused with code 9.
        assertTrue(errors.get(0), errors.get(0).startsWith("9 "));
    }

    @Test
    public void continuousRecognitionKeepsTheScreenOpenOnlyInRecognition() throws Exception {
        TestSupport.enroll("u1", "g1", personA, tmp.getRoot());
        continuous = true;
        CameraActivity activity = open(FRMode.RECOGNITION, personA,
                "{\"tenantId\":\"" + TestSupport.TENANT_ID + "\",\"groupId\":\"g1\"}", 0, true);
        // Waiting for a second success shows that recognition keeps running after the first one,
        // and the screen stays open.
        TestSupport.waitFor(() -> successes.size() == 2);
        assertEquals("u1", successes.get(1).getString("userId"));
        assertEquals("u1 details", successes.get(1).getString("userInfo"));
        assertFalse(activity.isFinishing());

        activity = open(FRMode.VERIFICATION, personA, user("u1"), 0, true);
        // In verification the same flag is refused with code 1 during open, and the activity
        // finishes.
        assertEquals("1 Continuous Recognition cannot be enabled for 1:N Recognition Mode", errors.get(0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void faceAuthenticationGivesATokenToTheUserOnly() throws Exception {
        TestSupport.enroll("u1", "g1", personA, tmp.getRoot());
        open(FRMode.FACE_AUTHENTICATION, personA, user("u1"), 0, true);
        TestSupport.waitFor(() -> successes.size() == 1);
        // Authentication returns a non-empty userToken for the enrolled face; person B gets code
        // 9, as in verification.
        assertFalse(successes.get(0).getString("userToken").isEmpty());

        open(FRMode.FACE_AUTHENTICATION, TestSupport.scene(false, true, 0), user("u1"), 0, true);
        TestSupport.waitFor(() -> errors.size() == 1);
        assertTrue(errors.get(0), errors.get(0).startsWith("9 "));
    }

    @Test
    public void captureGivesTheFaceCropWithoutTheServer() throws Exception {
        // With the server address no longer pointing at the running server, capture mode still
        // succeeds and returns the path of a face crop file.
        Utils.URL_SERVER = "http://127.0.0.1:9";
        open(FRMode.CAPTURE, personA, user("u1"), 0, true);
        TestSupport.waitFor(() -> successes.size() == 1);
        String crop = successes.get(0).getJSONArray("imageUri").getString(0);
        assertTrue(crop, new java.io.File(crop).isFile());
    }

    @Test
    public void noFaceTimesOut() throws Exception {
        // The 1000 passed as the timeout, with no face in view, ends in code 4 and a finished
        // screen.
        CameraActivity activity = open(FRMode.VERIFICATION, TestSupport.scene(false, false, 0), user("u1"), 1000, true);
        TestSupport.waitFor(() -> errors.size() == 1);
        assertEquals("4 Operation timed out", errors.get(0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void screenControls() throws Exception {
        CameraActivity activity = open(FRMode.REGISTER, personA, user("u1"), 0, true);
        activity.findViewById(R.id.camera_flash).performClick();
        assertTrue(ShadowLog.getLogsForTag("HVMagicView").stream().anyMatch(l -> l.msg.equals("flash mode: ON")));
        TestSupport.waitFor(() -> faceBox(activity).getPoints().get(2) > 0);
        activity.findViewById(R.id.camera_bubble).performClick();
        // A second tap while the first capture is being processed must not log "Camera not free".
        activity.findViewById(R.id.camera_bubble).performClick();
        TestSupport.waitFor(() -> successes.size() == 1);
        assertFalse(ShadowLog.getLogsForTag("HVFrCamera").stream().anyMatch(l -> l.msg.startsWith("Camera not free")));

        CameraActivity second = open(FRMode.REGISTER, personA, user("u2"), 0, true);
        // Tapping the cross finishes the screen without any capture.
        second.findViewById(R.id.camera_cross).performClick();
        assertTrue(second.isFinishing());
    }

    @Test
    public void backCameraIsUsedWhenAsked() throws Exception {
        // The false argument asks for the back camera, with the face moved 200 px to the left.
        CameraActivity activity = open(FRMode.REGISTER, TestSupport.scene(true, false, -200), user("u1"), 0, false);
        TestSupport.waitFor(() -> faceBox(activity).getPoints().get(2) > 0);
        // The face sits in the left half of the scene; only the front camera's view is mirrored.
        assertTrue(faceBox(activity).getPoints().toString(), faceBox(activity).getPoints().get(2) < 160);
    }
}
