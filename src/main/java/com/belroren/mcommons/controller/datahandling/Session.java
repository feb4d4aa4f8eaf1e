/*
 * Plain serializable record of one back-end session: an id, its start time, the user, two status
 * flags read through getters, and a PropertyChangeSupport whose events name this session as their
 * source.
 */
package com.belroren.mcommons.controller.datahandling;

import com.belroren.mcommons.model.User;

import java.beans.PropertyChangeSupport;
import java.io.Serializable;

/**
 * A signed-in user's session with the back end; saved to the private file "sessionData" while it lasts.
 */
public class Session implements Serializable
{
    public static final long serialVersionUID = 1L;

    public String id;
    public long startTime;
    public boolean invalid;
    public boolean expired;
    public User user;
    public Class<?> currentActivityClass;
    public final PropertyChangeSupport pCSupport = new PropertyChangeSupport(this);

    /**
     * Sets only id, start time and user; invalid and expired start false, and currentActivityClass
     * starts null.
     */
    public Session(String id, long startTime, User user)
    {
        this.id = id;
        this.startTime = startTime;
        this.user = user;
    }

    public boolean isInvalid()
    {
        return invalid;
    }

    public boolean isExpired()
    {
        return expired;
    }
}
