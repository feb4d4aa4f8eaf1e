/*
 * Acts as the central server gateway for one signed-in user. The constructor installs the model in
 * LogBuffer and gathers every module's communication clients. setUser then binds or clears the
 * user, and a non-null user triggers onStart, which retries queued requests and purges stale
 * outcomes. Each blocking fetch follows one pattern: build a JSON body, execute an ApiRequest
 * under a fresh id, and ask LogBuffer by that id whether it succeeded. It then parses the body
 * into the cache or collects an ActionData error, and finally removes that id's outcome from
 * LogBuffer. recordEvent and updateRegistration instead queue persistent requests and return at
 * once.
 */
package app.util;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;


import app.auth.service.comms.DataController;
import app.auth.ui.BaseApplication;
import app.log.AppLogger;
import app.network.ApiRequest;
import app.mobile.comms.M1xWebServiceConsumer;
import app.network.LogBuffer;
import app.network.model.NetworkError;
import app.network.model.http.HttpResponse;
import app.network.model.http.RequestBody;

import com.belroren.mcommons.model.User;

import modules.ModuleContract;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's link to the server for the signed-in user: sends the requests, keeps the cache of type
 * T, and completes the queued submissions. One per process, created by the application.
 */
public abstract class ApplicationModel<T extends ServerApi> {
    /**
     * Update-stamp key of fetchUpdates.
     */
    public static final int UPDATES_KEY = 12;

    /**
     * The application that built this model; fetchConfiguration reads its configuration keys.
     */
    public final BaseApplication<?> application;
    /**
     * Set by the subclass once it has been constructed.
     */
    public T cache;
    /**
     * Each method copies this into a local first, so a concurrent clean() cannot null it halfway
     * through.
     */
    public User user;
    /**
     * The communication clients of the application's modules, which reach the server through this model.
     */
    public final List<CommunicationClient> clients = new ArrayList<>();
    /**
     * Receives this model while it is still being constructed, before the subclass has set cache.
     */
    public final DataController controller = new DataController(this);

    public ApplicationModel(String[] services, BaseApplication<?> application, String serviceUrl) {
        this.application = application;
        // Stored in a static field of LogBuffer, so a second model built in the process replaces
        // the first there.
        LogBuffer.model = this;
        for (ModuleContract module : application.getModules()) {
            clients.addAll(module.getCommunicationClients());
        }
        // services and serviceUrl are only logged; the constructor keeps neither.
        AppLogger.info("ApplicationModel", "Services " + Arrays.toString(services) + " at " + serviceUrl, null);
    }

    /**
     * A new id for a request.
     */
    public String newRequestId() {
        // Random ids keep concurrent requests apart, since LogBuffer outcomes are looked up by
        // this id.
        return UUID.randomUUID().toString();
    }

    /**
     * The session key of the signed-in user, or null.
     */
    public String getSessionToken() {
        final User user = this.user;
        return user == null ? null : user.sessionKey;
    }

    /**
     * A non-null user starts the model for them.
     */
    public void setUser(User user) {
        this.user = user;
        LogBuffer.setUser(user);
        // Also called with null. Only a non-null user goes on to onStart.
        M1xWebServiceConsumer.register(this, user);
        if (user != null) {
            onStart();
        }
    }

    /**
     * Sends what was queued before, and drops data that has aged out.
     */
    public void onStart() {
        LogBuffer.retryPending();
        purgeAgedData();
    }

    /**
     * Drops the outcomes older than an hour that no caller collected (a caller that failed between
     * sending and reading).
     */
    public void purgeAgedData() {
        // 3600000 ms is one hour: an outcome received 61 minutes ago is dropped, and one received
        // 59 minutes ago is kept.
        final long oldest = System.currentTimeMillis() - 3600000L;
        final Iterator<LogBuffer.Outcome> outcomes = LogBuffer.responses.values().iterator();
        while (outcomes.hasNext()) {
            if (outcomes.next().received < oldest) {
                outcomes.remove();
            }
        }
    }

    /**
     * Forgets the user at sign-out.
     */
    public void clean() {
        // Matches setUser(null) without starting anything. The cache and any remaining outcomes
        // are not touched here.
        user = null;
        LogBuffer.setUser(null);
        M1xWebServiceConsumer.register(this, null);
    }

