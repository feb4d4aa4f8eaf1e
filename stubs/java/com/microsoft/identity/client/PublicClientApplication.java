package com.microsoft.identity.client;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.microsoft.identity.client.exception.MsalException;

import java.io.File;

/**
 * Stand-in for the token sign-in service's client library, which is not served here. It has no user interface of
 * its own: a client is created from the configuration file the app hands it, and a token request signs in the one
 * account set here as the service would and answers with that account's token ({@link #accessToken},
 * "demo-token-jsmith", the token the back-end replacement holds for JSMITH in stubs/server/data.json). Without a
 * configuration file, or with no account set, the request is refused. Answers arrive on the main thread, as the
 * library's do.
 */
public final class PublicClientApplication
{
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The token of the account a token request signs in (JSMITH); null: no account.
     */
    public static String accessToken = "demo-token-jsmith";

    private PublicClientApplication()
    {
    }

    public static void createSingleAccountPublicClientApplication(Context context, final File configFile,
            final IPublicClientApplication.ISingleAccountApplicationCreatedListener listener)
    {
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // The file only has to exist; the library also parses and validates it.
                if (configFile == null || !configFile.isFile()) {
                    listener.onError(new MsalException("invalid_configuration", "No sign-in configuration"));
                } else {
                    listener.onCreated(new Client());
                }
            }
        });
    }

    static final class Client implements ISingleAccountPublicClientApplication
    {
        @Override
        public void acquireToken(Activity activity, String[] scopes, final AuthenticationCallback callback)
        {
            // The scopes and the activity are ignored here, unlike the library, which requests a
            // token for those scopes.
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    final String token = accessToken;
                    if (token == null) {
                        callback.onError(new MsalException("no_account", "No account to sign in"));
                    } else {
                        callback.onSuccess(new IAuthenticationResult()
                        {
                            @Override
                            public String getAccessToken()
                            {
                                return token;
                            }
                        });
                    }
                }
            });
        }

        @Override
        public void signOut(final SignOutCallback callback)
        {
            // Always signs out; the library may instead report onError.
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    callback.onSignOut();
                }
            });
        }
    }
}
