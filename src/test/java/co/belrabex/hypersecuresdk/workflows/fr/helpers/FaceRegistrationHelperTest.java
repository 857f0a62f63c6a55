/*
 * Checks FaceRegistrationHelper against a FaceServer started for each test on a temp folder and
 * stopped afterwards. setUp saves two 240x320 crops of the scene, the second with the face shifted
 * 10 px. start wraps them in HVFaces, starts a request for the given mode, and the listener
 * records a call count, error, response and paths. finish waits for the first answer and checks
 * that the crop paths come back in order. The tests cover registration, server errors, a refused
 * connection, no active network and cancellation.
 */
package co.belrabex.hypersecuresdk.workflows.fr.helpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;

import co.belrabex.facedetection.HVFace;
import co.belrabex.faceserver.FaceServer;
import co.belrabex.hypersecuresdk.TestSupport;
import co.belrabex.hypersecuresdk.common.utils.Utils;
import co.belrabex.hypersecuresdk.workflows.fr.Utilities.HVFRError;
import co.belrabex.hypersecuresdk.workflows.fr.enums.FRMode;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** FaceRegistrationHelper against the stand-in face server. */
@RunWith(RobolectricTestRunner.class)
public class FaceRegistrationHelperTest {

    /**
     * The message for error code 3, expected both when the server refuses connections and when the
     * device has no network.
     */
    private static final String NETWORK = "Network Error. Internet is either non-existent or very patchy";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> crops = new ArrayList<>();
    private FaceServer server;
    /**
     * Counts listener calls; the cancel test expects it to stay 0.
     */
    private int calls;
    private HVFRError error;
    private JSONObject response;
    private List<String> paths;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer(tmp.newFolder("server"));
        for (int dx = 0; dx <= 10; dx += 10) {
            // The 240x320 region at (280, 140) of the scene holds the face; dx 0 and then 10 give
            // two crops that differ slightly.
            Bitmap crop = Bitmap.createBitmap(TestSupport.scene(true, false, dx), 280, 140, 240, 320);
            crops.add(TestSupport.save(crop, tmp.newFile()).getAbsolutePath());
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private FaceRegistrationHelper start(FRMode mode, String userId) throws Exception {
        // userInfo is what the server later stores as the user's "details".
        JSONObject userData = new JSONObject().put("userId", userId).put("groupId", "g1").put("userInfo", "info");
        FaceRegistrationHelper helper = new FaceRegistrationHelper(context, userData, (e, r, p) -> {
            calls++;
            error = e;
            response = r;
            paths = p;
        });
        List<HVFace> faces = new ArrayList<>();
        for (String crop : crops) {
            HVFace face = new HVFace("face", null);
            face.setFaceCropPath(crop);
            faces.add(face);
        }
        helper.setFaces(faces);
        helper.startRequest(mode);
        return helper;
    }

    private void finish(FRMode mode, String userId) throws Exception {
        start(mode, userId);
        TestSupport.waitFor(() -> calls > 0);
        assertEquals(crops, paths);
    }

    private static JSONObject userGet(String userId) throws Exception {
        // Asks the server directly, outside the helper, to see what registration stored.
        return TestSupport.call(Utils.Urls.URL_USER_GET_RELATIVE.getUrl(), null, new JSONObject().put("userId", userId));
    }

    private void assertError(int code, String message) {
        // Compared as one "code message" string so a mismatch shows both parts.
        assertEquals(code + " " + message, error.getError().getErrCode() + " " + error.getErrMsg());
        assertNull(response);
    }

    /**
     * The free port is closed again before any request, so connections to it are refused.
     */
    private static void serverGone() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            Utils.URL_SERVER = "http://127.0.0.1:" + socket.getLocalPort();
        }
    }

    @Test
    public void registerEnrollsTheUserWithTheCrops() throws Exception {
        finish(FRMode.REGISTER, "alice");
        assertNull(error);
        // One faceId per crop, labelled from "image1", so the second is "image2".
        JSONArray faceIds = response.getJSONArray("faceIds");
        assertEquals(2, faceIds.length());
        assertEquals("image2", faceIds.getJSONObject(1).getString("label"));
        JSONObject user = userGet("alice");
        assertEquals("info", user.getString("details"));
        assertEquals("[\"g1\"]", user.getJSONArray("groups").toString());
        // The user record lists the faces in the same order as the registration answer.
        for (int i = 0; i < 2; i++) {
            assertEquals(faceIds.getJSONObject(i).getString("faceId"), user.getJSONArray("faces").getString(i));
        }
    }

    @Test
    public void operationErrorsBecomeFRErrors() throws Exception {
        // Adding a face to an unknown user yields code 2 with the server's own message.
        finish(FRMode.FACE_ADD, "nobody");
        assertError(2, "Couldn't find user who matches the 'userId' provided.");
        serverGone();
        // Reset so finish waits for the new answer and not the earlier one.
        calls = 0;
        finish(FRMode.REGISTER, "alice");
        assertError(3, NETWORK);
    }

    @Test
    public void offlineGivesNetworkErrorWithoutARequest() throws Exception {
        // With no active network the helper reports 3 without any request; the lookup's 615
        // afterwards shows alice was never created.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        finish(FRMode.REGISTER, "alice");
        assertError(3, NETWORK);
        assertEquals(615, userGet("alice").getInt("error"));
    }

    @Test
    public void cancelRightAfterStartSilencesTheListener() throws Exception {
        // The server is gone first, so an uncancelled request would soon fail and call the
        // listener.
        serverGone();
        start(FRMode.REGISTER, "alice").cancel();
        TestSupport.idle(300);
        // After 300 ms of idling, the listener still has no call.
        assertEquals(0, calls);
    }
}