    /**
     * Queues an event of the session (Login, Logout) with the app's log.
     */
    public void recordEvent(String event, String log) {
        final JSONObject json = new JSONObject();
        try {
            json.put("event", event);
            json.put("log", log);
        } catch (JSONException e) {
            // A build failure drops the event entirely: it is logged and nothing is queued.
            AppHelpers.logRequestBuildFailure("M1xSession", "RecordEvent", e);
            return;
        }
        final ApiRequest request = new ApiRequest(newRequestId(), "M1xSession", "RecordEvent");
        request.content = new RequestBody(json.toString());
        // Both queued session requests here set these flags; the fetches below, which wait for an
        // answer, set neither.
        request.persistent = true;
        request.silent = true;
        request.execute();
    }

    /**
     * The key the server knows this user's notification subscriptions by.
     */
    public String buildSubscriptionKey(String userId, Collection<?> subscriptionIds) {
        // Example: user u7 with ids [3, 5] gives u7:3,5, and an empty collection gives u7:.
        return userId + ":" + TextUtils.join(",", subscriptionIds);
    }

    /**
     * Queues a change of the push registration: from company kco to newKco (-1 for none).
     */
    public void updateRegistration(String domain, int kco, int newKco, String subscriptionKey, String pushToken) {
        final JSONObject json = new JSONObject();
        try {
            json.put("domain", domain);
            json.put("kco", kco);
            json.put("newKco", newKco);
            json.put("subscriptionKey", subscriptionKey);
            json.put("pushToken", pushToken);
        } catch (JSONException e) {
            AppHelpers.logRequestBuildFailure("M1xSession", "UpdateRegistration", e);
            return;
        }
        final ApiRequest request = new ApiRequest(newRequestId(), "M1xSession", "UpdateRegistration");
        request.content = new RequestBody(json.toString());
        request.persistent = true;
        request.silent = true;
        request.execute();
    }

    /**
     * Asks the server what changed for the user, since the last time when incremental. Cancelled
     * when nobody is signed in or nothing changed.
     */
    public SyncResponse fetchUpdates(boolean incremental) {
        final User user = this.user;
        if (user == null) {
            // With no user nothing is sent, and the response is marked cancelled with null data
            // and errors.
            return new SyncResponse(null, null, true);
        }
        final List<ActionData> errors = new ArrayList<>();
        final String requestId = newRequestId();
        // A full fetch uses an empty stamp, which the next step leaves out, so the body is an
        // empty object.
        final String updatesSince = incremental ? cache.getLastUpdate(user.domain, user.kco, UPDATES_KEY) : "";
        final JSONObject json = new JSONObject();
        try {
            if (!updatesSince.isEmpty()) {
                json.put("updatesSince", updatesSince);
            }
        } catch (JSONException e) {
            // A build failure is logged, but the request still goes out with whatever the body
            // holds.
            AppHelpers.logRequestBuildFailure("M1xSession", "Updates", e);
        }
        final ApiRequest request = new ApiRequest(requestId, "M1xSession", "Updates");
        request.content = new RequestBody(json.toString());
        // Runs synchronously. Success is judged by LogBuffer's record for requestId, not by this
        // response object.
        final HttpResponse response = request.execute();
        JSONArray updates = null;
        if (LogBuffer.isSuccessful(requestId)) {
            try {
                updates = new JSONObject(response.body).getJSONArray("updates");
                // The stamp moves forward only after the body has parsed, and it takes LogBuffer's
                // timestamp for this request. A failed parse therefore asks for the same range
                // again next time.
                cache.setLastUpdate(user.domain, user.kco, UPDATES_KEY, LogBuffer.getTimestamp(requestId));
            } catch (JSONException e) {
                AppHelpers.logResponseParseFailure("M1xSession", requestId, "Updates", e);
                errors.add(new ActionData(e.toString()));
            }
        } else {
            final NetworkError error = LogBuffer.getError(requestId);
            AppHelpers.logRequestFailure("M1xSession", "Updates", requestId, error);
            AppHelpers.addNetworkError(errors, error);
        }
        // The outcome is removed on every path, so it never waits for purgeAgedData.
        LogBuffer.responses.remove(requestId);
        // Cancelled means there is nothing to apply: a failure, or an updates array such as []
        // with length 0.
        return new SyncResponse(updates, errors, updates == null || updates.length() == 0);
    }

