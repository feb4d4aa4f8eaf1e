/*
 * Keeps answered request outcomes in a shared map and drives a single background sender over the
 * request queue stored in the model's cache. enqueue stores a request and calls retryPending,
 * which schedules at most one waiting pass on the sender thread. Each pass takes the head of the
 * queue and transmits it; it then either stops, when the request is to be retried, or hands the
 * result to the model and removes the message. The static model must be set before size, clear,
 * enqueue or isConnected run, as they read it without a null check; the sender pass instead
 * returns quietly when the model or its cache is missing. onSessionError marks the signed-in user
 * and the application's session as invalid or expired.
 */
package app.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.log.AppLogger;
import app.network.model.NetworkError;
import app.network.model.http.HttpResponse;
import app.util.ApplicationModel;
import app.util.ServerApi;

import com.belroren.mcommons.controller.datahandling.Session;
import com.belroren.mcommons.model.User;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;

/**
 * The outcomes of the requests, by request id, until their callers remove them; and the outbox of
 * persistent requests (kept in the cache database), sent one at a time on a background thread,
 * highest priority and oldest first. A queued request that could not reach the server, or whose
 * session has ended, stays queued and is retried by retryPending(); any other outcome goes to the
 * model's completion handler and ends it.
 */
public final class LogBuffer {
    private static final String TAG = "LogBuffer";

    /**
     * What the server answered to one request.
     */
    public static final class Outcome {
        public final boolean success;
        /**
         * The server's stamp of a success, opaque to the app.
         */
        public final String timestamp;
        public final NetworkError error;
        public final HttpResponse response;
        /**
         * When the answer came, in epoch milliseconds.
         */
        public final long received = System.currentTimeMillis();
        /**
         * The request should be sent again later: the server was not reached, or the session it
         * was sent with has ended.
         */
        final boolean retry;

        Outcome(boolean success, String timestamp, NetworkError error, HttpResponse response, boolean retry) {
            this.success = success;
            this.timestamp = timestamp;
            this.error = error;
            this.response = response;
            this.retry = retry;
        }

        /**
         * A failure carries no timestamp and no response; retry alone decides whether sendQueued
         * keeps the message queued.
         */
        static Outcome failure(NetworkError error, boolean retry) {
            return new Outcome(false, null, error, null, retry);
        }
    }

    /**
     * Read with get from any thread; the getters below give false or null for an id with no entry,
     * so an unknown id looks the same as a failure without an error.
     */
    public static final Map<String, Outcome> responses = new ConcurrentHashMap<>();

    /**
     * The model the requests are sent for; set when it is created.
     */
    public static volatile ApplicationModel<?> model;

    static volatile User user;

    /**
     * The server could not be reached at the last attempt.
     */
    static volatile boolean offline;

