package co.belrabex.hypersecuresdk.workflows.operation;

import android.os.AsyncTask;
import android.util.Log;

import co.belrabex.hypersecuresdk.common.utils.Utils;
import co.belrabex.hypersecuresdk.workflows.operation.Utilities.HVOperationError;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used to make generic requests to the server.
 */
public class HVOperationManager {
    /**
     * Maps request ids to running tasks for cancelRequest. An entry is removed when its request
     * answers. Ids wrap after 9999, so a later request overwrites an older entry with the same id.
     */
    private static HashMap<Integer, AsyncTask> tasks = new HashMap<>();
    private static int requestCounter = 0;

    /**
     * This method is used to make a generic request to the server
     * for the operations that does not involve images being sent in the request body.
     *
     * @param endPoint API endpoint
     * @param request  request but in the form of a JSON Object
     * @param listener listener to be called when a request is fulfilled
     * @return requestID, or -1 if the request could not be started
     */
    public static int makeRequest(String endPoint, JSONObject request, HVOperationListener listener) {
        if (listener == null) {
            // there is no listener to report to, so only log
            Log.e(HVOperationManager.class.getSimpleName(), "listener cannot be null");
            return -1;
        }
        if (!Utils.isSDKInitializationDone()) {
            Log.e(HVOperationManager.class.getSimpleName(), "SDK not initialized properly. Did you call HyperSecureSDK.init()?");
            HVOperationError error = new HVOperationError(HVOperationError.ErrorCode.ERROR_INITIALIZATION, "SDK not initialized properly. Did you call HyperSecureSDK.init()?");
            listener.onError(error.getError().getCode(), error.getErrMsg());
            return -1;
        }
        if (endPoint == null || endPoint.isEmpty()) {
            Log.e(HVOperationManager.class.getSimpleName(), "EndPoint cannot be null/empty");
            HVOperationError error = new HVOperationError(HVOperationError.ErrorCode.ERROR_INPUT_MISSING_ENDPOINT, "EndPoint cannot be null/empty");
            listener.onError(error.getError().getCode(), error.getErrMsg());
            return -1;
        }
        if (request == null) {
            Log.e(HVOperationManager.class.getSimpleName(), "request object cannot be null");
            HVOperationError error = new HVOperationError(HVOperationError.ErrorCode.ERROR_INPUT_REQUEST_NULL, "request object cannot be null");
            listener.onError(error.getError().getCode(), error.getErrMsg());
            return -1;
        }

        int reqId;
        synchronized (tasks) {
            // Ids run from 1 to 9999 and then restart at 0. Example: after 9999, the next id is
            // 10000 % 10000 = 0. A successful call therefore never returns -1.
            requestCounter = (requestCounter + 1) % 10000;
            reqId = requestCounter;
        }
        AsyncTask task;

        // These two endpoints go through UserFacesRequest, which reshapes the faces list. Every
        // other endpoint is sent as a plain JSON request.
        if ((endPoint.equals("/user/fetchFaceUrls") || endPoint.equals("/user/fetchFaces"))) {
            task = UserFacesRequest.fetchUserFaces(request, endPoint.equals("/user/fetchFaceUrls"), new UserFacesRequest.FacesCallback() {
                @Override
                public void onResult(HVOperationError err, JSONObject result) {
                    synchronized (tasks) {
                        tasks.remove(reqId);
                    }
                    if (err == null) {
                        try {
                            // Copies the result through its string form so that adding tenantId
                            // does not alter the object produced by the request code.
                            JSONObject reqResult = new JSONObject(result.toString());
                            reqResult.put("tenantId", Utils.tenantId);
                            listener.onOperationComplete(reqResult);
                            return;
                        } catch (JSONException e) {
                            e.printStackTrace();
                            err = new HVOperationError(HVOperationError.ErrorCode.ERROR_INTERNAL_SDK, "Exception while creating result JSON");
                        }
                    }
                    // This point is reached either with the server error or with the internal
                    // error set in the catch block above.
                    Log.e(HVOperationManager.class.getSimpleName(), "Error while making request " + endPoint + ". ErrCode: " + err.getError().getCode() + " ErrMsg: " + err.getErrMsg());
                    listener.onError(err.getError().getCode(), err.getErrMsg());
                }
            });
        } else {
            task = RequestExecutor.executeRequest(endPoint, request, new RequestExecutor.ResultCallback() {
                @Override
                public void onResult(HVOperationError error, JSONObject result) {
                    synchronized (tasks) {
                        tasks.remove(reqId);
                    }
                    if (error == null) {
                        try {
                            // Guards against a null parse result, so a successful call always
                            // reports at least an object holding tenantId.
                            if (result == null)
                                result = new JSONObject();
                            JSONObject reqResult = new JSONObject(result.toString());
                            reqResult.put("tenantId", Utils.tenantId);
                            listener.onOperationComplete(reqResult);
                            return;
                        } catch (JSONException e) {
                            e.printStackTrace();
                            error = new HVOperationError(HVOperationError.ErrorCode.ERROR_INTERNAL_SDK, "Exception while creating result JSON");
                        }
                    }
                    Log.e(HVOperationManager.class.getSimpleName(), "Error while making request " + endPoint + ". ErrCode: " + error.getError().getCode() + " ErrMsg: " + error.getErrMsg());
                    listener.onError(error.getError().getCode(), error.getErrMsg());
                }
            });
        }

        synchronized (tasks) {
            tasks.put(reqId, task);
        }
        return reqId;
    }

