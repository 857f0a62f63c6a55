/*
 * Checks HVOperationManager and its RequestExecutor against a FaceServer started on a fresh temp
 * folder for each test and stopped after it. Most requests go through TestSupport.call, which
 * hands back the answer JSON; code reads its numeric "error", 0 when absent. The tests cover user
 * lookup, face lists and face image URLs, refusal before init or with an empty endpoint or null
 * request, server and network failures and their codes, multipart uploads, listeners released
 * after answers, cancellation, and mapping of server error bodies.
 */
package co.belrabex.hypersecuresdk.workflows.operation;

import static co.belrabex.hypersecuresdk.TestSupport.TENANT_ID;
import static co.belrabex.hypersecuresdk.TestSupport.call;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import co.belrabex.faceserver.FaceServer;
import co.belrabex.hypersecuresdk.HyperSecureSDK;
import co.belrabex.hypersecuresdk.TestSupport;
import co.belrabex.hypersecuresdk.common.utils.Utils;
import co.belrabex.hypersecuresdk.common.utils.Utils.Urls;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** HVOperationManager against the stand-in face server. */
@RunWith(RobolectricTestRunner.class)
public class HVOperationManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final String userGet = Urls.URL_USER_GET_RELATIVE.getUrl();
    private File data;
    private FaceServer server;

    @Before
    public void setUp() throws Exception {
        // Kept so images the server serves can be compared with the files it stored.
        data = tmp.newFolder("server");
        server = TestSupport.startServer(data);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private File face(boolean personA) throws Exception {
        // personA picks which person the scene shows; the crop is the 240x320 face region at (280,
        // 140).
        Bitmap crop = Bitmap.createBitmap(TestSupport.scene(personA, !personA, 0), 280, 140, 240, 320);
        return TestSupport.save(crop, tmp.newFile());
    }

    private String enrollAlice() throws Exception {
        JSONObject answer = TestSupport.enroll("alice", "g1", TestSupport.scene(true, false, 0), tmp.getRoot());
        // The id of the first face stored for alice at enrollment.
        return answer.getJSONObject("result").getJSONArray("faceIds").getJSONObject(0).getString("faceId");
    }

    private static JSONObject get(String endPoint, String userId) throws Exception {
        return call(endPoint, null, new JSONObject().put("userId", userId));
    }

    private static JSONObject images(String key, File file) throws Exception {
        return new JSONObject().put(key, file.getAbsolutePath());
    }

    private static int code(JSONObject answer) {
        // optInt yields 0 when there is no "error" key, so a success reads as 0.
        return answer.optInt("error");
    }

    @Test
    public void userGetGivesTheRecordAndTenantId() throws Exception {
        String faceId = enrollAlice();
        JSONObject user = get(userGet, "alice");
        assertEquals("alice", user.getString("userId"));
        assertEquals("alice details", user.getString("details"));
        assertEquals("[\"g1\"]", user.getJSONArray("groups").toString());
        assertEquals("[\"" + faceId + "\"]", user.getJSONArray("faces").toString());
        // Answers also carry the SDK's tenant id next to the record.
        assertEquals(TENANT_ID, user.getString("tenantId"));
    }

    @Test
    public void fetchFacesAndFaceUrlsGiveTheUsersFaces() throws Exception {
        enrollAlice();
        // Adds a second face, person B's crop, to alice so the lists below have two entries.
        call(Urls.URL_FACE_ADD.getEndPoint(), images("image1", face(false)), new JSONObject().put("userId", "alice"));
        JSONObject faces = get("/user/fetchFaces", "alice");
        JSONObject urls = get("/user/fetchFaceUrls", "alice");
        // Two keys each: the list and tenantId, nothing more.
        assertEquals(2, faces.length());
        assertEquals(2, urls.length());
        assertEquals(TENANT_ID, faces.getString("tenantId"));
        assertEquals(TENANT_ID, urls.getString("tenantId"));
        JSONArray ids = faces.getJSONArray("faces");
        assertEquals(get(userGet, "alice").getJSONArray("faces").toString(), ids.toString());
        JSONArray list = urls.getJSONArray("faceUrls");
        assertEquals(2, list.length());
        for (int i = 0; i < 2; i++) {
            String url = list.getString(i);
            // Each URL is the image prefix plus the face id, and the bytes served equal the stored
            // faces/<id>.jpg, whose height is the crop's 320.
            assertEquals(Urls.URL_SERVER_FACE_IMAGE_PREFIX.getUrl() + ids.getString(i), url);
            byte[] jpeg;
            try (InputStream in = new URL(url).openStream()) {
                jpeg = in.readAllBytes();
            }
            assertArrayEquals(Files.readAllBytes(new File(data, "faces/" + ids.getString(i) + ".jpg").toPath()), jpeg);
            assertEquals(320, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getHeight());
        }
    }

    @Test
    public void refusesBeforeInitAndWithoutEndpointOrRequest() throws Exception {
        // Setting the flag back, rather than calling init again, keeps the tenant id and key from
        // the earlier init.
        HyperSecureSDK.initialized.set(false);
        assertEquals(1, code(get(userGet, "alice")));
        HyperSecureSDK.initialized.set(true);
        // An empty endpoint gives 600 and a null request 601.
        assertEquals(600, code(get("", "alice")));
        assertEquals(601, code(call(userGet, null, null)));
    }

    @Test
    public void reportsServerAndNetworkFailures() throws Exception {
        // An unknown path gives 622 and an unknown user 615; a wrong tenant key then gives 3, and
        // a closed port gives 2.
        assertEquals(622, code(get("/user/nope", "alice")));
        assertEquals(615, code(get(userGet, "alice")));
        HyperSecureSDK.init(TENANT_ID, "other");
        assertEquals(3, code(get(userGet, "alice")));
        try (ServerSocket closed = new ServerSocket(0)) {
            Utils.URL_SERVER = "http://127.0.0.1:" + closed.getLocalPort();
        }
        assertEquals(2, code(get(userGet, "alice")));
    }

    @Test
    public void multipartRequestGivesTheAnswerUnderResult() throws Exception {
        enrollAlice();
        String recognize = Urls.URL_ONE_TO_N_RECOGNITION.getEndPoint();
        JSONObject group = new JSONObject().put("groupId", "g1");
        // A multipart answer comes back under "result" next to tenantId; alice's own face matches
        // her at 90 or more.
        JSONObject answer = call(recognize, images("image", face(true)), group);
        assertEquals(TENANT_ID, answer.getString("tenantId"));
        JSONArray result = answer.getJSONArray("result");
        assertEquals("alice", result.getJSONObject(0).getString("personId"));
        assertTrue(result.getJSONObject(0).getInt("conf") >= 90);
        // A path to a file that does not exist gives 623.
        assertEquals(623, code(call(recognize, images("image", new File(tmp.getRoot(), "none.jpg")), group)));
    }

    /** A listener that puts "done" or "error CODE" into answer. */
    private static HVOperationManager.HVOperationListener listener(AtomicReference<String> answer) {
        return new HVOperationManager.HVOperationListener() {
            @Override
            public void onOperationComplete(JSONObject result) {
                answer.set("done");
            }

            @Override
            public void onError(int error, String errorMsg) {
                answer.set("error " + error);
            }
        };
    }

    /** Starts a request whose listener only the request holds, and returns a weak reference to it. */
    private static WeakReference<Object> startRequest(String endPoint, JSONObject images, AtomicReference<String> answer) throws Exception {
        // Held only in this frame and by the request, so once the method returns, only the request
        // can keep the listener alive.
        HVOperationManager.HVOperationListener listener = listener(answer);
        JSONObject request = new JSONObject().put("userId", "alice").put("groupId", "g1");
        if (images == null) {
            HVOperationManager.makeRequest(endPoint, request, listener);
        } else {
            HVOperationManager.makeRequest(endPoint, images, request, listener);
        }
        return new WeakReference<>(listener);
    }

    @Test
    public void answeredRequestsLetGoOfTheirListeners() throws Exception {
        enrollAlice();
        Object[][] requests = {{userGet, null}, {"/user/fetchFaces", null},
                {Urls.URL_ONE_TO_N_RECOGNITION.getEndPoint(), images("image", face(true))}};
        for (Object[] r : requests) {
            AtomicReference<String> answer = new AtomicReference<>();
            WeakReference<Object> listener = startRequest((String) r[0], (JSONObject) r[1], answer);
            TestSupport.waitFor(() -> answer.get() != null);
            assertEquals("done", answer.get());
            // System.gc is only a request, so it is retried up to 20 times with 50 ms of idling
            // between tries.
            for (int i = 0; i < 20 && listener.get() != null; i++) {
                System.gc();
                TestSupport.idle(50);
            }
            // The message names the endpoint whose request still holds its listener.
            assertNull((String) r[0], listener.get());
        }
    }

    @Test
    public void cancelsOnlyARunningRequest() throws Exception {
        AtomicReference<String> answer = new AtomicReference<>();
        HVOperationManager.HVOperationListener listener = listener(answer);
        JSONObject request = new JSONObject().put("userId", "alice");
        // makeRequest returns an id used to cancel; cancelling a finished id or an unknown id such
        // as 10000 gives false.
        int finished = HVOperationManager.makeRequest(userGet, request, listener);
        TestSupport.waitFor(() -> answer.get() != null);
        assertFalse(HVOperationManager.cancelRequest(finished));
        assertFalse(HVOperationManager.cancelRequest(10000));
        answer.set(null);
        // Takes the request and never answers.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            silent.setSoTimeout(10000);
            Utils.URL_SERVER = "http://127.0.0.1:" + silent.getLocalPort();
            int running = HVOperationManager.makeRequest(userGet, request, listener);
            // accept waits up to 10 s for the request to connect, so the cancel below hits a
            // running request and returns true.
            try (Socket connection = silent.accept()) {
                assertTrue(HVOperationManager.cancelRequest(running));
            }
        }
        TestSupport.idle(300);
        // 300 ms later the listener has still not been called.
        assertNull(answer.get());
    }

    @Test
    public void serverErrorsMapToTheirCodes() throws Exception {
        enrollAlice();
        String enroll = Urls.URL_USER_ENROLL.getEndPoint();
        JSONObject image1 = images("image1", face(true));
        // Enroll without userId gives 603, without groupId 606, and for the existing alice 616.
        assertEquals(603, code(call(enroll, image1, new JSONObject().put("groupId", "g1").put("details", "d"))));
        assertEquals(606, code(call(enroll, image1, new JSONObject().put("userId", "bob").put("details", "d"))));
        assertEquals(616, code(call(enroll, image1, new JSONObject().put("userId", "alice").put("groupId", "g1").put("details", "d"))));
        // Recognizing in the unknown group g2 gives 617, and authenticating alice with person B's
        // face gives 620.
        assertEquals(617, code(call(Urls.URL_ONE_TO_N_RECOGNITION.getEndPoint(), images("image", face(true)), new JSONObject().put("groupId", "g2"))));
        assertEquals(620, code(call(Urls.URL_FACE_AUTHENTICATION.getEndPoint(), images("image", face(false)),
                new JSONObject().put("userId", "alice"))));
    }

    @Test
    public void mapErrorResponseMatchesTheLongestFaceNameFirst() {
        // "face" is part of "faceId", and "faceId" of "faceIds", so each body must map to the
        // longest name it holds. A body with only "message" falls through to 699.
        String[] bodies = {"{'error':'faceIds is required'}", "{'error':'faceId is required'}", "{'error':'face is required'}", "{'message':'faceId'}"};
        int[] codes = {614, 613, 612, 699};
        for (int i = 0; i < codes.length; i++) {
            assertEquals(bodies[i], codes[i], RequestExecutor.mapErrorResponse(bodies[i]).getError().getCode());
        }
    }
}
