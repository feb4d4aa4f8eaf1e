/*
 * Back-end user extended with a display name, personnel data, the companies the user can switch to
 * and the password rules; personnelData and companies start as empty objects, so they are not null
 * after construction.
 */
package com.belroren.mcommons.model;

import com.belroren.comms.model.M1xWebServiceUser;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The signed-in user as the back end describes them.
 */
public class User extends M1xWebServiceUser
{
    public static final long serialVersionUID = 1L;

    public String name;
    public PersonnelData personnelData = new PersonnelData();
    /** The companies the user can change to. */
    public ArrayList<Company> companies = new ArrayList<Company>();
    /** The rules a new password must meet, as the back end states them; null when the user can't change it. */
    public String userPasswordRules;

    /**
     * Holds the personnel number prPersno.
     */
    public static class PersonnelData implements Serializable
    {
        public static final long serialVersionUID = 1L;

        public String prPersno;
    }
}
