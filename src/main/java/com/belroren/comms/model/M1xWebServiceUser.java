/*
 * Holds a user's identity and session as mutable public fields, and can be serialized with a fixed
 * serialVersionUID. Logged in means a non-null, non-empty session key. expired and valid are
 * separate flags, and valid starts as true.
 */
package com.belroren.comms.model;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * A user of the company's web service: who signed in, to which domain and company, and the session key the
 * service gave.
 */
public class M1xWebServiceUser implements Serializable
{
    public static final long serialVersionUID = 1L;

    public String id;
    public String domain;
    public int kco;
    public String password;
    public String sessionKey;
    public boolean expired;
    public boolean valid = true;

    public boolean isLoggedIn()
    {
        return !TextUtils.isEmpty(sessionKey);
    }

    public boolean isExpired()
    {
        return expired;
    }
}
