package co.belrabex.hypersecuresdk.common.utils;

import android.app.AlertDialog;
import android.content.Context;

import co.belrabex.hypersecuresdk.HyperSecureSDK;
import co.belrabex.hypersecuresdk.workflows.fr.Utilities.LiveConfig;

/**
 * SDK-wide settings and small helpers. URL_SERVER is a mutable setting, like LiveConfig.
 */
public class Utils {

    public static String tenantId;
    public static String tenantKey;

    /**
     * The face server's address, without a trailing slash.
     */
    public static String URL_SERVER = "http://localhost:8080";
    public static final String API_VERSION = "/v1";

    public static int fullImageJPEGCompressionQuality = 100;

    public static String BASE_DIRECTORY = LiveConfig.baseDirectory;

    /**
     * The face server's paths. A relative one is handed to RequestExecutor, which adds the server
     * and version; the others give full addresses built from the current URL_SERVER.
     */
    public enum Urls {
        URL_USER_GET_RELATIVE("/user/get", true),
        URL_USER_ENROLL("/user/enroll", true),
        URL_FACE_ADD("/user/addFace", true),
        URL_ONE_TO_ONE_RECOGNITION("/user/verify", true),
        URL_ONE_TO_N_RECOGNITION("/group/recognize", true),
        URL_FACE_AUTHENTICATION("/user/faceAuth", true),
        URL_UPLOAD_FULL_IMAGE("/upload/fullImage", true),
        URL_SERVER_FACE_IMAGE_PREFIX("/face/image/", false),
        URL_SERVER_FACE_IMAGE_RECOGNITION("/face/recognitionImage/", false);

        private final String endPoint;
        private final boolean relative;

        Urls(String endPoint, boolean relative) {
            this.endPoint = endPoint;
            this.relative = relative;
        }

        public String getEndPoint() {
            return endPoint;
        }

        public String getUrl() {
            return relative ? endPoint : URL_SERVER + API_VERSION + endPoint;
        }
    }

    public static boolean isSDKInitializationDone() {
        return HyperSecureSDK.initialized.get();
    }

    public static boolean hasNavBar(Context context) {
        int id = context.getResources().getIdentifier("config_showNavigationBar", "bool", "android");
        return id > 0 && context.getResources().getBoolean(id);
    }

    public static AlertDialog showProgressDialog(Context context, String message) {
        AlertDialog dialog = new AlertDialog.Builder(context).setMessage(message).setCancelable(false).create();
        dialog.show();
        return dialog;
    }
}
