// A small working stand-in for the face server, which can't be had here. It speaks the SDK's protocol
// (paths from Utils.Urls, tenant headers from RequestHeaders), keeps users, faces, tracked images and
// uploads in a data folder, and works out match confidence and liveness from the pictures themselves.
package co.belrabex.faceserver;

import co.belrabex.hypersecuresdk.common.network.RequestHeaders;
import co.belrabex.hypersecuresdk.common.utils.Utils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Data folder: {@code users.json} (userId -> {groupId, details, faces:[faceId], tracked:[faceId]}),
 * {@code faces/<faceId>.jpg} (enrolled and added faces), {@code tracked/<faceId>.jpg} (images kept by
 * 1:N recognition with track) and {@code uploads/<fileName>} (uploaded full images).
 */
public class FaceServer {

    private static final int AUTH_THRESHOLD = 75;
    /** The smallest part of the sent picture's width searched for a stored face. */
    private static final double SMALLEST_PART = 0.4;
    private static final int GRID = 16;
    private static final Pattern FACE_ID = Pattern.compile("[A-Za-z0-9-]+");

    private final int port;
    private final File dataDir;
    private final String tenantId;
    private final String tenantKey;
    private final Map<String, StoredPrint> storedPrints = new HashMap<>();
    private JSONObject users;
    private HttpServer server;

    public FaceServer(int port, File dataDir, String tenantId, String tenantKey) {
        this.port = port;
        this.dataDir = dataDir;
        this.tenantId = tenantId;
        this.tenantKey = tenantKey;
    }