    /**
     * This method is used to make a generic request to the server
     * for the operations that involves images being sent in the request body.
     *
     * @param endPoint     API endpoint
     * @param imageUriJSON maps each request field name to the path of an image file
     * @param request      request but in the form of a JSON Object
     * @param listener     listener to be called when a request is fulfilled
     * @return requestID, or -1 if the request could not be started
     */
    public static int makeRequest(String endPoint, JSONObject imageUriJSON, JSONObject request, HVOperationListener listener) {
        if (listener == null) {
            // there is no listener to report to, so only log
            Log.e(HVOperationManager.class.getSimpleName(), "listener cannot be null");
            return -1;
        }
        if (!Utils.isSDKInitializationDone()) {
            Log.e(HVOperationManager.class.getSimpleName(), "SDK not initialized properly. Did you call HyperSecureSDK.init()?");
            HVOperationError error = new HVOperationError(HVOperationError.ErrorCode.ERROR_INITIALIZATION, "SDK not initialized properly. Did you call HyperSecureSDK.init()?");
            listener.onError(error.getError().getCode(), error.getErrMsg());
            return -1;
        }
        if (endPoint == null || endPoint.isEmpty()) {
            Log.e(HVOperationManager.class.getSimpleName(), "EndPoint cannot be null/empty");
            HVOperationError error = new HVOperationError(HVOperationError.ErrorCode.ERROR_INPUT_MISSING_ENDPOINT, "EndPoint cannot be null/empty");
            listener.onError(error.getError().getCode(), error.getErrMsg());
            return -1;
        }
        if (imageUriJSON == null) {
            // The log text repeats the endpoint message, but the error code and message sent to
            // the listener refer to imageUriJSON.
            Log.e(HVOperationManager.class.getSimpleName(), "EndPoint cannot be null/empty");
            HVOperationError error = new HVOperationError(HVOperationError.ErrorCode.ERROR_INPUT_INVALID_IMAGE_PATH, "imageUriJSON cannot be null/empty");
            listener.onError(error.getError().getCode(), error.getErrMsg());
            return -1;
        }
        if (request == null) {
            Log.e(HVOperationManager.class.getSimpleName(), "request object cannot be null");
            HVOperationError error = new HVOperationError(HVOperationError.ErrorCode.ERROR_INPUT_REQUEST_NULL, "request object cannot be null");
            listener.onError(error.getError().getCode(), error.getErrMsg());
            return -1;
        }

        int reqId;
        synchronized (tasks) {
            requestCounter = (requestCounter + 1) % 10000;
            reqId = requestCounter;
        }
        AsyncTask task = RequestExecutor.executeMultipartRequest(endPoint, imageUriJSON, request, new RequestExecutor.ResultCallback() {
            @Override
            public void onResult(HVOperationError error, JSONObject result) {
                synchronized (tasks) {
                    tasks.remove(reqId);
                }
                if (error == null) {
                    try {
                        JSONObject finalRes = new JSONObject(result.toString());
                        finalRes.put("tenantId", Utils.tenantId);
                        listener.onOperationComplete(finalRes);
                        return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        error = new HVOperationError(HVOperationError.ErrorCode.ERROR_INTERNAL_SDK, "Exception while creating result JSON");
                    }
                }
                Log.e(HVOperationManager.class.getSimpleName(), "Error while making request " + endPoint + ". ErrCode: " + error.getError().getCode() + " ErrMsg: " + error.getErrMsg());
                listener.onError(error.getError().getCode(), error.getErrMsg());
            }
        });

        synchronized (tasks) {
            tasks.put(reqId, task);
        }
        return reqId;
    }

    /**
     * Returns true only when a task that exists, is not cancelled and has not finished accepts
     * cancellation. The lookup reads the map without the lock used by makeRequest.
     */
    public static boolean cancelRequest(int requestId) {
        AsyncTask task = tasks.get(requestId);
        if (task == null) {
            Log.e(HVOperationManager.class.getSimpleName(), "No request found with the passed requestId");
            return false;
        } else if (task.isCancelled()) {
            Log.e(HVOperationManager.class.getSimpleName(), "Request was already cancelled");
            return false;
        } else if (task.getStatus() == AsyncTask.Status.FINISHED) {
            Log.e(HVOperationManager.class.getSimpleName(), "Request has already finished");
            return false;
        } else {
            // Passing true allows the background thread to be interrupted while the request is in
            // flight.
            return task.cancel(true);
        }
    }

    public interface HVOperationListener {
        void onOperationComplete(JSONObject result);

        void onError(int error, String errorMsg);
    }
}
