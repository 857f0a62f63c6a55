/*
 * Sends a face to the server for one of three checks, 1:N recognition, 1:1 verification or face
 * authentication, and reports the outcome to an FRResultListener. processFace first checks
 * connectivity and the mode, then dispatchByMode picks the request method. Each request method
 * records the face crop path, builds image and request JSON from params, sends it through
 * HVOperationManager and unwraps the server result. processFace's callback then applies the mode's
 * acceptance rule, and every outcome reaches the listener through deliverResult as an error, a
 * response and the crop paths. faceCropPaths is reset by each processFace call, so the request
 * methods must run after it.
 */
package co.belrabex.hypersecuresdk.workflows.fr.helpers;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import co.belrabex.facedetection.HVFace;
import co.belrabex.hypersecuresdk.common.utils.NetworkUtils;
import co.belrabex.hypersecuresdk.common.utils.Utils;
import co.belrabex.hypersecuresdk.workflows.fr.Utilities.HVFRError;
import co.belrabex.hypersecuresdk.workflows.fr.listeners.FRResultListener;
import co.belrabex.hypersecuresdk.workflows.fr.enums.FRMode;
import co.belrabex.hypersecuresdk.workflows.operation.HVOperationManager;
import co.belrabex.hypersecuresdk.workflows.operation.Utilities.HVOperationError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FaceRecognitionHelper {

    public interface Callback{
        void onSuccess(JSONObject resultJson);
        void onFailure(HVFRError error);
    }

    private Context context;
    private JSONObject params;
    private FRMode mode;
    FRResultListener listener;
    /**
     * Id of the most recent request from HVOperationManager; cancel acts only on this one, and it
     * is 0 before any request is made.
     */
    private int requestId;
    boolean isRunning;
    JSONObject result;


    /**
     * Minimum "conf" value accepted: 75 in recognition mode and 20 in verification mode; a value
     * equal to the threshold passes.
     */
    private final int RECOGNITION_THRESHOLD = 75;
    private final int VERIFICATION_THRESHOLD = 20;
    private static String TAG = "FaceRecognitionHelper";
    /**
     * Crop paths handed to the listener with each result; null until processFace runs, so the
     * request methods throw if called first.
     */
    ArrayList<String> faceCropPaths;


    public FaceRecognitionHelper(Context context, JSONObject params, FRMode mode, FRResultListener listener){
        this.context = context;
        this.params = params;
        this.mode = mode;
        this.listener = listener;
        isRunning=false;
        result = new JSONObject();

    }

    /**
     * Cancels only the last request made, by its stored id.
     */
    public void cancel(){
        HVOperationManager.cancelRequest(requestId);
    }

    /**
     * Answers only through deliverResult, apart from the exception for an illegal mode. The
     * Callback built here decides pass or fail from the server JSON. A rejected match is still
     * delivered with the server JSON, except in face-authentication mode.
     */
    public void processFace(final HVFace face,final List<String> filePaths, final boolean livenessEnabled, final boolean hyperLearn,final boolean upload) {

        faceCropPaths = new ArrayList<>();
        /* Check for Internet connectivity. If not available, return immediately with appropriate error */
        if(!NetworkUtils.isNetworkAvailable(context)) {

            /* Send data back after 100 milliseconds */
            Handler handler = new Handler();
            // new Handler() binds to the calling thread's looper, so the network error arrives on
            // that thread 100 ms later rather than inside this call, with a null response and an
            // empty path list.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    deliverResult(new HVFRError(HVFRError.Error.ERROR_NETWORK,
                                    "Network Error. Internet is either non-existent or very patchy"),
                            null, faceCropPaths);
                }
            },100);
            return;
        }

        // Checked only after connectivity, so an illegal mode with no network yields the delayed
        // network error instead of this exception.
        if(mode != FRMode.RECOGNITION && mode != FRMode.VERIFICATION && mode != FRMode.FACE_AUTHENTICATION) {
            Log.e(TAG, "Illegal mode for recognition flow. "+ mode.name());
            throw new IllegalStateException("Illegal mode for recognition flow. "+ mode.name());
        }

        dispatchByMode(face, filePaths, livenessEnabled, hyperLearn, upload, new Callback() {
            @Override
            public void onSuccess(JSONObject resultJson) {

                if(mode == FRMode.RECOGNITION) {
                    try {
                        // Passes only with a personId and a conf of at least 75: conf 74 fails, 75
                        // passes. A missing conf makes getInt throw and takes the catch branch
                        // below.
                        if(!resultJson.has("personId") || resultJson.getInt("conf") < RECOGNITION_THRESHOLD) {
                            deliverResult(new HVFRError(HVFRError.Error.ERROR_FACE_RECOGNITION,
                                            "Face Authentication failed. Mostly the person has not yet been registered"),
                                    resultJson, faceCropPaths);
                            return;
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                        deliverResult(new HVFRError(HVFRError.Error.ERROR_FACE_RECOGNITION,
                                        "Face Authentication failed. Confidence is missing mostly"),
                                resultJson, faceCropPaths);
                        return;
                    }
                } else if(mode == FRMode.VERIFICATION) {
                    try {
                        // The matched personId must equal params' userId and conf must be at least
                        // 20. A missing personId, conf or userId throws and fails through the
                        // catch.
                        if(!resultJson.getString("personId").equals(params.getString("userId")) || resultJson.getInt("conf") < VERIFICATION_THRESHOLD) {
                            deliverResult(new HVFRError(HVFRError.Error.ERROR_FACE_RECOGNITION,
                                            "Face Authentication failed. User face doesnot match to the face template"),
                                    resultJson, faceCropPaths);
                            return;
                        }
                    } catch (JSONException e) {
                        deliverResult(new HVFRError(HVFRError.Error.ERROR_FACE_RECOGNITION,
                                        "Face Authentication failed. Mostly the user has not been registered"),
                                resultJson, faceCropPaths);
                        return;
                    }
                } else {
                    // Face authentication passes on the presence of a token alone; its failure
                    // carries a null response, unlike the other modes.
                    if(!resultJson.has("token")) {
                        deliverResult(new HVFRError(HVFRError.Error.ERROR_FACE_RECOGNITION,
                                        "Face Authentication failed. User face doesnot match to the face template"),
                                null, faceCropPaths);
                        return;
                    }
                }
                deliverResult(null, resultJson, faceCropPaths);
            }

            @Override
            public void onFailure(HVFRError frError) {
                deliverResult(frError, null, faceCropPaths);
            }
        });

    }

    /**
     * Single exit point for all outcomes; error is null on success and response may be null on
     * failure.
     */
    public void deliverResult(HVFRError error, JSONObject response, ArrayList<String> paths) {
        listener.onResult(error, response, paths);
    }

    private void dispatchByMode(
            final HVFace face,
            final List<String> filePaths,
            final boolean livenessEnabled,
            final boolean hyperLearn,
            final Boolean upload,
            final Callback callback) {

        // Check mode and send request accordingly
        if (mode == FRMode.FACE_AUTHENTICATION) {
            // Each mode uses its own endpoint. Only recognition uses the extra paths, the
            // liveness flag and the upload option.
            requestFaceAuthentication(face, callback);
        } else if(mode == FRMode.RECOGNITION) {
            // upload is autoboxed from processFace's boolean here, so it is never null on this
            // path.
            requestOneToNRecognition(face, filePaths, livenessEnabled, hyperLearn, upload, callback);
        } else if(mode == FRMode.VERIFICATION) {
            requestOneToOneRecognition(face, callback);
        }
    }

    /**
     * Sends the face crop with params' userId. If userId is missing, the JSONException is only
     * logged and the request still goes out with the image alone. The first object of the server's
     * "result" array becomes the result; an absent or empty array becomes ERROR_INTERNAL_SDK.
     */
    public void requestOneToOneRecognition(final HVFace face, final Callback callback) {

        String path = face.getFaceCropPath();
        faceCropPaths.add(path);

        JSONObject images = new JSONObject();
        JSONObject request = new JSONObject();
        try {
            images.put("image", face.getFaceCropPath());
            request.put("userId", this.params.getString("userId"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        requestId = HVOperationManager.makeRequest(Utils.Urls.URL_ONE_TO_ONE_RECOGNITION.getEndPoint(), images, request, new HVOperationManager.HVOperationListener() {
            @Override
            public void onOperationComplete(JSONObject data) {
                try {
                    data = data.getJSONArray("result").getJSONObject(0);
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onFailure(new HVFRError(HVFRError.Error.ERROR_INTERNAL_SDK, "Error while getting result JSON"));
                    return;
                }
                callback.onSuccess(data);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                callback.onFailure(toFRError(errorCode, errorMsg));
            }

        });
    }

    /**
     * Records the face crop path for the listener but sends filePaths instead. Keys are added in
     * the order image, image_outer, liveness, groupId, tenantId, track. A missing groupId
     * therefore leaves tenantId null and drops track, yet the request is still sent.
     */
    public void requestOneToNRecognition(final HVFace face, List<String> filePaths, final boolean livenessEnabled,
                                         final boolean hyperLearn, final Boolean upload, final Callback callback) {

        String path = face.getFaceCropPath();
        faceCropPaths.add(path);

        JSONObject images = new JSONObject();
        JSONObject request = new JSONObject();
        String tenantId = null;
        try {
            // filePaths must hold at least one entry, or two when livenessEnabled is set, or get
            // throws outside the catch block.
            images.put("image", filePaths.get(0));
            if (livenessEnabled) {
                images.put("image_outer", filePaths.get(1));
            }
            request.put("liveness", livenessEnabled);
            request.put("groupId", this.params.getString("groupId"));
            tenantId = this.params.getString("tenantId");
            if(hyperLearn) {
                request.put("track" , "true");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        /* After all data has been added, data is uploaded */
        if(upload) {
            // The liveness upload is started before the recognition request is made, and tenantId
            // may be null here.
            LivenessUploader.getInstance(context).startUpload(tenantId);
        }

        requestId = HVOperationManager.makeRequest(Utils.Urls.URL_ONE_TO_N_RECOGNITION.getEndPoint(), images, request, new HVOperationManager.HVOperationListener() {
            @Override
            public void onOperationComplete(JSONObject data) {
                try {
                    data = data.getJSONArray("result").getJSONObject(0);
                    // With upload on, adds the file name of the full image, its last "/"-separated
                    // segment: "/data/x/img_1.jpg" gives "img_1.jpg".
                    if(upload && face.getFilePath() != null) {
                        String[] pathSegments = face.getFilePath().split("/");
                        String fullImageName = pathSegments[pathSegments.length - 1];
                        data.put("full_image_name", fullImageName);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onFailure(new HVFRError(HVFRError.Error.ERROR_INTERNAL_SDK, "Error while getting result JSON"));
                    return;
                }
                callback.onSuccess(data);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                callback.onFailure(toFRError(errorCode, errorMsg));
            }

        });
    }

    /**
     * Same request shape as verification, but the server's "result" is read as a single object
     * rather than an array; its absence becomes ERROR_INTERNAL_SDK.
     */
    public void requestFaceAuthentication(final HVFace face, final Callback callback) {

        String path = face.getFaceCropPath();
        faceCropPaths.add(path);

        JSONObject images = new JSONObject();
        JSONObject request = new JSONObject();
        try {
            images.put("image", face.getFaceCropPath());
            request.put("userId", this.params.getString("userId"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        requestId = HVOperationManager.makeRequest(Utils.Urls.URL_FACE_AUTHENTICATION.getEndPoint(), images, request, 
new HVOperationManager.HVOperationListener() {
            @Override
            public void onOperationComplete(JSONObject data) {
                try {
                    data = data.getJSONObject("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onFailure(new HVFRError(HVFRError.Error.ERROR_INTERNAL_SDK, "Error while getting result JSON"));
                    return;
                }
                callback.onSuccess(data);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                callback.onFailure(toFRError(errorCode, errorMsg));
            }

        });
    }

    /**
     * Maps HVOperationManager error codes to HVFRError values; branches are tested in order and
     * the first match wins. Only ERROR_INTERNAL_SERVER and the fallback keep the server message,
     * and any unlisted code becomes ERROR_INTERNAL_SDK. Example: ERROR_INPUT_MISSING_USER_ID and
     * ERROR_INPUT_USER_NOT_FOUND both give ERROR_INPUT with the same text.
     */
    static HVFRError toFRError(int errorCode, String msg) {

        if(errorCode == HVOperationError.ErrorCode.ERROR_INPUT_FACE_NOT_PRESENT_IN_IMAGE.getCode())
            return new HVFRError(HVFRError.Error.ERROR_REQUEST_SERVER,
                    "Face Authentication failed. Face could not be detected from the image by server");
        else if(errorCode == HVOperationError.ErrorCode.ERROR_NETWORK.getCode())
            return new HVFRError(HVFRError.Error.ERROR_NETWORK,
                    "Network Error. Internet is either non-existent or very patchy");
        else if(errorCode == HVOperationError.ErrorCode.ERROR_AUTHENTICATION.getCode())
            return new HVFRError(HVFRError.Error.ERROR_AUTHENTICATION,
                    "Request cannot be authenticated/authorized. Are you sure you have initialized the SDK with proper values");
        else if(errorCode == HVOperationError.ErrorCode.ERROR_INTERNAL_SDK.getCode())
            return new HVFRError(HVFRError.Error.ERROR_INTERNAL_SDK, "Exception while parsing response JSON");
        else if(errorCode == HVOperationError.ErrorCode.ERROR_INTERNAL_SERVER.getCode())
            return new HVFRError(HVFRError.Error.ERROR_INTERNAL_SERVER,
                    "Server returned with non 200 error. Error Message: " + msg);
        else if(errorCode == HVOperationError.ErrorCode.ERROR_INPUT_MISSING_USER_ID.getCode())
            return new HVFRError(HVFRError.Error.ERROR_INPUT, "Couldn't find user who matches the 'userId' provided.");
        else if(errorCode == HVOperationError.ErrorCode.ERROR_INPUT_MISSING_GROUP_ID.getCode())
            return new HVFRError(HVFRError.Error.ERROR_INPUT, "Group with 'groupId' provided could not be found.");
        else if(errorCode == HVOperationError.ErrorCode.ERROR_INPUT_USER_NOT_FOUND.getCode())
            return new HVFRError(HVFRError.Error.ERROR_INPUT, "Couldn't find user who matches the 'userId' provided.");
        else if(errorCode == HVOperationError.ErrorCode.ERROR_INPUT_GROUP_NOT_FOUND.getCode())
            return new HVFRError(HVFRError.Error.ERROR_INPUT, "Group with 'groupId' provided could not be found");
        else if(errorCode == HVOperationError.ErrorCode.ERROR_INPUT_FACE_NOT_PRESENT_IN_IMAGE.getCode())
            return new HVFRError(HVFRError.Error.ERROR_REQUEST_SERVER, "Face is not present in the image.");
        else if(errorCode == HVOperationError.ErrorCode.ERROR_INPUT_FACE_NOT_MATCH.getCode()) {
            return new HVFRError(HVFRError.Error.ERROR_FACE_RECOGNITION,
                    "Face Authentication failed. User face doesnot match to the face template");
        } else if(errorCode == HVOperationError.ErrorCode.ERROR_INPUT_INVALID_ENDPOINT.getCode()) {
            // A 404 from the server is reported as an SDK error, not a server one.
            return new HVFRError(HVFRError.Error.ERROR_INTERNAL_SDK, "Invalid endpoint as server returned 404");
        }
        else
            return new HVFRError(HVFRError.Error.ERROR_INTERNAL_SDK,
                    "Unexpected error while processing request. Error Msg: " + msg);
    }

}
