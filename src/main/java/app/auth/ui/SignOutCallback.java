/*
 * Receives the sign-out outcome for a LoginActivity. Either way the user is shown the token
 * sign-in failure, and only a successful sign-out also clears the owner's publicClient.
 */
package app.auth.ui;

import com.microsoft.identity.client.ISingleAccountPublicClientApplication;
import com.microsoft.identity.client.exception.MsalException;

/**
 * After a failed token sign-in, signs the token client out and tells the user that the sign-in failed.
 */
public class SignOutCallback implements ISingleAccountPublicClientApplication.SignOutCallback {
    public final LoginActivity owner;

    public SignOutCallback(LoginActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onSignOut() {
        owner.publicClient = null;
        owner.showTokenSignInFailed();
    }

    @Override
    public void onError(MsalException exception) {
        // On error the exception is only logged as a warning, and publicClient keeps its value.
        app.log.AppLogger.warn("LoginActivity", exception.toString());
        owner.showTokenSignInFailed();
    }
}
