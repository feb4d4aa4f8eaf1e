package com.microsoft.identity.client;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.microsoft.identity.client.exception.MsalException;

import java.io.File;

/**
 * Stand-in for the token sign-in service's client library, which is not served here. It creates a client
 * from the configuration file the app hands it, but no sign-in service stands behind it: every token
 * request is refused, so the app falls back to its password sign-in. Answers arrive on the main thread,
 * as the library's do.
 */
public final class PublicClientApplication
{
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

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
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    callback.onError(new MsalException("service_unavailable", "The token sign-in service is not available"));
                }
            });
        }

        @Override
        public void signOut(final SignOutCallback callback)
        {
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
