package co.belrabex.hypersecuresdk.common.network;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the face server's JSON bodies.
 */
public class JsonParser {

    /**
     * The body as a JSONObject, or null when it is not one.
     */
    public static JSONObject parse(String body) {
        try {
            return new JSONObject(body);
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }

    /**
     * The message of an error body such as {"error": "EE001: user not found"}, "" when there is
     * none.
     */
    public static String getErrorMessage(String body) {
        JSONObject json = parse(body);
        return json == null ? "" : json.optString("error", "");
    }
}
