package co.belrabex.hypersecuresdk;

import android.util.Log;

import co.belrabex.hypersecuresdk.common.utils.Utils;

import java.util.concurrent.atomic.AtomicBoolean;

import org.opencv.android.OpenCVLoader;

/**
 * The SDK's start: call init once before any capture or server operation.
 */
public class HyperSecureSDK {

    public static final AtomicBoolean initialized = new AtomicBoolean(false);

    public static void init(String tenantId, String tenantKey) {
        Utils.tenantId = tenantId;
        Utils.tenantKey = tenantKey;
        if (!OpenCVLoader.initDebug()) {
            Log.e("HyperSecureSDK", "OpenCV could not be loaded");
            initialized.set(false);
            return;
        }
        initialized.set(true);
    }
}
