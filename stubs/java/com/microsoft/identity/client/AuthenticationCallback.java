package com.microsoft.identity.client;

import com.microsoft.identity.client.exception.MsalException;

/**
 * Stand-in for the sign-in library's token callback (the library is not served here).
 */
public interface AuthenticationCallback
{
    void onSuccess(IAuthenticationResult result);

    void onError(MsalException exception);

    void onCancel();
}
