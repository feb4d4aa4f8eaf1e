package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A stand-in for the company's back-end web service, for the tests and the start command: an HTTP
 * server on 127.0.0.1 that answers the app's calls (POST {url}/{service}/{action} with a JSON
 * envelope: who sends it, its session key and the payload in "data"; the answer is
 * {"success", "timestamp", "data"} or {"success": false, "error": {"code", "message"}}) from its
 * own data, seeded from /stubs/server/data.json on the class path; it also stands in for the web
 * geocoding service (GET .../maps/api/geocode/json).
 */
public final class BackendServer {

    public static final String DATA_RESOURCE = "/stubs/server/data.json";

    private final HttpServer http;
    private final ExecutorService executor;
    private final Store store;
    private final Operations operations;

    private BackendServer(int port, JSONObject data) throws IOException, JSONException {
        store = new Store(data);
        operations = new Operations(store);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "BackendServer");
            thread.setDaemon(true);
            return thread;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
    }

    /**
     * Starts a server with the data of DATA_RESOURCE on the port (0 = any free port).
     */
    public static BackendServer start(int port) throws IOException {
        InputStream in = BackendServer.class.getResourceAsStream(DATA_RESOURCE);
        if (in == null) {
            throw new IOException(DATA_RESOURCE + " is not on the class path");
        }
        try {
            return start(port, in);
        } finally {
            in.close();
        }
    }

    /**
     * Starts a server with the data read from the stream (the layout of data.json).
     */
    public static BackendServer start(int port, InputStream data) throws IOException {
        try {
            return new BackendServer(port, new JSONObject(new String(readAll(data), StandardCharsets.UTF_8)));
        } catch (JSONException e) {
            throw new IOException("Invalid server data: " + e.getMessage(), e);
        }
    }

    /**
     * The base URL, e.g. http://127.0.0.1:41234 (for the masterHost preference).
     */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    // For the tests: the data as it is now, and changes made behind the app's back.

    /**
     * A copy of the row with these key values (in the order of the table's key fields, see
     * Store.TABLES), or null when there is none or it is deleted.
     */
    public synchronized JSONObject find(String table, Object... keyValues) {
        Store.Row row = store.table(table).find(keyValues);
        return row == null || row.deleted ? null : copy(row.data);
    }

    /**
     * Copies of the rows of the table that are not deleted.
     */
    public synchronized List<JSONObject> rows(String table) {
        List<JSONObject> rows = new ArrayList<>();
        for (Store.Row row : store.table(table).rows) {
            if (!row.deleted) {
                rows.add(copy(row.data));
            }
        }
        return rows;
    }

    /**
     * Adds or replaces a row (by its key fields), as a change the app will be sent.
     */
    public synchronized void put(String table, JSONObject row) {
        store.table(table).put(copy(row));
    }

    /**
     * Deletes the row with these key values, as a change the app will be sent; false when there
     * is no such row.
     */
    public synchronized boolean delete(String table, Object... keyValues) {
        Store.Row row = store.table(table).find(keyValues);
        if (row == null || row.deleted) {
            return false;
        }
        store.table(table).delete(row);
        return true;
    }

    /**
     * Makes every open session expired (the app's next call gets error 3).
     */
    public synchronized void expireSessions() {
        for (Operations.Session session : operations.sessions.values()) {
            session.expired = true;
        }
    }

    /**
     * Sets a configuration value of a company ("*" = every company), as its administrator would; the app sees
     * it at its next configuration fetch.
     */
    public synchronized void configure(String company, String code, Object value) throws JSONException {
        JSONObject configuration = store.settings.getJSONObject("configuration");
        if (!configuration.has(company)) {
            configuration.put(company, new JSONObject());
        }
        configuration.getJSONObject(company).put(code, value);
    }

    /**
     * The session events recorded so far (domain, userId, kco, deviceId, event, log, time).
     */
    public synchronized List<JSONObject> events() {
        return new ArrayList<>(store.events);
    }

    /**
     * The content of an uploaded file, or null.
     */
    public synchronized byte[] file(String fileId) {
        return store.files.get(fileId);
    }

    // HTTP

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if ("GET".equals(exchange.getRequestMethod()) && path.endsWith("/M1xDocuments/Streaming/DownloadFile")) {
                download(exchange);
                return;
            }
            if ("GET".equals(exchange.getRequestMethod()) && path.endsWith("/maps/api/geocode/json")) {
                JSONObject answer;
                synchronized (this) {
                    try {
                        // Only the address parameter is read and no key is checked, whereas the
                        // public geocoding service this path imitates refuses requests that carry
                        // no valid key.
                        answer = operations.geocode(query(exchange).get("address"));
                    } catch (JSONException e) {
                        answer = failure(4, "Bad request: " + e.getMessage());
                    }
                }
                send(exchange, 200, answer);
                return;
            }
            if (!"POST".equals(exchange.getRequestMethod())) {
                send(exchange, 405, failure(4, "Use POST"));
                return;
            }
            String[] parts = path.replaceFirst("^/+", "").split("/", 2);
            if (parts.length < 2) {
                send(exchange, 404, failure(5, "No operation in " + path));
                return;
            }
            JSONObject envelope;
            try {
                envelope = new JSONObject(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            } catch (JSONException e) {
                send(exchange, 400, failure(4, "The request is not a JSON object"));
                return;
            }
            JSONObject answer;
            synchronized (this) {
                try {
                    JSONObject data = operations.call(parts[0], parts[1], envelope);
                    answer = new JSONObject();
                    answer.put("success", true);
                    // Later than every change made so far, earlier than any made after.
                    answer.put("timestamp", String.valueOf(store.nextStamp()));
                    answer.put("data", data);
                } catch (ApiError e) {
                    answer = failure(e.code, e.getMessage());
                } catch (JSONException | NumberFormatException e) {
                    answer = failure(4, "Bad request: " + e.getMessage());
                }
            }
            send(exchange, 200, answer);
        } catch (RuntimeException e) {
            send(exchange, 500, failure(4, "Server error: " + e));
        }
    }

    /**
     * GET .../DownloadFile?fileId=...&sessionKey=...: the raw bytes; 401 for a bad or expired
     * session, 404 for an unknown file.
     */
    private void download(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        String fileId = query.containsKey("fileId") ? query.get("fileId") : query.get("path");
        byte[] content;
        synchronized (this) {
            try {
                content = operations.download(query.get("sessionKey"), fileId == null ? "" : fileId);
            } catch (ApiError e) {
                send(exchange, e.code == 5 ? 404 : 401, failure(e.code, e.getMessage()));
                return;
            }
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, content.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(content);
        }
    }

    /**
     * The parameters of the request's query string, decoded.
     */
    private static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }

    private static JSONObject failure(int code, String message) {
        JSONObject answer = new JSONObject();
        try {
            answer.put("success", false);
            JSONObject error = new JSONObject();
            error.put("code", code);
            error.put("message", message);
            answer.put("error", error);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return answer;
    }

    private static void send(HttpExchange exchange, int status, JSONObject answer) throws IOException {
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static JSONObject copy(JSONObject object) {
        try {
            return new JSONObject(object.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
