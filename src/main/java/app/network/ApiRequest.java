/*
 * Builds, sends and stores requests to the server's services. execute() stamps a request with
 * LogBuffer's current user, then either hands it to LogBuffer's outbox or calls transmit()
 * directly. transmit() wraps the payload from buildData() in the envelope and posts it with one
 * shared OkHttpClient. It turns the answer into a LogBuffer.Outcome whose retry flag says whether
 * sending again can help, and updates LogBuffer.offline along the way. toQueueJson() and
 * fromQueue() convert a queued request to outbox text and back, so everything transmit() needs
 * survives a restart.
 */
package app.network;

import android.text.TextUtils;
import android.util.Base64;

import app.network.model.NetworkError;
import app.network.model.http.HttpResponse;
import app.network.model.http.RequestBody;
import app.util.AppUtils;
import app.util.ServerApi;

import com.belroren.mcommons.model.User;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.BufferedSource;
import okio.Okio;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * One call to a service of the server: a POST of a JSON envelope (who sends it, and the payload in
 * "data") to {base}/{service}/{action}, answered by {"success", "timestamp", "data"} or by
 * {"success": false, "error": {"code", "message"}}. execute() blocks and stores the outcome in
 * LogBuffer under the request id. A persistent request is put in the outbox instead and sent by
 * LogBuffer, which hands its outcome to the model.
 */
public class ApiRequest {
    /**
     * transferMode: the file in filePaths is the payload, sent base64 in data.content.
     */
    public static final int TRANSFER_FILE = 1;

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * One client serves all requests, so connections are pooled; connecting may take up to 30 s,
     * and each read or write up to 60 s.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build();

    /**
     * Key of the outcome in LogBuffer.responses; also sent as requestId in the envelope.
     */
    public String requestId;
    public String service;
    public String action;
    public RequestBody content;
    /**
     * The call counts as the user's activity and renews the server session's idle time.
     */
    public boolean stayLoggedIn;
    /**
     * Kept in the outbox until the server has answered it, also across restarts.
     */
    public boolean persistent;
    /**
     * Outbox order: higher first, then oldest first.
     */
    public int priority;
    /**
     * A failed outcome is only logged as information, not as an error.
     */
    public boolean silent;

    /**
     * Document requests: any non-zero value puts the request in the outbox, like persistent.
     */
    public int options;
    /**
     * With TRANSFER_FILE, the first entry of filePaths is sent as the payload; any other value
     * sends content.
     */
    public int transferMode;
    public String fileId;
    public String fileExtension;
    public final List<String> filePaths = new ArrayList<>();
    /**
     * Only sent, as the file payload's encrypted field, in file mode; nothing in this class
     * encrypts.
     */
    public boolean encrypted;
    /**
     * No session key is sent; the user token stands for it.
     */
    public boolean noSession;
    public String userToken;
    public boolean submitAfterUpload;

    /**
     * Who the request is sent for, taken from LogBuffer's user by execute().
     */
    public String domain;
    public String userId;
    public int kco;
    public String sessionKey;

    public ApiRequest() {
    }

    public ApiRequest(String requestId, String service, String action) {
        this.requestId = requestId;
        this.service = service;
        this.action = action;
    }

    public void setData(JSONObject data) {
        // Keeps the JSON as text; buildData parses it back when the request is sent.
        content = new RequestBody(data.toString());
    }

    /**
     * Sends the request and waits for the answer, which is also stored in LogBuffer under the
     * request id. Returns null when the request failed, and for a queued request, which returns at
     * once.
     */
    public HttpResponse execute() {
        final User user = LogBuffer.user;
        // With no signed-in user, the identity fields keep whatever they held, such as values
        // restored by fromQueue.
        if (user != null) {
            domain = user.domain;
            userId = user.id;
            kco = user.kco;
            sessionKey = user.sessionKey;
        }
        // The identity is stamped before queueing, so a queued request is later sent as the user
        // who made it, even after a change of user.
        if (persistent || options != 0) {
            LogBuffer.enqueue(this);
            return null;
        }
        final LogBuffer.Outcome outcome = transmit();
        // Stored under requestId even on failure, replacing any earlier outcome with that id.
        LogBuffer.responses.put(requestId, outcome);
        return outcome.response;
    }

