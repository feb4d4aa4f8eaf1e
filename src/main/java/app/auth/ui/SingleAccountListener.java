/*
 * Receives the result of creating the MSAL single-account client for a LoginActivity. On success
 * it stores the client and calls onAuthClientReady, and on failure it shows a configuration-fetch
 * error dialog.
 */
package app.auth.ui;

import com.microsoft.identity.client.IPublicClientApplication;
import com.microsoft.identity.client.ISingleAccountPublicClientApplication;
import com.microsoft.identity.client.exception.MsalException;

import com.coinsglobal.poreceipts.R;

public class SingleAccountListener implements IPublicClientApplication.ISingleAccountApplicationCreatedListener {
    public final LoginActivity owner;

    public SingleAccountListener(LoginActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onCreated(ISingleAccountPublicClientApplication client) {
        final LoginActivity owner = this.owner;
        // Stored before the ready callback, so the callback and later AuthCallback errors can
        // reach the client.
        owner.publicClient = client;
        LoginActivity.onAuthClientReady(owner);
    }

    @Override
    public void onError(MsalException exception) {
        final LoginActivity owner = this.owner;
        owner.showDialog(-7, -1, owner.getString(R.string.e_fetch_authentication_config_failed), Boolean.TRUE);
    }
}
