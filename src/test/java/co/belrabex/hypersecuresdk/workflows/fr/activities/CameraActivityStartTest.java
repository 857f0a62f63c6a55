/*
 * Checks that CameraActivity.start refuses bad calls through the listener's onError2 and otherwise
 * fires an Intent for CameraActivity. Each call runs against a bare host Activity. The listener
 * records each error as one "code message" string, and the host's shadow shows whether an activity
 * was started. setUp clears the SDK's initialized flag and the stored tenant id and key before
 * every test, so an init in one test cannot carry into the next.
 */
package co.belrabex.hypersecuresdk.workflows.fr.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import co.belrabex.hypersecuresdk.HyperSecureSDK;
import co.belrabex.hypersecuresdk.common.utils.Utils;
import co.belrabex.hypersecuresdk.workflows.fr.enums.FRMode;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * CameraActivity.start's checks: the first failing one is reported through onError2 and no
 * screen opens.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraActivityStartTest {

    /**
     * Errors pile up over one test's calls, so entry i belongs to the i-th refused start.
     */
    private final List<String> errors = new ArrayList<>();
    private Activity host;

    private final CameraActivity.ResultListener listener = new CameraActivity.ResultListener() {
        @Override
        public void onSuccess(FRMode mode, JSONObject result) {
        }

        @Override
        public void onError2(int errCode, String errMsg, JSONObject result) {
            // Joined as "errCode errMsg", e.g. "2 userData is null. ...", so one string comparison
            // checks both parts.
            errors.add(errCode + " " + errMsg);
        }

        @Override
        public void onActivityReady(CameraActivity cameraActivity) {
        }
    };

    @Before
    public void setUp() {
        // These are static fields, so without this reset an earlier test's init would make
        // refusesBeforeInit pass or fail by test order.
        HyperSecureSDK.initialized.set(false);
        Utils.tenantId = null;
        Utils.tenantKey = null;
        // setup() drives the Activity through its lifecycle so it can start other activities and
        // its shadow records them.
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Returns null when start refused, since then no Intent was fired; getNextStartedActivity also
     * takes the Intent off the shadow's queue, so each call sees only its own.
     */
    private Intent start(FRMode mode, String userData, boolean autoCapture) throws Exception {
        CameraActivity.start(host, mode, userData == null ? null : new JSONObject(userData), 5000, autoCapture, false, listener);
        return shadowOf(host).getNextStartedActivity();
    }

    @Test
    public void refusesBeforeInit() throws Exception {
        assertNull(start(FRMode.CAPTURE, "{\"tenantId\":\"t\"}", true));
        assertEquals(1, errors.size());
        assertTrue(errors.get(0), errors.get(0).startsWith("1 SDK not initialized properly"));
    }

    @Test
    public void checksInputInOrder() throws Exception {
        HyperSecureSDK.init("t", "k");
        assertNull(start(FRMode.REGISTER, null, false));
        assertNull(start(FRMode.REGISTER, "{\"tenantId\":\"t\"}", true));
        assertNull(start(FRMode.REGISTER, "{\"tenantId\":\"t\",\"userInfo\":\"x\"}", false));
        assertNull(start(FRMode.RECOGNITION, "{}", true));
        assertNull(start(FRMode.VERIFICATION, "{\"tenantId\":\"other\",\"groupId\":\"g\",\"userId\":\"u\",\"userInfo\":\"x\"}", true));
        assertEquals("2 userData is null. Kindly check once and try again", errors.get(0));
        assertEquals("2 For register mode, autoCapture cannot be enabled", errors.get(1));
        assertEquals("2 groupId, userId are missing from userData", errors.get(2));
        assertEquals("2 tenantId, groupId are missing from userData", errors.get(3));
        assertEquals("2 tenantId passed in userData doesn't match to the tenantId passed while initializing SDK", errors.get(4));
    }

    @Test
    public void opensTheScreenWithItsSettings() throws Exception {
        HyperSecureSDK.init("t", "k");
        // With init done, a matching tenantId and a groupId, recognition passes every check and no
        // error is recorded.
        Intent intent = start(FRMode.RECOGNITION, "{\"tenantId\":\"t\",\"groupId\":\"g\"}", true);
        assertTrue(errors.isEmpty());
        assertEquals(CameraActivity.class.getName(), intent.getComponent().getClassName());
        // The mode travels as the enum's name, and the 5000 passed by start arrives as the
        // "timeOut" extra.
        assertEquals("RECOGNITION", intent.getStringExtra("mode"));
        assertEquals(5000, intent.getIntExtra("timeOut", 0));
        assertTrue(intent.getBooleanExtra("autoCaptureEnabled", false));
        // The default given here is true, so reading false proves the extra was put explicitly as
        // false.
        assertEquals(false, intent.getBooleanExtra("isFrontFacingCam", true));
    }
}