    /**
     * The address of an action of a service on the server.
     */
    public static String serviceUrl(String service, String action) {
        // LogBuffer.model must be set before any request is sent or any address is built.
        String base = AppUtils.getServiceUrl(LogBuffer.model.application);
        // Only one trailing slash is dropped; for example, base "x/api/", service "Docs" and
        // action "Get" give "x/api/Docs/Get".
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base + "/" + service + "/" + action;
    }

    /**
     * The session key to send: the current one when the request is the current user's, else the
     * one it was made with. An event of a session (RecordEvent) always goes with its own session's
     * key, so that it can't end another one.
     */
    private String currentSessionKey() {
        final User user = LogBuffer.user;
        // Example: user U makes a request with key K1, then signs in again and gets K2; the
        // request goes with K2. If user V is signed in instead, or the action is RecordEvent, K1
        // is sent.
        if (user != null && !"RecordEvent".equals(action) && TextUtils.equals(user.domain, domain)
                && TextUtils.equals(user.id, userId)) {
            return user.sessionKey;
        }
        return sessionKey;
    }

    private Object buildData() throws JSONException, IOException {
        // The whole file is read into memory and base64-encoded without line breaks; a read
        // failure reaches transmit as an IOException.
        if (transferMode == TRANSFER_FILE) {
            final JSONObject data = new JSONObject();
            data.put("fileId", fileId);
            data.put("extension", fileExtension);
            data.put("encrypted", encrypted);
            final BufferedSource file = Okio.buffer(Okio.source(new File(filePaths.get(0))));
            try {
                data.put("content", Base64.encodeToString(file.readByteArray(), Base64.NO_WRAP));
            } finally {
                file.close();
            }
            return data;
        }
        // With no content, JSON null is sent as data.
        if (content == null || content.json == null) {
            return JSONObject.NULL;
        }
        // nextValue keeps the payload's own type, so an array or string payload is sent as such,
        // not wrapped in an object.
        return new JSONTokener(content.json).nextValue();
    }

    /**
     * One attempt: sends the request and reads the answer.
     */
    LogBuffer.Outcome transmit() {
        // Chosen once per attempt, so the key that is sent is the same one the session error check
        // compares later.
        final String usedKey = noSession ? null : currentSessionKey();
        final okhttp3.RequestBody body;
        try {
            final JSONObject envelope = new JSONObject();
            envelope.put("requestId", requestId);
            envelope.put("domain", domain);
            envelope.put("userId", userId);
            envelope.put("kco", kco);
            // JSONObject.put with null would drop the key, so JSON null keeps sessionKey present
            // in the envelope.
            envelope.put("sessionKey", usedKey == null ? JSONObject.NULL : usedKey);
            envelope.put("deviceId", LogBuffer.model.application.getInstallationId());
            envelope.put("stayLoggedIn", stayLoggedIn);
            if (noSession) {
                envelope.put("userToken", userToken);
            }
            if (submitAfterUpload) {
                envelope.put("submitAfterUpload", true);
            }
            envelope.put("data", buildData());
            body = okhttp3.RequestBody.create(JSON, envelope.toString());
        } catch (JSONException | IOException e) {
            // The request cannot be built; sending it again would not help.
            return LogBuffer.Outcome.failure(new NetworkError(4, "Fail to build the request: " + e), false);
        }
        final Request httpRequest;
        try {
            // Request.Builder.url throws IllegalArgumentException for an address OkHttp cannot
            // parse; that outcome is marked retryable, unlike a build failure.
            httpRequest = new Request.Builder().url(serviceUrl(service, action)).post(body).build();
        } catch (IllegalArgumentException e) {
            return LogBuffer.Outcome.failure(new NetworkError(-1, "No valid server address: " + e.getMessage()), true);
        }
        // try-with-resources closes the response on every path, including the early returns.
        try (Response response = client.newCall(httpRequest).execute()) {
            final ResponseBody responseBody = response.body();
            final String text = responseBody == null ? "" : responseBody.string();
            final JSONObject answer;
            try {
                // An answer that is not a JSON object, such as an HTML error page, marks the app
                // offline and is retried.
                answer = new JSONObject(text);
            } catch (JSONException e) {
                LogBuffer.offline = true;
                return LogBuffer.Outcome.failure(new NetworkError(-1, "HTTP " + response.code() + " " + response.message()), true);
            }
            // Any JSON answer, even a failure, shows the server is reachable.
            LogBuffer.offline = false;
            if (answer.optBoolean("success")) {
                final Object data = answer.opt("data");
                // A success without data gives "{}" as the response body.
                return new LogBuffer.Outcome(true, answer.optString("timestamp", ""), null,
                        new HttpResponse(data == null ? "{}" : data.toString()), false);
            }
            final JSONObject error = answer.optJSONObject("error");
            // With no error object, the HTTP status stands in as the message, with code -1.
            final NetworkError networkError = error == null
                    ? new NetworkError(-1, "HTTP " + response.code() + " " + response.message())
                    : new NetworkError(error.optInt("code", -1), error.optString("message"));
            // Only code -1 is retried, plus 2 or 3 when they concern the current session; every
            // other code is final.
            boolean retry = networkError.code == -1;
            if (networkError.code == 2 || networkError.code == 3) {
                // Only the current session is ended by the answer; a request made in an earlier
                // session has no session left to send it with.
                final User user = LogBuffer.user;
                // A null usedKey, as with noSession, never triggers the session handling.
                if (usedKey != null && user != null && usedKey.equals(user.sessionKey)) {
                    LogBuffer.onSessionError(networkError.code);
                    retry = true;
                }
            }
            return LogBuffer.Outcome.failure(networkError, retry);
        } catch (IOException e) {
            // I/O failures, such as timeouts or no connection, mark the app offline and are
            // retried.
            LogBuffer.offline = true;
            return LogBuffer.Outcome.failure(new NetworkError(-1, e.toString()), true);
        }
    }

