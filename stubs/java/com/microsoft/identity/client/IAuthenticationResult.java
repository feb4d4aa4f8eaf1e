/*
 * The library's result also gives account, scopes and expiry.
 */
package com.microsoft.identity.client;

/**
 * Stand-in for the sign-in library's token result (the library is not served here).
 */
public interface IAuthenticationResult
{
    String getAccessToken();
}
