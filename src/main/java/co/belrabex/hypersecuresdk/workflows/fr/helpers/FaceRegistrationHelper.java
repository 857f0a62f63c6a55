package co.belrabex.hypersecuresdk.workflows.fr.helpers;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import co.belrabex.facedetection.HVFace;
import co.belrabex.hypersecuresdk.common.utils.NetworkUtils;
import co.belrabex.hypersecuresdk.common.utils.Utils;
import co.belrabex.hypersecuresdk.workflows.fr.Utilities.HVFRError;
import co.belrabex.hypersecuresdk.workflows.fr.enums.FRMode;
import co.belrabex.hypersecuresdk.workflows.fr.listeners.FRResultListener;
import co.belrabex.hypersecuresdk.workflows.operation.HVOperationManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the captured face crops to the server: REGISTER enrolls the user into its group, FACE_ADD
 * adds the faces to an enrolled user. One result goes to the listener.
 */
public class FaceRegistrationHelper {

    private static final String TAG = "FaceRegistrationHelper";
    private final Context context;
    private final JSONObject userData;
    private final FRResultListener listener;
    private List<HVFace> faces = new ArrayList<>();
    private int requestId;

    public FaceRegistrationHelper(Context context, JSONObject userData, FRResultListener listener) {
        this.context = context;
        this.userData = userData;
        this.listener = listener;
    }

    public void setFaces(List<HVFace> faces) {
        this.faces = faces;
    }

    /**
     * Only the request started last is cancelled.
     */
    public void cancel() {
        HVOperationManager.cancelRequest(requestId);
    }

    /**
     * The crops are sent as image1..imageN. Offline, the network error is posted, as
     * FaceRecognitionHelper does.
     */
    public void startRequest(FRMode mode) {
        final ArrayList<String> paths = new ArrayList<>();
        for (HVFace face : faces) {
            paths.add(face.getFaceCropPath());
        }
        if (!NetworkUtils.isNetworkAvailable(context)) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    listener.onResult(new HVFRError(HVFRError.Error.ERROR_NETWORK,
                            "Network Error. Internet is either non-existent or very patchy"), null, paths);
                }
            }, 100);
            return;
        }
        JSONObject images = new JSONObject();
        JSONObject request = new JSONObject();
        Utils.Urls url = mode == FRMode.REGISTER ? Utils.Urls.URL_USER_ENROLL : Utils.Urls.URL_FACE_ADD;
        try {
            for (int i = 0; i < paths.size(); i++) {
                images.put("image" + (i + 1), paths.get(i));
            }
            request.put("userId", userData.getString("userId"));
            if (mode == FRMode.REGISTER) {
                request.put("groupId", userData.getString("groupId"));
                request.put("details", userData.getString("userInfo"));
            }
        } catch (JSONException e) {
            Log.e(TAG, "userData is missing a field", e);
        }
        requestId = HVOperationManager.makeRequest(url.getEndPoint(), images, request, new HVOperationManager.HVOperationListener() {
            @Override
            public void onOperationComplete(JSONObject result) {
                JSONObject response = result.optJSONObject("result");
                if (response == null) {
                    listener.onResult(new HVFRError(HVFRError.Error.ERROR_INTERNAL_SDK, "Error while getting result JSON"), null, paths);
                    return;
                }
                listener.onResult(null, response, paths);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                listener.onResult(FaceRecognitionHelper.toFRError(errorCode, errorMsg), null, paths);
            }
        });
    }
}
