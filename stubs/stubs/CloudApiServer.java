/*
 * Stand-in for the Saku cloud API that WidgetCloudSyncJob calls (point saku.syncUrl at url()). A
 * JDK HttpServer on this machine keeps one user's ledger with revisions (409 to a stale base),
 * assembles chunked uploads, serves manifests with ranged chunk downloads, checks and rotates
 * tokens (401 to a stale access token), and keeps a spreadsheet grid that sheet batches write.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;
import org.json.JSONArray;
import org.json.JSONObject;

public final class CloudApiServer implements AutoCloseable {
    private static final int CHUNK_BYTES = 250_000;
    private static final int PART_BYTES = 600_000;

    private final HttpServer server;
    private String accessToken;
    private String refreshToken;
    private int revision;
    private byte[] ledger;
    private byte[] sheetBaseline;
    private String spreadsheetUrl;
    private boolean sheetPending;
    private boolean sheetSessionValid = true;
    private int sheetTarget = -1;
    private int sheetCursor;
    /** The encoding the manifests announce: "gzip" or "identity". */
    public volatile String encoding = "gzip";
    /** Every request as "METHOD path?query", in arrival order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** The spreadsheet: tab name to rows of cells. */
    public final Map<String, List<List<String>>> grid = new LinkedHashMap<>();
    private final Map<String, ByteArrayOutputStream> uploads = new HashMap<>();
    private final Map<String, Integer> uploadBase = new HashMap<>();
    private final Map<String, byte[]> parts = new HashMap<>();

    public CloudApiServer(String accessToken, String refreshToken) throws IOException {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized int revision() {
        return revision;
    }

    public synchronized JSONObject ledger() throws Exception {
        return ledger == null ? null : new JSONObject(new String(ledger, StandardCharsets.UTF_8));
    }

    /** Another device uploaded this ledger. */
    public synchronized void putLedger(JSONObject data) {
        ledger = data.toString().getBytes(StandardCharsets.UTF_8);
        revision++;
        sheetPending = spreadsheetUrl != null;
    }

    public synchronized void linkSpreadsheet(String url) {
        spreadsheetUrl = url;
    }

    /** The access token stops working; the refresh token still does. */
    public synchronized void expireAccessToken() {
        accessToken = UUID.randomUUID().toString();
    }

    /** The spreadsheet session lapses: batches answer 428 until a refresh. */
    public synchronized void expireSheetSession() {
        sheetSessionValid = false;
    }

    public synchronized String[] tokens() {
        return new String[] {accessToken, refreshToken};
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        requests.add(method + " " + exchange.getRequestURI());
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        byte[] body = exchange.getRequestBody().readAllBytes();
        try {
            if (path.equals("/v1/auth/refresh")) {
                if (!new JSONObject(new String(body, StandardCharsets.UTF_8)).optString("refreshToken").equals(refreshToken)) {
                    send(exchange, 401, null);
                    return;
                }
                accessToken = UUID.randomUUID().toString();
                refreshToken = UUID.randomUUID().toString();
                send(exchange, 200, new JSONObject().put("accessToken", accessToken).put("refreshToken", refreshToken));
                return;
            }
            if (!("Bearer " + accessToken).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                send(exchange, 401, null);
                return;
            }
            JSONObject json = body.length == 0 || path.equals("/v2/sync/chunk") || path.equals("/v2/sync") ? null
                : new JSONObject(new String(body, StandardCharsets.UTF_8));
            switch (method + " " + path) {
                case "PUT /v2/sync":
                    store(exchange, Integer.parseInt(query.get("baseRevision")), body);
                    return;
                case "POST /v2/sync/start": {
                    if (json.getInt("baseRevision") != revision) {
                        send(exchange, 409, null);
                        return;
                    }
                    String id = UUID.randomUUID().toString();
                    uploads.put(id, new ByteArrayOutputStream());
                    uploadBase.put(id, json.getInt("baseRevision"));
                    send(exchange, 200, new JSONObject().put("id", id).put("chunkBytes", CHUNK_BYTES));
                    return;
                }
                case "PUT /v2/sync/chunk": {
                    ByteArrayOutputStream upload = uploads.get(query.get("id"));
                    if (upload == null || Integer.parseInt(query.get("index")) * CHUNK_BYTES != upload.size() || body.length > CHUNK_BYTES) {
                        send(exchange, 400, null);
                        return;
                    }
                    upload.write(body);
                    send(exchange, 200, new JSONObject());
                    return;
                }
                case "POST /v2/sync/finish": {
                    String id = json.getString("id");
                    ByteArrayOutputStream upload = uploads.remove(id);
                    if (upload == null) {
                        send(exchange, 400, null);
                        return;
                    }
                    store(exchange, uploadBase.remove(id), upload.toByteArray());
                    return;
                }
                case "GET /v2/sync":
                    manifest(exchange, ledger);
                    return;
                case "GET /v2/sync/chunk": {
                    byte[] part = parts.get(query.get("key"));
                    int offset = Integer.parseInt(query.get("offset"));
                    if (part == null || offset >= part.length) {
                        send(exchange, 404, null);
                        return;
                    }
                    sendBytes(exchange, 200, Arrays.copyOfRange(part, offset, Math.min(part.length, offset + CHUNK_BYTES)));
                    return;
                }
                case "POST /v2/sheets/start":
                    if (spreadsheetUrl == null || ledger == null) {
                        send(exchange, 409, null);
                        return;
                    }
                    if (sheetTarget != revision) sheetCursor = 0;
                    sheetTarget = revision;
                    send(exchange, 200, new JSONObject().put("targetRevision", sheetTarget));
                    return;
                case "GET /v2/sheets/snapshot":
                    manifest(exchange, "baseline".equals(query.get("kind")) ? sheetBaseline : ledger);
                    return;
                case "POST /v2/sheets/plan":
                    if (json.getInt("targetRevision") != sheetTarget) {
                        send(exchange, 409, null);
                        return;
                    }
                    send(exchange, 200, new JSONObject().put("cursor", sheetCursor));
                    return;
                case "POST /v2/sheets/grid": {
                    JSONObject rows = json.getJSONObject("rows");
                    for (String tab : (Iterable<String>) rows::keys) {
                        List<List<String>> sheet = grid.computeIfAbsent(tab, key -> new ArrayList<>());
                        while (sheet.size() < rows.getInt(tab)) sheet.add(new ArrayList<>());
                        while (sheet.size() > rows.getInt(tab)) sheet.remove(sheet.size() - 1);
                    }
                    send(exchange, 200, new JSONObject());
                    return;
                }
                case "POST /v2/sheets/batch":
                    batch(exchange, json);
                    return;
                case "POST /v2/sheets/refresh":
                    sheetSessionValid = true;
                    send(exchange, 200, new JSONObject());
                    return;
                case "POST /v2/sheets/finish":
                    if (json.getInt("targetRevision") != sheetTarget) {
                        send(exchange, 409, null);
                        return;
                    }
                    sheetBaseline = ledger;
                    sheetPending = revision != sheetTarget;
                    send(exchange, 200, new JSONObject().put("sheetPending", sheetPending));
                    return;
                default:
                    send(exchange, 404, null);
            }
        } catch (Exception e) {
            send(exchange, 400, null);
        }
    }

    private void store(HttpExchange exchange, int baseRevision, byte[] data) throws Exception {
        if (baseRevision != revision) {
            send(exchange, 409, null);
            return;
        }
        new JSONObject(new String(data, StandardCharsets.UTF_8));
        ledger = data;
        revision++;
        sheetPending = spreadsheetUrl != null;
        JSONObject reply = new JSONObject().put("revision", revision).put("sheetPending", sheetPending);
        if (spreadsheetUrl != null) reply.put("spreadsheetUrl", spreadsheetUrl);
        send(exchange, 200, reply);
    }

    /** A manifest of the data, encoded and split into parts that the chunk endpoint serves. */
    private void manifest(HttpExchange exchange, byte[] data) throws Exception {
        if (data == null) {
            send(exchange, 204, null);
            return;
        }
        byte[] encoded = data;
        if (encoding.equals("gzip")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
                gzip.write(data);
            }
            encoded = out.toByteArray();
        }
        JSONArray list = new JSONArray();
        for (int offset = 0; offset < encoded.length; offset += PART_BYTES) {
            String key = "ledger/" + revision + "/" + list.length();
            parts.put(key, Arrays.copyOfRange(encoded, offset, Math.min(encoded.length, offset + PART_BYTES)));
            list.put(new JSONObject().put("key", key).put("size", parts.get(key).length));
        }
        exchange.getResponseHeaders().add("X-Saku-Revision", String.valueOf(revision));
        exchange.getResponseHeaders().add("X-Saku-Sheet-Pending", String.valueOf(sheetPending));
        if (spreadsheetUrl != null) exchange.getResponseHeaders().add("X-Saku-Spreadsheet-Url", spreadsheetUrl);
        send(exchange, 200, new JSONObject().put("parts", list).put("size", encoded.length).put("encoding", encoding));
    }

    /** Writes one range update, such as 'Cards'!A3:E4, into the grid. */
    private void batch(HttpExchange exchange, JSONObject json) throws Exception {
        if (!sheetSessionValid) {
            send(exchange, 428, null);
            return;
        }
        if (json.getInt("targetRevision") != sheetTarget || json.getInt("index") != sheetCursor) {
            send(exchange, 409, null);
            return;
        }
        String range = json.getString("range");
        String tab = range.substring(1, range.indexOf("'!"));
        int firstRow = Integer.parseInt(range.substring(range.indexOf("!A") + 2, range.indexOf(':')));
        JSONArray after = json.getJSONArray("after");
        List<List<String>> sheet = grid.computeIfAbsent(tab, key -> new ArrayList<>());
        for (int i = 0; i < after.length(); i++) {
            while (sheet.size() < firstRow + i) sheet.add(new ArrayList<>());
            List<String> cells = new ArrayList<>();
            for (int c = 0; c < after.getJSONArray(i).length(); c++) cells.add(after.getJSONArray(i).getString(c));
            sheet.set(firstRow - 1 + i, cells);
        }
        sheetCursor++;
        send(exchange, 200, new JSONObject());
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            int at = pair.indexOf('=');
            values.put(URLDecoder.decode(pair.substring(0, at), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(at + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
        sendBytes(exchange, status, body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void sendBytes(HttpExchange exchange, int status, byte[] body) throws IOException {
        if (status == 204) {
            exchange.sendResponseHeaders(204, -1);
        } else {
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            if (body.length > 0) exchange.getResponseBody().write(body);
        }
        exchange.close();
    }
}