    public int start() throws IOException {
        for (String dir : new String[]{"faces", "tracked", "uploads"}) {
            Files.createDirectories(new File(dataDir, dir).toPath());
        }
        File usersFile = new File(dataDir, "users.json");
        try {
            users = new JSONObject(usersFile.isFile()
                    ? new String(Files.readAllBytes(usersFile.toPath()), StandardCharsets.UTF_8) : "{}");
        } catch (JSONException e) {
            throw new IOException("unreadable " + usersFile, e);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** An answer other than 200, sent as {"error": message}. */
    private static class ApiError extends Exception {
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** A parsed request: text fields, file parts and the file names of the file parts. */
    private static class Request {
        final Map<String, String> fields = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        final Map<String, String> fileNames = new HashMap<>();

        String field(String name) throws ApiError {
            if (fields.get(name) == null || fields.get(name).isEmpty()) {
                throw new ApiError(400, name + " is required");
            }
            return fields.get(name);
        }

        byte[] file(String name) throws ApiError {
            if (files.get(name) == null || files.get(name).length == 0) {
                throw new ApiError(400, name + " is required");
            }
            return files.get(name);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String facePrefix = Utils.API_VERSION + Utils.Urls.URL_SERVER_FACE_IMAGE_PREFIX.getEndPoint();
            String trackPrefix = Utils.API_VERSION + Utils.Urls.URL_SERVER_FACE_IMAGE_RECOGNITION.getEndPoint();
            boolean image = path.startsWith(facePrefix) || path.startsWith(trackPrefix);
            if (image && "GET".equals(ex.getRequestMethod())) {
                String faceId = path.substring(path.lastIndexOf('/') + 1);
                String personId = path.startsWith(facePrefix) ? null
                        : path.substring(trackPrefix.length(), Math.max(trackPrefix.length(), path.lastIndexOf('/')));
                send(ex, 200, "image/jpeg", image(personId, faceId));
                return;
            }
            if (!tenantId.equals(ex.getRequestHeaders().getFirst(RequestHeaders.TENANT_ID))
                    || !tenantKey.equals(ex.getRequestHeaders().getFirst(RequestHeaders.TENANT_KEY))) {
                throw new ApiError(401, "invalid tenant credentials");
            }
            for (Utils.Urls url : Utils.Urls.values()) {
                if (!image && path.equals(Utils.API_VERSION + url.getEndPoint())) {
                    Object result = route(url, parse(ex));
                    send(ex, 200, "application/json", result.toString().getBytes(StandardCharsets.UTF_8));
                    return;
                }
            }
            throw new ApiError(404, "no such path: " + path);
        } catch (ApiError e) {
            send(ex, e.status, "application/json", error(e.getMessage()));
        } catch (Exception e) {
            send(ex, 500, "application/json", error("internal error: " + e));
        } finally {
            ex.close();
        }
    }

    private synchronized Object route(Utils.Urls url, Request req) throws Exception {
        switch (url) {
            case URL_USER_GET_RELATIVE: {
                String userId = req.field("userId");
                JSONObject user = user(userId);
                return new JSONObject().put("userId", userId).put("details", user.getString("details"))
                        .put("groups", new JSONArray().put(user.getString("groupId")))
                        .put("faces", user.getJSONArray("faces"));
            }
            case URL_USER_ENROLL: {
                String userId = req.field("userId");
                JSONObject user = new JSONObject().put("groupId", req.field("groupId"))
                        .put("details", req.field("details")).put("faces", new JSONArray())
                        .put("tracked", new JSONArray());
                if (users.has(userId)) {
                    throw new ApiError(400, "EE002: user already exists");
                }
                JSONObject answer = addFaces(user, req);
                users.put(userId, user);
                saveUsers();
                return answer;
            }
            case URL_FACE_ADD: {
                JSONObject answer = addFaces(user(req.field("userId")), req);
                saveUsers();
                return answer;
            }
            case URL_ONE_TO_ONE_RECOGNITION: {
                String userId = req.field("userId");
                return new JSONArray().put(match(userId, user(userId), new Picture(decode(req.file("image"), "image"))));
            }
            case URL_ONE_TO_N_RECOGNITION: {
                String groupId = req.field("groupId");
                Picture sent = new Picture(decode(req.file("image"), "image"));
                JSONObject best = null;
                for (Iterator<String> it = users.keys(); it.hasNext(); ) {
                    String userId = it.next();
                    JSONObject user = users.getJSONObject(userId);
                    JSONObject entry = groupId.equals(user.getString("groupId")) ? match(userId, user, sent) : null;
                    if (entry != null && (best == null || entry.getInt("conf") > best.getInt("conf"))) {
                        best = entry;
                    }
                }
                if (best == null) {
                    throw new ApiError(400, "EE003: group not found");
                }
                if ("true".equals(req.fields.get("liveness")) && req.files.containsKey("image_outer")) {
                    best.put("liveness", liveness(decode(req.file("image_outer"), "image_outer")));
                }
                if ("true".equals(req.fields.get("track"))) {
                    String faceId = UUID.randomUUID().toString();
                    Files.write(new File(dataDir, "tracked/" + faceId + ".jpg").toPath(), req.file("image"));
                    users.getJSONObject(best.getString("personId")).getJSONArray("tracked").put(faceId);
                    saveUsers();
                    best.put("faceId", faceId);
                }
                return new JSONArray().put(best);
            }
            case URL_FACE_AUTHENTICATION: {
                String userId = req.field("userId");
                Picture sent = new Picture(decode(req.file("image"), "image"));
                if (match(userId, user(userId), sent).getInt("conf") < AUTH_THRESHOLD) {
                    throw new ApiError(400, "EE007: face does not match");
                }
                return new JSONObject().put("token", (UUID.randomUUID() + "" + UUID.randomUUID()).replace("-", ""));
            }
            case URL_UPLOAD_FULL_IMAGE: {
                byte[] data = req.file("image");
                String name = req.fileNames.get("image");
                if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.matches("\\.+")) {
                    throw new ApiError(400, "invalid file name: " + name);
                }
                Files.write(new File(dataDir, "uploads/" + name).toPath(), data);
                return new JSONObject().put("fileName", name);
            }
            default:
                throw new ApiError(404, "no such path: " + url.getEndPoint());
        }
    }

    private JSONObject user(String userId) throws ApiError {
        JSONObject user = users.optJSONObject(userId);
        if (user == null) {
            throw new ApiError(400, "EE001: user not found");
        }
        return user;
    }

    /** Stores the files image1..imageN as new faces of the user, answering {faceIds:[{label, faceId}]}. */
    private JSONObject addFaces(JSONObject user, Request req) throws Exception {
        List<String> labels = new ArrayList<>();
        for (int i = 1; req.files.containsKey("image" + i); i++) {
            decode(req.file("image" + i), "image" + i);
            labels.add("image" + i);
        }
        if (labels.isEmpty()) {
            throw new ApiError(400, "image is required");
        }
        JSONArray faceIds = new JSONArray();
        for (String label : labels) {
            String faceId = UUID.randomUUID().toString();
            Files.write(new File(dataDir, "faces/" + faceId + ".jpg").toPath(), req.file(label));
            user.getJSONArray("faces").put(faceId);
            faceIds.put(new JSONObject().put("label", label).put("faceId", faceId));
        }
        return new JSONObject().put("faceIds", faceIds);
    }

    /** The verify entry for one user: the best conf of the sent picture over all the user's stored faces. */
    private JSONObject match(String userId, JSONObject user, Picture sent) throws Exception {
        JSONArray faces = user.getJSONArray("faces");
        int best = 0;
        String bestFace = faces.optString(0, "");
        for (int i = 0; i < faces.length(); i++) {
            String faceId = faces.getString(i);
            if (!storedPrints.containsKey(faceId)) {
                Picture stored = new Picture(decode(image(null, faceId), faceId));
                storedPrints.put(faceId, new StoredPrint(stored.print(0, 0, stored.w, stored.h),
                        (double) stored.w / stored.h));
            }
            int conf = conf(sent, storedPrints.get(faceId));
            if (conf > best) {
                best = conf;
                bestFace = faceId;
            }
        }
        JSONObject details = new JSONObject().put("userId", userId).put("details", user.getString("details"));
        return new JSONObject().put("personId", userId).put("conf", best).put("faceId", bestFace)
                .put("userDetails", details);
    }

    /** A stored face's print, and its width over its height. */
    private record StoredPrint(double[] cells, double aspect) {
    }

    /**
     * How alike the stored face is to the part of the sent picture most like it (the SDK sometimes sends a
     * wider crop), as 0-100. Parts of the stored face's shape, from the whole width of the picture down to
     * SMALLEST_PART of it, each moved by up to an eighth of its width across and down, are compared by the
     * mean distance d of their cells' colours: conf is 100 / (1 + (d / 10)^4), 50 at 10 levels, under 20
     * from 15 up.
     */
    private static int conf(Picture sent, StoredPrint stored) {
        double full = Math.min(sent.w, sent.h * stored.aspect);
        double best = Double.MAX_VALUE;
        for (double rw = full; rw >= full * SMALLEST_PART && rw / stored.aspect >= GRID && rw >= GRID; rw *= 0.985) {
            double rh = rw / stored.aspect;
            for (int k = 0; k < 17 * 17; k++) {
                double left = Math.max(0, Math.min(sent.w - rw, (sent.w - rw) / 2 + (k % 17 - 8) * rw / 64));
                double top = Math.max(0, Math.min(sent.h - rh, (sent.h - rh) / 2 + (k / 17 - 8) * rw / 64));
                double[] cells = sent.print(left, top, rw, rh);
                double d = 0;
                for (int i = 0; i < cells.length; i += 3) {
                    d += Math.sqrt(Math.pow(cells[i] - stored.cells[i], 2) + Math.pow(cells[i + 1] - stored.cells[i + 1], 2)
                            + Math.pow(cells[i + 2] - stored.cells[i + 2], 2));
                }
                best = Math.min(best, d / (GRID * GRID));
            }
        }
        return (int) Math.round(100 / (1 + Math.pow(best / 10, 4)));
    }

    /** A picture's summed-area tables of red, green and blue: entry (x, y) sums the pixels above and left of it. */
    private static class Picture {
        final int w;
        final int h;
        final double[][] sat = new double[3][];

        Picture(BufferedImage img) {
            w = img.getWidth();
            h = img.getHeight();
            int[] rgb = img.getRGB(0, 0, w, h, null, 0, w);
            for (int c = 0; c < 3; c++) {
                sat[c] = new double[(w + 1) * (h + 1)];
                for (int y = 0; y < h; y++) {
                    double row = 0;
                    for (int x = 0; x < w; x++) {
                        row += (rgb[y * w + x] >> (16 - 8 * c)) & 255;
                        sat[c][(y + 1) * (w + 1) + x + 1] = sat[c][y * (w + 1) + x + 1] + row;
                    }
                }
            }
        }

        /**
         * A GRID x GRID copy of the rectangle, of at least GRID pixels each way, in area-averaged colours:
         * red, green and blue of each cell in turn.
         */
        double[] print(double left, double top, double rw, double rh) {
            double[] cells = new double[GRID * GRID * 3];
            for (int i = 0; i < GRID * GRID; i++) {
                int x0 = (int) Math.round(left + (i % GRID) * rw / GRID);
                int x1 = (int) Math.round(left + (i % GRID + 1) * rw / GRID);
                int y0 = (int) Math.round(top + (i / GRID) * rh / GRID);
                int y1 = (int) Math.round(top + (i / GRID + 1) * rh / GRID);
                for (int c = 0; c < 3; c++) {
                    cells[i * 3 + c] = (sat[c][y1 * (w + 1) + x1] - sat[c][y0 * (w + 1) + x1]
                            - sat[c][y1 * (w + 1) + x0] + sat[c][y0 * (w + 1) + x0]) / ((x1 - x0) * (y1 - y0));
                }
            }
            return cells;
        }
    }

    /**
     * Contrast of the grayscale mapped to 0-100 from the spread between its 1st and 99th percentiles: a flat
     * picture gives 0, a drawn face on a plain background about 85 and a contrasty scene nearly 100.
     */
    private static int liveness(BufferedImage img) {
        int n = img.getWidth() * img.getHeight();
        int[] histogram = new int[256];
        for (int rgb : img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth())) {
            histogram[(int) gray(rgb)]++;
        }
        int low = -1;
        int high = -1;
        for (int i = 0, seen = 0; i < 256; i++) {
            seen += histogram[i];
            low = low < 0 && seen > n / 100 ? i : low;
            high = high < 0 && seen >= n - n / 100 ? i : high;
        }
        return (int) Math.round(100 * (1 - Math.exp((low - high) / 40.0)));
    }

    private static double gray(int rgb) {
        return 0.299 * ((rgb >> 16) & 255) + 0.587 * ((rgb >> 8) & 255) + 0.114 * (rgb & 255);
    }

    private static BufferedImage decode(byte[] bytes, String name) throws ApiError {
        try {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes));
            if (img != null && img.getWidth() >= GRID && img.getHeight() >= GRID) {
                return img;
            }
        } catch (IOException | RuntimeException ignored) {
            // Answered below.
        }
        throw new ApiError(400, name + " is not a readable image of at least " + GRID + "x" + GRID + " pixels");
    }

    /** A stored face (personId null) or an image tracked for personId, as JPEG bytes. */
    private synchronized byte[] image(String personId, String faceId) throws Exception {
        JSONObject user = personId == null ? null : users.optJSONObject(personId);
        File f = new File(dataDir, (personId == null ? "faces/" : "tracked/") + faceId + ".jpg");
        // A faceId of FACE_ID characters only cannot hold a quote, so the text search is exact.
        if (!FACE_ID.matcher(faceId).matches() || !f.isFile() || personId != null
                && (user == null || !user.getJSONArray("tracked").toString().contains("\"" + faceId + "\""))) {
            throw new ApiError(404, "face not found");
        }
        return Files.readAllBytes(f.toPath());
    }

    private void saveUsers() throws IOException, JSONException {
        File tmp = new File(dataDir, "users.json.tmp");
        Files.write(tmp.toPath(), users.toString(2).getBytes(StandardCharsets.UTF_8));
        Files.move(tmp.toPath(), new File(dataDir, "users.json").toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** Reads a multipart/form-data body (or a JSON one) into fields and files. */
    private static Request parse(HttpExchange ex) throws IOException, ApiError {
        Request req = new Request();
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (type.toLowerCase().startsWith("multipart/") && boundary.find()) {
            // A CRLF put in front lets the first delimiter match like the others.
            byte[] data = ("\r\n" + new String(body, StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1);
            byte[] delim = ("\r\n--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(data, delim, 0);
            while (pos >= 0 && pos + delim.length + 2 <= data.length && data[pos + delim.length] != '-') {
                int headersEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos + delim.length);
                int next = headersEnd < 0 ? -1 : indexOf(data, delim, headersEnd + 4);
                if (next < 0) {
                    throw new ApiError(400, "malformed multipart body");
                }
                String headers = new String(data, pos + delim.length, headersEnd - pos - delim.length,
                        StandardCharsets.UTF_8);
                Matcher name = Pattern.compile("(?i)[;\\s]name=\"([^\"]*)\"").matcher(headers);
                Matcher file = Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(headers);
                byte[] content = Arrays.copyOfRange(data, headersEnd + 4, next);
                if (name.find() && file.find()) {
                    req.files.put(name.group(1), content);
                    req.fileNames.put(name.group(1), file.group(1));
                } else if (name.find(0)) {
                    req.fields.put(name.group(1), new String(content, StandardCharsets.UTF_8));
                }
                pos = next;
            }
        } else if (body.length > 0) {
            try {
                JSONObject json = new JSONObject(new String(body, StandardCharsets.UTF_8));
                for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                    String key = it.next();
                    req.fields.put(key, String.valueOf(json.get(key)));
                }
            } catch (JSONException e) {
                throw new ApiError(400, "body is not JSON");
            }
        }
        return req;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] error(String message) {
        return ("{\"error\":" + JSONObject.quote(message) + "}").getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
