/*
 * The library's version also declares token and account calls.
 */
package com.microsoft.identity.client;

import com.microsoft.identity.client.exception.MsalException;

/**
 * Stand-in for the sign-in library's client (the library is not served here).
 */
public interface IPublicClientApplication
{
    interface ISingleAccountApplicationCreatedListener
    {
        void onCreated(ISingleAccountPublicClientApplication application);

        void onError(MsalException exception);
    }
}
