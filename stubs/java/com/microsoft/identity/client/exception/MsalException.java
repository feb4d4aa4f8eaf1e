package com.microsoft.identity.client.exception;

/**
 * Stand-in for the sign-in library's error (the library is not served here): an error code and its message.
 */
public class MsalException extends Exception
{
    private final String errorCode;

    /**
     * Only this constructor exists in this stub, so no cause is ever set; MSAL's class also has
     * constructors that take a cause.
     */
    public MsalException(String errorCode, String message)
    {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode()
    {
        return errorCode;
    }
}
