/*
 * Places the sign-in fragment in its layout's container and answers the AuthenticationHost
 * queries. Fingerprint follows the stored biometric preference and PIN is always off. The
 * operation and submit hooks both go to unsupportedOperation, and refresh does nothing.
 */
package app.auth.ui;

import android.os.Bundle;

import com.coinsglobal.poreceipts.R;

import app.util.AppHelpers;
import app.util.ApplicationModel;
import app.util.ConfigResult;

/**
 * The sign-in screen: an activity the app lock never covers. It hosts the sign-in form (LoginActivity);
 * subclasses say where a successful sign-in goes.
 */
public abstract class NoLockActivity<T extends ApplicationModel<?>, U extends BaseApplication<?>> extends BaseActivity<T, U>
        implements AuthenticationHost {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.mcm_login_activity);
        // The fragment is added only on a fresh start. After recreation the fragment manager
        // restores the fragment tagged "login" itself, and adding it again would put a second
        // sign-in form in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.mcm_login_container, new LoginActivity(), "login").commit();
        }
    }

    /** The session has started. */
    public abstract void onLoginSucceeded();

    /** The results of a task this screen ran. */
    public abstract void onTaskResult(Object... results);

    @Override
    public boolean isFingerprintEnabled() {
        // True only when the saved biometric choice is exactly TOUCH_ID_ENABLED; every other value
        // leaves fingerprint sign-in off.
        return AppHelpers.getBiometricEnabled(app) == com.belroren.mcommons.controller.datahandling.Preferences.BiometricEnabled.TOUCH_ID_ENABLED;
    }

    @Override
    public boolean isPinEnabled() {
        return false;
    }

    @Override
    public ConfigResult executeOperation(Object... args) {
        return unsupportedOperation(args);
    }

    @Override
    public void submit(Object... args) {
        unsupportedOperation(args);
    }

    @Override
    public void refresh() {
    }
}
