/*
 * Signs out the single account once the client application has been created. onCreated calls
 * signOut; a sign-out failure is logged as a warning with its stack trace, and success only
 * records a trace. A failure to create the application is ignored, and the constructor's argument
 * is not kept.
 */
package app.auth.ui;

import com.microsoft.identity.client.IPublicClientApplication;
import com.microsoft.identity.client.ISingleAccountPublicClientApplication;
import com.microsoft.identity.client.exception.MsalException;

import app.log.AppLogger;

public class SignOutListener implements IPublicClientApplication.ISingleAccountApplicationCreatedListener {

    public SignOutListener(BaseApplication baseApplication)
    {
    }

    @Override
    public void onCreated(ISingleAccountPublicClientApplication application) {
        application.signOut(new ISingleAccountPublicClientApplication.SignOutCallback() {
            @SuppressWarnings("CallToPrintStackTrace")
            @Override
            public void onError(MsalException exception) {
                AppLogger.warn("BaseApplication", exception.toString());
                exception.printStackTrace();

            }

            @Override
            public void onSignOut() {
                AppLogger.trace();

            }
        });
    }

    @Override
    public void onError(MsalException exception) {
    }
}