    /**
     * The request as kept in the outbox: everything but the id, service, action, priority and
     * silent flag, which have their own columns.
     */
    String toQueueJson() throws JSONException {
        final JSONObject json = new JSONObject();
        // The content is stored as its JSON text, not parsed; put with a null value drops the key,
        // and fromQueue reads a missing key back as null.
        json.put("content", content == null ? JSONObject.NULL : content.json);
        json.put("stayLoggedIn", stayLoggedIn);
        json.put("options", options);
        json.put("transferMode", transferMode);
        json.put("fileId", fileId);
        json.put("fileExtension", fileExtension);
        json.put("filePaths", new JSONArray(filePaths));
        json.put("encrypted", encrypted);
        json.put("noSession", noSession);
        json.put("userToken", userToken);
        json.put("submitAfterUpload", submitAfterUpload);
        json.put("domain", domain);
        json.put("userId", userId);
        json.put("kco", kco);
        // The key the request was made with is kept, so currentSessionKey can still fall back to
        // it after a restart.
        json.put("sessionKey", sessionKey);
        return json.toString();
    }

    static ApiRequest fromQueue(ServerApi.QueuedMessage message) throws JSONException {
        final JSONObject json = new JSONObject(message.body);
        final ApiRequest request = new ApiRequest(message.id, message.service, message.action);
        // Anything read back from the outbox is persistent, so executing it again queues it rather
        // than sending it at once.
        request.persistent = true;
        request.priority = message.priority;
        request.silent = message.silent;
        request.content = json.isNull("content") ? null : new RequestBody(json.getString("content"));
        request.stayLoggedIn = json.optBoolean("stayLoggedIn");
        request.options = json.optInt("options");
        request.transferMode = json.optInt("transferMode");
        // optString with a null fallback turns a dropped key back into null instead of "".
        request.fileId = json.optString("fileId", null);
        request.fileExtension = json.optString("fileExtension", null);
        // A missing filePaths array leaves the list empty.
        final JSONArray paths = json.optJSONArray("filePaths");
        if (paths != null) {
            for (int i = 0; i < paths.length(); i++) {
                request.filePaths.add(paths.getString(i));
            }
        }
        request.encrypted = json.optBoolean("encrypted");
        request.noSession = json.optBoolean("noSession");
        request.userToken = json.optString("userToken", null);
        request.submitAfterUpload = json.optBoolean("submitAfterUpload");
        request.domain = json.optString("domain", null);
        request.userId = json.optString("userId", null);
        request.kco = json.optInt("kco");
        request.sessionKey = json.optString("sessionKey", null);
        return request;
    }
}
