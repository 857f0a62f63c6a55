/*
 * Fetches a user's faces through RequestExecutor and reshapes the answer into an object holding
 * only the face list, either as stored or as full image URLs. The callback receives either an
 * error with an empty object, or a null error with the reshaped object.
 */
package co.belrabex.hypersecuresdk.workflows.operation;

import android.os.AsyncTask;

import co.belrabex.hypersecuresdk.common.utils.Utils;
import co.belrabex.hypersecuresdk.workflows.operation.Utilities.HVOperationError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserFacesRequest {
    public interface FacesCallback{
        void onResult(HVOperationError error, JSONObject response);
    }

    static AsyncTask fetchUserFaces(JSONObject request, boolean fetchFaceUrls, FacesCallback callback) {
        // Calls URL_USER_GET_RELATIVE with the caller's body in both modes, and fetchFaceUrls only
        // changes the shaping. The returned task is this request, so cancelling it cancels the
        // fetch.
        AsyncTask userReqTask =  RequestExecutor.executeRequest(Utils.Urls.URL_USER_GET_RELATIVE.getUrl(), request, new RequestExecutor.ResultCallback() {
            @Override
            public void onResult(HVOperationError error, JSONObject faceReq) {
                if (error != null) {
                    callback.onResult(error, new JSONObject());
                    return;
                } else {
                    try {
                        // A response without a faces array throws JSONException, reported as
                        // ERROR_INTERNAL_SDK.
                        JSONArray faces = faceReq.getJSONArray("faces");
                        // Turn each face entry into a full url if only face urls are wanted
                        if (fetchFaceUrls) {
                            for (int i = 0; i < faces.length(); i++) {
                                // Entries are overwritten in place with the URL prefix followed by
                                // the stored value.
                                faces.put(i, Utils.Urls.URL_SERVER_FACE_IMAGE_PREFIX.getUrl() + faces.getString(i));
                            }
                        }

                        // Only the face list is kept, under faceUrls or faces; all other response
                        // fields are dropped.
                        JSONObject user = new JSONObject();
                        if (fetchFaceUrls) {
                            user.put("faceUrls", faces);
                        } else {
                            user.put("faces", faces);
                        }

                        callback.onResult(null, user);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        error = new HVOperationError(HVOperationError.ErrorCode.ERROR_INTERNAL_SDK, "Exception while parsing response JSON at User Level");
                        callback.onResult(error, new JSONObject());
                        return;
                    }
                }
            }
        });

        return userReqTask;
    }
}
