package co.belrabex.hypersecuresdk.common.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plain HTTP calls to the face server. Each call answers {statusCode, responseBody}; an IOException
 * means the server could not be reached.
 */
public class HttpClient {

    /**
     * POSTs the body as JSON.
     */
    public static JSONObject sendRequest(String url, RequestHeaders headers, JSONObject body, int connectTimeout, int readTimeout) throws IOException, JSONException {
        HttpURLConnection connection = open(url, headers, connectTimeout, readTimeout);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return readResponse(connection);
    }

    static HttpURLConnection open(String url, RequestHeaders headers, int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        headers.applyTo(connection);
        return connection;
    }

    /**
     * Reads the body of any status, error bodies included.
     */
    static JSONObject readResponse(HttpURLConnection connection) throws IOException, JSONException {
        try {
            int statusCode = connection.getResponseCode();
            InputStream in = statusCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = stream.read(buffer)) > 0) {
                        body.write(buffer, 0, n);
                    }
                }
            }
            JSONObject result = new JSONObject();
            result.put("statusCode", statusCode);
            result.put("responseBody", body.toString("UTF-8"));
            return result;
        } finally {
            connection.disconnect();
        }
    }
}