    /**
     * Fetches the user's configuration (the codes of application.getConfigKeys(application)) and
     * the domain's terminology into the cache; application.loadConfiguration() and
     * loadStringOverrides() then read them. Cancelled when nobody is signed in.
     */
    public SyncResponse fetchConfiguration(boolean application) {
        final User user = this.user;
        if (user == null) {
            return new SyncResponse(null, null, true);
        }
        final List<ActionData> errors = new ArrayList<>();
        Map<String, ConfigEntry> configuration = null;

        String requestId = newRequestId();
        JSONObject json = new JSONObject();
        try {
            // The parameter application shadows the field, hence this.application. The flag only
            // chooses the key set that getConfigKeys returns.
            json.put("codes", new JSONArray(this.application.getConfigKeys(application)));
            json.put("kco", user.kco);
        } catch (JSONException e) {
            AppHelpers.logRequestBuildFailure("M1xSession", "Configuration", e);
        }
        ApiRequest request = new ApiRequest(requestId, "M1xSession", "Configuration");
        request.content = new RequestBody(json.toString());
        HttpResponse response = request.execute();
        if (LogBuffer.isSuccessful(requestId)) {
            try {
                final JSONArray entries = new JSONObject(response.body).getJSONArray("entries");
                // Sized to the entry count up front.
                final Map<String, ConfigEntry> loaded = new ArrayMap<>(entries.length());
                for (int i = 0; i < entries.length(); i++) {
                    final JSONObject entry = entries.getJSONObject(i);
                    final Map<String, String> companyValues = new ArrayMap<>();
                    // companyValues is optional; an entry without it gets an empty map.
                    final JSONObject values = entry.optJSONObject("companyValues");
                    if (values != null) {
                        final Iterator<String> companies = values.keys();
                        while (companies.hasNext()) {
                            final String company = companies.next();
                            companyValues.put(company, values.getString(company));
                        }
                    }
                    // A missing code throws and abandons the whole batch, since nothing is saved
                    // before the loop ends. A missing value becomes "" through optString.
                    loaded.put(entry.getString("code"), new ConfigEntry(entry.optString("value"), companyValues));
                }
                // Saved by user id, domain and company, while the string overrides below are keyed
                // by domain only.
                cache.saveConfiguration(user.id, user.domain, user.kco, loaded);
                configuration = loaded;
            } catch (JSONException e) {
                AppHelpers.logResponseParseFailure("M1xSession", requestId, "Configuration", e);
                errors.add(new ActionData(e.toString()));
            }
        } else {
            final NetworkError error = LogBuffer.getError(requestId);
            AppHelpers.logRequestFailure("M1xSession", "Configuration", requestId, error);
            AppHelpers.addNetworkError(errors, error);
        }
        LogBuffer.responses.remove(requestId);

        // The second request runs whatever the first one returned, and its errors join the same
        // list.
        requestId = newRequestId();
        request = new ApiRequest(requestId, "M1xSession", "StringOverrides");
        // Sends an empty JSON object as the body.
        request.content = new RequestBody(new JSONObject().toString());
        response = request.execute();
        if (LogBuffer.isSuccessful(requestId)) {
            try {
                final JSONObject overrides = new JSONObject(response.body).getJSONObject("overrides");
                final Map<String, String> terms = new ArrayMap<>(overrides.length());
                final Iterator<String> keys = overrides.keys();
                while (keys.hasNext()) {
                    final String key = keys.next();
                    terms.put(key, overrides.getString(key));
                }
                cache.saveStringOverrides(user.domain, terms);
            } catch (JSONException e) {
                AppHelpers.logResponseParseFailure("M1xSession", requestId, "StringOverrides", e);
                errors.add(new ActionData(e.toString()));
            }
        } else {
            final NetworkError error = LogBuffer.getError(requestId);
            AppHelpers.logRequestFailure("M1xSession", "StringOverrides", requestId, error);
            AppHelpers.addNetworkError(errors, error);
        }
        LogBuffer.responses.remove(requestId);
        // Never cancelled once a user exists. configuration stays null unless the first request
        // parsed, even when the overrides were saved.
        return new SyncResponse(configuration, errors, false);
    }

    /**
     * The outcome of a queued request: response is null and error set when it failed.
     */
    public abstract void onRequestCompleted(ApiRequest request, HttpResponse response, NetworkError error);
}
