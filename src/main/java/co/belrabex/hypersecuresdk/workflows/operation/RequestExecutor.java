/*
 * Runs server calls off the main thread with AsyncTask and turns each HTTP outcome into either a
 * result JSON or an HVOperationError for a ResultCallback. executeRequest sends a JSON body, while
 * executeMultipartRequest uploads image files plus form fields. Both build the URL from the server
 * base, API version and endpoint, and run on the shared thread pool. Both return the started task
 * so it can be cancelled. Status handling is shared: buildErrorFromResponse maps the status code,
 * and for 400 responses mapErrorResponse turns the server's error message into a specific code.
 */
package co.belrabex.hypersecuresdk.workflows.operation;

import android.os.AsyncTask;
import android.util.Log;

import co.belrabex.hypersecuresdk.common.network.HttpClient;
import co.belrabex.hypersecuresdk.common.network.JsonParser;
import co.belrabex.hypersecuresdk.common.network.MultipartRequest;
import co.belrabex.hypersecuresdk.common.network.RequestHeaders;
import co.belrabex.hypersecuresdk.common.network.ResponseParser;
import co.belrabex.hypersecuresdk.common.utils.Utils;
import co.belrabex.hypersecuresdk.workflows.operation.Utilities.HVOperationError;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestExecutor {

    /**
     * Invoked from onPostExecute, which AsyncTask runs on the main thread, and not at all if the
     * task is cancelled. error is null on success; on failure the response is a new empty object.
     */
    public interface ResultCallback {
        void onResult(HVOperationError error, JSONObject response);
    }

    /**
     * Returns the task already started; THREAD_POOL_EXECUTOR lets several requests run in parallel
     * instead of queuing on AsyncTask's serial default executor.
     */
    static AsyncTask executeRequest(final String endPoint, final JSONObject request, final ResultCallback callback) {
        return new AsyncTask<Void, Void, HVOperationError>() {
            // Filled on the background thread and read afterwards in onPostExecute on the main
            // thread.
            JSONObject result = new JSONObject();

            @Override
            protected HVOperationError doInBackground(Void[] objects) {
                return performRequest(objects);
            }

            protected HVOperationError performRequest(Void... v) {
                try {
                    JSONObject resultObj = HttpClient.sendRequest(Utils.URL_SERVER + Utils.API_VERSION + endPoint,
                            new RequestHeaders(),
                            request,
                            10000,
                            15000
                    );
                    // HttpClient reports the outcome as an object with statusCode and
                    // responseBody. If either key is missing, getInt or getString throws
                    // JSONException, which becomes ERROR_INTERNAL_SDK below.
                    int statusCode = resultObj.getInt("statusCode");
                    String responseBody = resultObj.getString("responseBody");
                    if (statusCode == 200) {
                        // Only a 200 body is parsed. JsonParser.parse can return null, as the
                        // multipart path checks, and then the callback receives null as the
                        // response.
                        result = JsonParser.parse(responseBody);
                    }
                    // Reads the status again and yields null for 200, which deliverResult treats
                    // as success.
                    return buildErrorFromResponse(resultObj);
                } catch (IOException e) {
                    e.printStackTrace();
                    // IOException covers connection and transfer failures, reported as
                    // ERROR_NETWORK.
                    return new HVOperationError(HVOperationError.ErrorCode.ERROR_NETWORK, "Network Error. Internet is either non-existent or very patchy");
                } catch (JSONException e) {
                    e.printStackTrace();
                    return new HVOperationError(HVOperationError.ErrorCode.ERROR_INTERNAL_SDK,
                            "Exception while parsing response JSON"
                    );
                }
            }

            @Override
            protected void onPostExecute(HVOperationError error) {
                deliverResult(error);
            }

            protected void deliverResult(HVOperationError error) {
                super.onPostExecute(error);
                if (error == null) {
                    callback.onResult(null, result);
                } else {
                    // A failed request never exposes a partly filled result; the callback gets an
                    // empty object alongside the error.
                    callback.onResult(error, new JSONObject());
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    static AsyncTask executeMultipartRequest(final String endPoint, final JSONObject imageUriJSON, final JSONObject request, final ResultCallback callback) {
        return new AsyncTask<Void, Void, HVOperationError>() {
            JSONObject result = new JSONObject();

            @Override
            protected HVOperationError doInBackground(Void[] objects) {
                return performRequest(objects);
            }

            protected HVOperationError performRequest(Void... v) {
                try {
                    MultipartRequest multipartRequest = new MultipartRequest(
                            Utils.URL_SERVER + Utils.API_VERSION + endPoint,
                            new RequestHeaders(),
                            10000,
                            15000
                    );
                    // Each key of imageUriJSON becomes the multipart field name, and its value is
                    // the path of the file to attach.
                    Iterator<String> iterator = imageUriJSON.keys();
                    String key;
                    while (iterator.hasNext()) {
                        key = iterator.next();
                        File image = new File(imageUriJSON.getString(key));
                        // The first missing file ends the task with ERROR_INPUT_INVALID_IMAGE_PATH
                        // before anything is sent, so none of the files are uploaded.
                        if (!image.exists()) {
                            return new HVOperationError(HVOperationError.ErrorCode.ERROR_INPUT_INVALID_IMAGE_PATH, "Image with path " + imageUriJSON.getString(key) + " does not exist");
                        }
                        // Every file is declared as image/jpeg, whatever its actual format.
                        multipartRequest.addFile(key, "image/jpeg", imageUriJSON.getString(key));
                    }
                    iterator = request.keys();
                    while (iterator.hasNext()) {
                        key = iterator.next();
                        // Each request entry becomes a plain form field holding the value read
                        // with getString.
                        multipartRequest.addField(key, request.getString(key));
                    }
                    JSONObject resultObj = multipartRequest.execute();

                    String responseBody = resultObj.getString("responseBody");
                    int statusCode = resultObj.getInt("statusCode");
                    // Unlike executeRequest, the parsed body is wrapped under the key result. When
                    // JsonParser.parse returns null, the body is parsed with ResponseParser
                    // instead.
                    if (statusCode == 200) {
                        if (JsonParser.parse(responseBody) != null)
                            result.put("result", JsonParser.parse(responseBody));
                        else
                            result.put("result", ResponseParser.parse(responseBody));
                    }
                    return buildErrorFromResponse(resultObj);
                } catch (IOException e) {
                    e.printStackTrace();
                    return new HVOperationError(HVOperationError.ErrorCode.ERROR_NETWORK, "Network Error. Internet is either non-existent or very patchy");
                } catch (JSONException e) {
                    e.printStackTrace();
                    return new HVOperationError(HVOperationError.ErrorCode.ERROR_INTERNAL_SDK, "Exception while parsing response JSON");
                }
            }

            @Override
            protected void onPostExecute(HVOperationError error) {
                deliverResult(error);
            }

            protected void deliverResult(HVOperationError error) {
                super.onPostExecute(error);
                if (error == null) {
                    callback.onResult(null, result);
                } else {
                    callback.onResult(error, new JSONObject());
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Maps the status code: 200 gives null (success), 401 gives ERROR_AUTHENTICATION, 400 a code
     * chosen by mapErrorResponse, and 404 ERROR_INPUT_INVALID_ENDPOINT. Anything else, including
     * other 2xx codes such as 201, gives ERROR_INTERNAL_SERVER with the body in the message.
     * Missing keys throw JSONException to the caller.
     */
    private static HVOperationError buildErrorFromResponse(JSONObject resultObj) throws JSONException {
        String responseBody = resultObj.getString("responseBody");
        int statusCode = resultObj.getInt("statusCode");
        if (statusCode == 200) {
            return null;
        } else if (statusCode == 401) {
            Log.e("GenericRequestManager", "Request failed. Request cannot be authenticated/authorized. Are you sure you have initialized the SDK with proper values. Response: " + responseBody);
            return new HVOperationError(HVOperationError.ErrorCode.ERROR_AUTHENTICATION, "Request cannot be authenticated/authorized. Are you sure you have initialized the SDK with proper values. Response: " + responseBody);
        } else if (statusCode == 400) {
            Log.e("GenericRequestManager", "Request failed. Request is probably missing some parameters. Response: " + responseBody);
            return mapErrorResponse(responseBody);
        } else if (statusCode == 404) {
            Log.e("GenericRequestManager", "Request failed. The endpoint is not valid");
            return new HVOperationError(HVOperationError.ErrorCode.ERROR_INPUT_INVALID_ENDPOINT, "The endpoint is not valid");
        } else {
            Log.e("GenericRequestManager", "Unexpected Error at server while processing request " + responseBody);
            return new HVOperationError(HVOperationError.ErrorCode.ERROR_INTERNAL_SERVER, "Unexpected error at server while processing request " + responseBody);
        }
    }


    /**
     * Starts from the generic ERROR_INPUT and narrows it by the error message extracted from the
     * body; a message matching none of the checks keeps ERROR_INPUT.
     */
    static HVOperationError mapErrorResponse(String responseBody) {
        String error = JsonParser.getErrorMessage(responseBody);
        HVOperationError err = new HVOperationError(HVOperationError.ErrorCode.ERROR_INPUT, "Request is either missing some parameter or has some invalid parameter. Response: " + responseBody);
        // A message beginning with EE is matched on its first five characters only, so an EE code
        // not listed below keeps ERROR_INPUT.
        if (error.startsWith("EE")) {
            switch (error.substring(0, 5)) {
                case "EE001":
                    err = new HVOperationError(HVOperationError.ErrorCode.ERROR_INPUT_USER_NOT_FOUND, "Couldn't find user who matches the 'userId' provided. Response: " + responseBody);
                    break;
                case "EE002":
                    err = new HVOperationError(HVOperationError.ErrorCode.ERROR_INPUT_USER_ALREADY_EXIST, "User already exist. Response: " + responseBody);
                    break;
                case "EE003":
                    err = new HVOperationError(HVOperationError.ErrorCode.ERROR_INPUT_GROUP_NOT_FOUND, "Group could not be found. Response: " + responseBody);
                    break;
                case "EE004":
                    err = new HVOperationError(HVOperationError.ErrorCode.ERROR_INPUT_GROUP_ALREADY_EXIST, "Group already exists. Response: " + responseBody);
                    break;
                case "EE005":
                    err = new HVOperationError(HVOperationError.ErrorCode.ERROR_INPUT_OTP_MISMATCH, "OTP doesn't match to the one sent. Response: " + responseBody);
                    break;
                case "EE006":
                    err = new HVOperationError(HVOperationError.ErrorCode.ERROR_INPUT_FACE_NOT_PRESENT_IN_IMAGE, "Face is not present in the image. Response: " + responseBody);
                    break;
                case "EE007":
                    err = new HVOperationError(HVOperationError.ErrorCode.ERROR_INPUT_FACE_NOT_MATCH, "Face does not match to the user whose face was used for registration. Response: " + responseBody);
                    break;
            }
        } else if (error.contains("is not allowed")) {
            // Checked before any field name, so a message such as "userId" is not allowed gives
            // ERROR_INPUT_ILLEGAL_PARAMETER rather than ERROR_INPUT_MISSING_USER_ID.
            err = new HVOperationError(HVOperationError.ErrorCode.ERROR_INPUT_ILLEGAL_PARAMETER, "Request has an invalid parameter. Response: " + responseBody);
        } else if (error.contains("userId")) {
            // From here the checks are substring tests taken in order, and the first match wins; a
            // message naming several fields gets the earliest one in this chain.
            err = new HVOperationError(HVOperationError.ErrorCode.ERROR_INPUT_MISSING_USER_ID, "Request is missing 'userId'. Response: " + responseBody);
        } else if (error.contains("details")) {
            err = new HVOperationError(HVOperationError.ErrorCode.ERROR_INPUT_MISSING_USER_DETAILS, "Request is missing 'details' of the user. Response: " + responseBody);
        } else if (error.contains("groups")) {
            err = new HVOperationError(HVOperationError.ErrorCode.ERROR_INPUT_MISSING_GROUPS, "Request is missing 'groups' parameter. Response: " + responseBody);
        } else if (error.contains("groupId")) {
            err = new HVOperationError(HVOperationError.ErrorCode.ERROR_INPUT_MISSING_GROUP_ID, "Request is missing 'groupId'. Response: " + responseBody);
        } else if (error.contains("groupName")) {
            err = new HVOperationError(HVOperationError.ErrorCode.ERROR_INPUT_MISSING_GROUP_NAME, "Request is missing 'groupName'. Response: " + responseBody);
        } else if (error.contains("groupRole")) {
            err = new HVOperationError(HVOperationError.ErrorCode.ERROR_INPUT_MISSING_GROUP_ROLE, "Request is missing 'groupRole'. Response: " + responseBody);
        } else if (error.contains("image")) {
            err = new HVOperationError(HVOperationError.ErrorCode.ERROR_INPUT_MISSING_IMAGE, "Request is missing 'image' parameter. Response: " + responseBody);
        } else if (error.contains("role")) {
            err = new HVOperationError(HVOperationError.ErrorCode.ERROR_INPUT_MISSING_ROLE, "Request is missing 'role' parameter. Response: " + responseBody);
        } else if (error.contains("faceIds")) {
            // faceIds must come before faceId and face, since both are substrings of it; otherwise
            // a message containing faceIds would map to ERROR_INPUT_MISSING_FACE_ID.
            err = new HVOperationError(HVOperationError.ErrorCode.ERROR_INPUT_MISSING_FACE_IDS, "Request is missing 'faceIds' parameter. Response: " + responseBody);
        } else if (error.contains("faceId")) {
            err = new HVOperationError(HVOperationError.ErrorCode.ERROR_INPUT_MISSING_FACE_ID, "Request is missing 'faceId' parameter. Response: " + responseBody);
        } else if (error.contains("face")) {
            err = new HVOperationError(HVOperationError.ErrorCode.ERROR_INPUT_MISSING_FACE, "Request is missing 'face' parameter. Response: " + responseBody);
        }
        return err;
    }
}
