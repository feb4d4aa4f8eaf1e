/*
 * The library also offers sign-in and current-account calls.
 */
package com.microsoft.identity.client;

import android.app.Activity;

import com.microsoft.identity.client.exception.MsalException;

/**
 * Stand-in for the sign-in library's single-account client (the library is not served here).
 */
public interface ISingleAccountPublicClientApplication extends IPublicClientApplication
{
    void acquireToken(Activity activity, String[] scopes, AuthenticationCallback callback);

    void signOut(SignOutCallback callback);

    interface SignOutCallback
    {
        void onSignOut();

        void onError(MsalException exception);
    }
}
