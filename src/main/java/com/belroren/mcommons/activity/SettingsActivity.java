/*
 * Builds its one-item preference screen in code instead of from XML. The item is a checkbox whose
 * state is read from and written through AppHelpers rather than kept by the preference itself. The
 * Up arrow in the action bar closes the screen.
 */
package com.belroren.mcommons.activity;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import app.auth.ui.BaseApplication;
import app.ui.support.DelegatePreferenceActivity;
import app.util.AppHelpers;

import com.belroren.mcommons.controller.datahandling.Preferences;
import com.coinsglobal.poreceipts.R;

/**
 * The user's settings: whether the fingerprint unlocks the app (stored through AppHelpers.saveBiometricEnabled / getBiometricEnabled).
 */
public class SettingsActivity extends DelegatePreferenceActivity implements Preference.OnPreferenceChangeListener {

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.settings);
        ActionBar actionBar = getDelegate().getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The screen is rebuilt in every onCreate, so the checkbox shows the stored setting each
        // time the activity is created.
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
        CheckBoxPreference fingerprint = new CheckBoxPreference(this);
        fingerprint.setKey("biometricEnabled");
        // The value is kept by AppHelpers, not by the preference itself.
        fingerprint.setPersistent(false);
        fingerprint.setTitle(R.string.settings_fingerprint);
        fingerprint.setSummary(R.string.settings_fingerprint_summary);
        // Only TOUCH_ID_ENABLED shows as checked; any other stored value, TOUCH_ID_DISABLED
        // included, shows unchecked.
        fingerprint.setChecked(AppHelpers.getBiometricEnabled((BaseApplication<?>) getApplication()) == Preferences.BiometricEnabled.TOUCH_ID_ENABLED);
        fingerprint.setOnPreferenceChangeListener(this);
        screen.addPreference(fingerprint);
        setPreferenceScreen(screen);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Anything other than Boolean.TRUE, null included, saves TOUCH_ID_DISABLED. Returning true
        // lets the checkbox take its new state.
        AppHelpers.saveBiometricEnabled(this, Boolean.TRUE.equals(newValue)
                ? Preferences.BiometricEnabled.TOUCH_ID_ENABLED
                : Preferences.BiometricEnabled.TOUCH_ID_DISABLED);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow finishes this activity instead of opening a parent screen, so the user
        // returns to the screen that opened settings.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
