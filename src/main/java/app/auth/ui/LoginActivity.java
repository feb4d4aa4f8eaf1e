/*
 * Reads the form on a click and hands one of two operations to showLoading: a direct sign-in, or,
 * with an empty password, a fetch of the domain's token configuration. executeOperation runs each
 * operation by its code, and both go through call, which sends a JSON request and reads the answer
 * by request id. handleEvent gets the outcome: a configuration file builds a token client, whose
 * token comes back in handleLoginResult and starts a second sign-in; a User goes to onSignedIn.
 * The fields hold the views, the token client and the scopes shared across these steps.
 */
package app.auth.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.belroren.mcommons.activity.AuthenticationActivity;
import com.belroren.mcommons.model.Company;
import com.belroren.mcommons.model.User;
import com.belroren.mgrn.controller.datahandling.MgrnSession;
import com.coinsglobal.poreceipts.R;
import com.microsoft.identity.client.ISingleAccountPublicClientApplication;
import com.microsoft.identity.client.PublicClientApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.comms.UserRegistry;
import app.log.AppLogger;
import app.network.ApiRequest;
import app.network.LogBuffer;
import app.network.model.http.HttpResponse;
import app.network.model.http.RequestBody;
import app.util.ActionData;
import app.util.AppHelpers;
import app.util.ApplicationModel;
import app.util.ConfigResult;

/**
 * The sign-in form: domain, server, user, password and company. It signs in with the password, or, when
 * the password is left empty, through the company's token sign-in service. Hosted by the sign-in screen
 * (NoLockActivity), where a success starts the session, and by the lock screen (AuthenticationActivity),
 * where it unlocks the app.
 */
public class LoginActivity extends BaseFragment<BaseActivity<?, ?>> implements View.OnClickListener {
    /**
     * Operation codes: the arguments given to showLoading after its first flag follow the order
     * executeOperation reads from args, and handleEvent receives the code as its key.
     */
    public static final int OP_LOGIN = 1;
    public static final int OP_AUTH_CONFIG = 2;

