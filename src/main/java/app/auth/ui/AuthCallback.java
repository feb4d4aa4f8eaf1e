/*
 * Receives the outcome of an interactive MSAL sign-in for a LoginActivity. On success it passes
 * the access token, the domain and the host's fingerprint and PIN flags to handleLoginResult. On
 * error it signs the single-account client out, and cancellation is only traced.
 */
package app.auth.ui;

import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.ISingleAccountPublicClientApplication;
import com.microsoft.identity.client.exception.MsalException;
import com.belroren.mcommons.activity.AuthenticationActivity;

import app.log.AppLogger;
import app.util.AppHelpers;

public class AuthCallback implements AuthenticationCallback {
    public final LoginActivity owner;

    public AuthCallback(LoginActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onCancel() {
        AppLogger.trace();
    }

    @Override
    public void onError(MsalException exception) {
        // The client is null until SingleAccountListener stores it, so an early error skips
        // sign-out.
        final ISingleAccountPublicClientApplication publicClient = owner.publicClient;
        if (publicClient != null) {
            publicClient.signOut(new SignOutCallback(owner));
        }
    }

    @Override
    public void onSuccess(IAuthenticationResult result) {
        final LoginActivity owner = this.owner;
        final String accessToken = result.getAccessToken();
        // The owner's host must implement AuthenticationHost, or these casts throw.
        final boolean fingerprintEnabled = ((AuthenticationHost) owner.host).isFingerprintEnabled();
        final boolean pinEnabled = ((AuthenticationHost) owner.host).isPinEnabled();
        // The first code depends on whether the host is an AuthenticationActivity.
        owner.handleLoginResult(true, owner.host instanceof AuthenticationActivity ? -2130706422 : -2130706424,
                AppHelpers.getDomain(owner.getContext()),
                fingerprintEnabled,
                pinEnabled,
                accessToken);
    }
}
