/*
 * Opens LoginWaitActivity after a successful login; task results are ignored, and every event is
 * reported as handled.
 */
package com.belroren.mgrn.activity;

import app.auth.ui.NoLockActivity;
import app.cache.PurchaseOrderSync;

import com.belroren.mgrn.MgrnApplication;

public class LoginActivity extends NoLockActivity<PurchaseOrderSync, MgrnApplication>
{
    @Override
    public void onTaskResult(Object... results) {}

    @Override
    public void onLoginSucceeded() {
        startActivityOfClass(LoginWaitActivity.class, true);
    }

    @Override
    public boolean handleEvent(int type, int key, Object data) {
        return true;
    }
}
