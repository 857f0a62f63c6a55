/*
 * Checks how FaceRecognitionHelper judges the server's answer in each mode. A JDK HttpServer on a
 * free loopback port answers every path with the text in answer, and Utils.URL_SERVER is pointed
 * at it after the SDK is initialized. process sets that answer, runs processFace on a saved face
 * crop with fixed user, group and tenant, and blocks until the listener gives a code: 0 for
 * success, otherwise the FR error code.
 */
package co.belrabex.hypersecuresdk.workflows.fr.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import co.belrabex.facedetection.HVFace;
import co.belrabex.hypersecuresdk.HyperSecureSDK;
import co.belrabex.hypersecuresdk.TestSupport;
import co.belrabex.hypersecuresdk.common.utils.Utils;
import co.belrabex.hypersecuresdk.workflows.fr.enums.FRMode;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The acceptance rules FaceRecognitionHelper applies to the server's answer, which a server here
 * gives as set by each test.
 */
@RunWith(RobolectricTestRunner.class)
public class FaceRecognitionHelperTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    /**
     * Written by the test thread and read by the server's handler thread, hence volatile.
     */
    private volatile String answer;
    private HVFace face;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the base URL is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        HyperSecureSDK.init(TestSupport.TENANT_ID, TestSupport.TENANT_KEY);
        // Sends every request the helper makes to the local server instead of the configured one.
        Utils.URL_SERVER = "http://127.0.0.1:" + server.getAddress().getPort();
        face = new HVFace("f", null);
        // The crop file must exist because its path is what processFace is given to send.
        face.setFaceCropPath(TestSupport.save(TestSupport.scene(true, false, 0), tmp.newFile("face.jpg")).getAbsolutePath());
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** The error code the listener gets, 0 for success, with the answer the server gives. */
    private int process(FRMode mode, String serverAnswer) throws Exception {
        answer = serverAnswer;
        // -1 marks "not yet answered"; a one-element array lets the lambda write the result back.
        final int[] code = {-1};
        JSONObject params = new JSONObject().put("userId", "u1").put("groupId", "g").put("tenantId", TestSupport.TENANT_ID);
        new FaceRecognitionHelper(RuntimeEnvironment.getApplication(), params, mode, (error, response, paths) -> {
            code[0] = error == null ? 0 : error.getError().getErrCode();
            // In face authentication mode a failed answer must come with no response object.
            if (mode == FRMode.FACE_AUTHENTICATION && error != null) {
                assertNull(response);
            }
        }).processFace(face, Collections.singletonList(face.getFaceCropPath()), false, false, false);
        TestSupport.waitFor(() -> code[0] >= 0);
        return code[0];
    }

    @Test
    public void recognitionNeedsAPersonAndConfidence75() throws Exception {
        // Threshold 75 is inclusive: 74 fails with 9 and 75 passes. A match without personId fails
        // even at 99, and an empty list gives 8.
        assertEquals(9, process(FRMode.RECOGNITION, "[{\"personId\":\"u1\",\"conf\":74}]"));
        assertEquals(0, process(FRMode.RECOGNITION, "[{\"personId\":\"u1\",\"conf\":75}]"));
        assertEquals(9, process(FRMode.RECOGNITION, "[{\"conf\":99}]"));
        assertEquals(8, process(FRMode.RECOGNITION, "[]"));
    }

    @Test
    public void verificationNeedsTheSameUserAndConfidence20() throws Exception {
        // Verification accepts from 20 upward, but only for the same user: u2 at 90 is refused
        // because params name u1.
        assertEquals(9, process(FRMode.VERIFICATION, "[{\"personId\":\"u1\",\"conf\":19}]"));
        assertEquals(0, process(FRMode.VERIFICATION, "[{\"personId\":\"u1\",\"conf\":20}]"));
        assertEquals(9, process(FRMode.VERIFICATION, "[{\"personId\":\"u2\",\"conf\":90}]"));
    }

    @Test
    public void faceAuthenticationNeedsAToken() throws Exception {
        // Any answer lacking a token counts as a failure.
        assertEquals(9, process(FRMode.FACE_AUTHENTICATION, "{\"ok\":true}"));
        assertEquals(0, process(FRMode.FACE_AUTHENTICATION, "{\"token\":\"t\"}"));
    }

    @Test(expected = IllegalStateException.class)
    public void otherModesAreRefused() throws Exception {
        // CAPTURE is refused synchronously by processFace, so the null listener is never reached.
        new FaceRecognitionHelper(RuntimeEnvironment.getApplication(), new JSONObject(), FRMode.CAPTURE, null)
                .processFace(face, Collections.emptyList(), false, false, false);
    }
}