    /**
     * A single thread, so queued requests are sent one after another and never at the same time.
     */
    private static final ExecutorService sender = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            // A daemon, so that a pending retry never keeps the process alive.
            final Thread thread = new Thread(runnable, TAG);
            thread.setDaemon(true);
            return thread;
        }
    });
    /**
     * True from the moment a pass is scheduled until it starts; keeps repeated retryPending calls
     * from piling up tasks.
     */
    private static final AtomicBoolean sendScheduled = new AtomicBoolean();

    private LogBuffer() {
    }

    public static boolean isSuccessful(String requestId) {
        final Outcome outcome = responses.get(requestId);
        // An id with no recorded outcome counts as not successful.
        return outcome != null && outcome.success;
    }

    public static String getTimestamp(String requestId) {
        final Outcome outcome = responses.get(requestId);
        return outcome == null ? null : outcome.timestamp;
    }

    public static NetworkError getError(String requestId) {
        final Outcome outcome = responses.get(requestId);
        return outcome == null ? null : outcome.error;
    }

    /**
     * The number of queued requests not yet answered.
     */
    public static int size() {
        // Counts come from the cache's queue, not from responses, so answered requests are not
        // included.
        return model.cache.countQueuedMessages();
    }

    /**
     * Drops every queued request unsent.
     */
    public static void clear() {
        model.cache.clearQueuedMessages();
    }

    public static boolean isConnected() {
        final ConnectivityManager manager = (ConnectivityManager) model.application
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and the absence of an active network both count as not
        // connected.
        final NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    public static boolean isOfflineMode() {
        return offline;
    }

    /**
     * The user whose domain, id, company and session key go with the requests; null when nobody is
     * signed in.
     */
    public static void setUser(User user) {
        LogBuffer.user = user;
    }

    public static String formatDateOnly(Date date) {
        // A new formatter on each call, so no formatter instance is shared between threads; the
        // fixed locale keeps the output independent of the device's language.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
    }

    /**
     * Sends the queued requests on the background thread, unless that is already about to.
     */
    public static void retryPending() {
        // Example: three calls before the task starts queue one task; a call while a pass is
        // running finds the flag cleared and queues one more, which the single thread runs after
        // the current pass.
        if (sendScheduled.compareAndSet(false, true)) {
            sender.execute(new Runnable() {
                @Override
                public void run() {
                    // Cleared before sending, so a request enqueued during this pass schedules
                    // another pass instead of waiting for an unrelated call.
                    sendScheduled.set(false);
                    sendQueued();
                }
            });
        }
    }

    static void enqueue(ApiRequest request) {
        try {
            // The message is stored before any send, so it stays queued even when the pass that
            // follows cannot run.
            model.cache.queueMessage(request.requestId, request.service, request.action, request.toQueueJson(),
                    request.priority, request.silent);
        } catch (JSONException e) {
            AppLogger.error(TAG, "Fail to queue " + request.service + "/" + request.action, e);
            // A request that cannot be turned into JSON is neither stored nor sent.
            return;
        }
        retryPending();
    }

    /**
     * The server ended the current session: code 2 when it is not valid, 3 when it has expired.
     */
    static void onSessionError(int code) {
        // Read once, so a concurrent setUser cannot swap the user between the null check and the
        // update.
        final User current = user;
        if (current != null) {
            // Any code other than 2 is treated as expiry.
            if (code == 2) {
                current.valid = false;
            } else {
                current.expired = true;
            }
        }
        final Session session = model.application.session;
        if (session != null) {
            if (code == 2) {
                session.invalid = true;
                // Session listeners see the flag go from false to true.
                session.pCSupport.firePropertyChange("invalid", false, true);
            } else {
                session.expired = true;
                session.pCSupport.firePropertyChange("expired", false, true);
            }
        }
    }

    private static void sendQueued() {
        // Read once into a local, so the whole pass works on one model even if the field is
        // replaced meanwhile.
        final ApplicationModel<?> model = LogBuffer.model;
        // Without a model, a cache or a network, the pass ends and every message stays queued for
        // a later retryPending.
        if (model == null || model.cache == null || !isConnected()) {
            return;
        }
        final ServerApi cache = model.cache;
        while (true) {
            // Fetched again on every turn, so requests queued during the pass are seen and the
            // head is always the current first message.
            final List<ServerApi.QueuedMessage> messages = cache.getQueuedMessages();
            if (messages.isEmpty()) {
                return;
            }
            final ServerApi.QueuedMessage message = messages.get(0);
            final ApiRequest request;
            try {
                request = ApiRequest.fromQueue(message);
            } catch (JSONException e) {
                AppLogger.error(TAG, "Dropping the unreadable queued request " + message.id, e);
                // Removed so that it does not block the head of the queue on every later pass.
                cache.removeQueuedMessage(message.id);
                continue;
            }
            final Outcome outcome = request.transmit();
            if (outcome.retry) {
                AppLogger.info(TAG, request.service + "/" + request.action + " (" + request.requestId
                        + ") stays queued: " + outcome.error, null);
                // Stops the whole pass: the messages behind this one wait too, keeping their order
                // for the next retryPending.
                return;
            }
            if (!outcome.success) {
                final String failure = request.service + "/" + request.action + " (" + request.requestId
                        + ") failed: " + outcome.error;
                if (request.silent) {
                    AppLogger.info(TAG, failure, null);
                } else {
                    AppLogger.error(TAG, failure);
                }
            }
            // The handler runs while the message is still queued, so that it can read what is
            // stored with it.
            try {
                model.onRequestCompleted(request, outcome.response, outcome.error);
            } catch (RuntimeException e) {
                // A failing handler is only logged, so the message is still removed and the pass
                // goes on with the next one.
                AppLogger.error(TAG, "Fail to complete " + request.service + "/" + request.action, e);
            }
            cache.removeQueuedMessage(message.id);
        }
    }
}
