/*
 * Non-instantiable holder, through its private constructor, for the types of stored preference
 * values such as the three-state BiometricEnabled.
 */
package com.belroren.mcommons.controller.datahandling;

/**
 * Values kept in the app's preferences.
 */
public final class Preferences
{
    private Preferences()
    {
    }

    /** Whether the user chose fingerprint sign-in; NOT_SET until asked. */
    public enum BiometricEnabled
    {
        TOUCH_ID_NOT_SET, TOUCH_ID_ENABLED, TOUCH_ID_DISABLED
    }
}