    public ISingleAccountPublicClientApplication publicClient;
    public EditText domainView;
    public EditText hostView;
    public EditText userView;
    public EditText passwordView;
    public EditText companyView;
    /**
     * Empty until fetchAuthConfig fills it from the answer's scopes, and read when a token is
     * requested.
     */
    public String[] tokenScopes = new String[0];

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mcm_login, container, false);
        domainView = view.findViewById(R.id.mcm_login_domain);
        hostView = view.findViewById(R.id.mcm_login_host);
        userView = view.findViewById(R.id.mcm_login_user);
        passwordView = view.findViewById(R.id.mcm_login_password);
        companyView = view.findViewById(R.id.mcm_login_company);
        Button signIn = view.findViewById(R.id.mcm_login_sign_in);
        signIn.setOnClickListener(this);
        // On a recreation the fields are left alone, so stored defaults don't overwrite what the
        // user typed.
        if (savedInstanceState == null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.getApplicationContext());
            domainView.setText(AppHelpers.getDomain(host));
            hostView.setText(prefs.getString("masterHost", ""));
            User user = (User) host.getIntent().getSerializableExtra("USER_ARG");
            // A user passed with the intent wins over the session user; with neither, the user and
            // company fields stay blank.
            if (user == null) user = app.getSessionUser();
            if (user != null) {
                userView.setText(user.id);
                companyView.setText(Integer.toString(user.kco));
            }
        }
        // Connection details set by the device's managed configuration can't be changed here.
        boolean locked = AppHelpers.isConnectionDetailsLocked(host);
        domainView.setEnabled(!locked);
        hostView.setEnabled(!locked);
        return view;
    }

    @Override
    public void onClick(View v) {
        String domain = domainView.getText().toString().trim();
        String userId = userView.getText().toString().trim();
        // The password isn't checked here, because an empty one selects token sign-in below.
        if (domain.isEmpty() || userId.isEmpty()) {
            showDialog(-7, -1, getString(R.string.mcm_login_missing_fields), Boolean.TRUE);
            return;
        }
        // The typed connection details are saved only when editable, so managed values are never
        // replaced in the preferences.
        if (!AppHelpers.isConnectionDetailsLocked(host)) {
            PreferenceManager.getDefaultSharedPreferences(host.getApplicationContext()).edit()
                    .putString("domain", domain)
                    .putString("masterHost", hostView.getText().toString().trim())
                    .apply();
        }
        if (passwordView.getText().length() == 0) {
            // Token path: the configuration is fetched first; the token sign-in follows once a
            // token is obtained.
            showLoading(true, OP_AUTH_CONFIG, domain);
        } else {
            // Password path: the last argument is the token, null here, so login sends no token
            // field.
            showLoading(true, OP_LOGIN, domain, userId, passwordView.getText().toString(), null);
        }
    }

    /** The token client is ready: asks it for a token. */
    public static void onAuthClientReady(LoginActivity owner) {
        // Uses the scopes stored by the earlier configuration fetch; if that answer had no scopes
        // array, an empty array is passed.
        owner.publicClient.acquireToken(owner.getActivity(), owner.tokenScopes, new AuthCallback(owner));
    }

    /** The token sign-in's answer; on success signs in to the back end with the token. */
    public void handleLoginResult(boolean success, int resultCode, String domain, boolean fingerprintEnabled,
                                  boolean pinEnabled, String accessToken) {
        AppLogger.info("LoginActivity", "Token sign-in " + (success ? "succeeded" : "failed") + " (" + resultCode + ")", null);
        if (success) {
            // The user id is read from the field again now, the password sent is empty and the
            // token goes with it.
            showLoading(true, OP_LOGIN, domain, userView.getText().toString().trim(), "", accessToken);
        } else {
            showTokenSignInFailed();
        }
    }

    public void showTokenSignInFailed() {
        showDialog(-7, -1, getString(R.string.mcm_token_sign_in_failed), Boolean.TRUE);
    }

    @Override
    public ConfigResult executeOperation(Object... args) {
        // args[0] must be an Integer; unknown codes go to the base class.
        switch ((Integer) args[0]) {
            case OP_LOGIN:
                return login((String) args[1], (String) args[2], (String) args[3], (String) args[4]);
            case OP_AUTH_CONFIG:
                return fetchAuthConfig((String) args[1]);
            default:
                return super.executeOperation(args);
        }
    }

    /** Signs in to the back end; the result's data is the signed-in User. */
    public ConfigResult login(String domain, String userId, String password, String token) {
        List<ActionData> errors = new ArrayList<>();
        try {
            JSONObject data = new JSONObject();
            data.put("domain", domain);
            data.put("userId", userId);
            data.put("password", password);
            data.put("deviceId", app.getInstallationId());
            String company = companyView.getText().toString().trim();
            // The company is optional, but non-numeric text such as "12a" throws
            // NumberFormatException, which the catch below turns into an error entry.
            if (!company.isEmpty()) data.put("kco", Integer.parseInt(company));
            if (token != null) data.put("token", token);
            JSONObject answer = call("Login", data, errors);
            // call has already added the network error to errors when it returns null.
            if (answer == null) return new ConfigResult(null, errors);
            // "user", "id", "kco" and "sessionKey" are required, and a missing one throws
            // JSONException; the domain falls back to the typed one and the name to null.
            JSONObject json = answer.getJSONObject("user");
            User user = new User();
            user.id = json.getString("id");
            user.domain = json.optString("domain", domain);
            user.kco = json.getInt("kco");
            user.name = json.optString("name", null);
            user.sessionKey = json.getString("sessionKey");
            // Holds the typed password, which is empty after a token sign-in.
            user.password = password;
            // The isNull check makes a JSON null into a Java null instead of the text optString
            // would give.
            user.userPasswordRules = json.isNull("userPasswordRules") ? null : json.optString("userPasswordRules", null);
            JSONObject personnel = json.optJSONObject("personnelData");
            if (personnel != null) {
                user.personnelData.prPersno = personnel.optString("prPersno", null);
            }
            JSONArray companies = json.optJSONArray("companies");
            // The null test in the condition lets a missing companies array yield an empty list;
            // each entry needs a kco.
            for (int i = 0; companies != null && i < companies.length(); i++) {
                JSONObject entry = companies.getJSONObject(i);
                user.companies.add(new Company(entry.getInt("kco"), entry.optString("name")));
            }
            return new ConfigResult(user, errors);
        } catch (JSONException | NumberFormatException e) {
            AppLogger.error("LoginActivity", "Fail to read the sign-in answer", e);
            errors.add(new ActionData(e.toString()));
            return new ConfigResult(null, errors);
        }
    }

    /** Fetches the token sign-in configuration of the domain and writes it to a file for the token client. */
    public ConfigResult fetchAuthConfig(String domain) {
        List<ActionData> errors = new ArrayList<>();
        try {
            JSONObject data = new JSONObject();
            data.put("domain", domain);
            JSONObject answer = call("AuthConfig", data, errors);
            // A failed call, or a missing or false "enabled", returns null data, which handleEvent
            // reports as a failed fetch.
            if (answer == null || !answer.optBoolean("enabled")) return new ConfigResult(null, errors);
            JSONArray scopes = answer.optJSONArray("scopes");
            tokenScopes = new String[scopes == null ? 0 : scopes.length()];
            for (int i = 0; i < tokenScopes.length; i++) tokenScopes[i] = scopes.getString(i);
            // The file sits in the cache directory and is rewritten on each fetch with the UTF-8
            // text of the "config" object.
            File file = new File(host.getCacheDir(), "auth_config.json");
            FileOutputStream out = new FileOutputStream(file);
            out.write(answer.getJSONObject("config").toString().getBytes("UTF-8"));
            out.close();
            return new ConfigResult(file, errors);
        } catch (JSONException | IOException e) {
            AppLogger.error("LoginActivity", "Fail to read the sign-in configuration", e);
            return new ConfigResult(null, errors);
        }
    }

    /**
     * Each call gets its own request id, so its success and error can be looked up in LogBuffer
     * after the request runs.
     */
    private JSONObject call(String action, JSONObject data, List<ActionData> errors) throws JSONException {
        ApplicationModel<?> model = app.communicationHelper;
        String requestId = model.newRequestId();
        ApiRequest request = new ApiRequest(requestId, "M1xSession", action);
        request.stayLoggedIn = true;
        request.content = new RequestBody(data.toString());
        HttpResponse response = request.execute();
        try {
            // A body that isn't JSON throws JSONException to the caller; the finally block still
            // runs.
            if (LogBuffer.isSuccessful(requestId)) return new JSONObject(response.body);
            AppHelpers.addNetworkError(errors, LogBuffer.getError(requestId));
            return null;
        } finally {
            // Removes the buffered response on every exit, success, failure or exception, so
            // entries don't pile up per request.
            LogBuffer.responses.remove(requestId);
        }
    }

    @Override
    public boolean handleEvent(int type, int key, Object data) {
        // Only events of type -2 are handled; all others return false.
        if (type != -2) return false;
        if (key == OP_AUTH_CONFIG) {
            // Any non-File data, null included, means the configuration fetch failed or token
            // sign-in is off.
            if (data instanceof File) {
                PublicClientApplication.createSingleAccountPublicClientApplication(host, (File) data, new SingleAccountListener(this));
            } else {
                showDialog(-7, -1, getString(R.string.e_fetch_authentication_config_failed), Boolean.TRUE);
            }
            return true;
        }
        // A failed sign-in carries no User and falls through to false.
        if (key == OP_LOGIN && data instanceof User) {
            onSignedIn((User) data);
            return true;
        }
        return false;
    }

    /** Starts the session of the signed-in user, or unlocks the app on the lock screen. */
    @SuppressWarnings("unchecked")
    public void onSignedIn(User user) {
        if (host instanceof AuthenticationActivity) {
            // Only the session's own user unlocks it; the new sign-in renews the session.
            User current = app.getSessionUser();
            // The id and domain are compared ignoring case, and the company exactly: "ABC" in
            // domain "d" with kco 1 matches "abc" in "D" with kco 1, but not "abc" with kco 2.
            if (!current.id.equalsIgnoreCase(user.id) || !current.domain.equalsIgnoreCase(user.domain) || current.kco != user.kco) {
                showDialog(-7, -1, getString(R.string.mcm_lock_other_user, current.id), Boolean.TRUE);
                return;
            }
            // The renewed user is registered, set on the communication helper and stored in the
            // session before the lock screen is told.
            UserRegistry.register(user);
            app.communicationHelper.setUser(user);
            app.updateSession(user);
            ((AuthenticationActivity) host).onAuthenticated();
            return;
        }
        // A new session is built from the answer's session key and the current time.
        MgrnSession session = new MgrnSession(user.sessionKey, System.currentTimeMillis(), user);
        // The shared instance is set under the MgrnSession class lock, so code locking on that
        // class sees it whole.
        synchronized (MgrnSession.class) {
            MgrnSession.instance = session;
        }
        app.session = session;
        app.currentUser = null;
        app.hasPreviousSession = true;
        UserRegistry.register(user);
        app.communicationHelper.setUser(user);
        // The listener is attached before updateSession and onSessionStarted run, and the host is
        // told last.
        session.pCSupport.addPropertyChangeListener(app.new SessionChangeListener());
        app.updateSession(user);
        app.onSessionStarted();
        ((NoLockActivity<?, ?>) host).onLoginSucceeded();
    }
}
