package co.belrabex.hypersecuresdk.common.network;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Reads a body that is not a JSON object: a JSON array comes back as a JSONArray, anything else
 * as the text itself.
 */
public class ResponseParser {

    public static Object parse(String body) {
        try {
            return new JSONArray(body);
        } catch (JSONException | NullPointerException e) {
            return body;
        }
    }
}
