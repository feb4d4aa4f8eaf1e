/*
 * A NoLockFragment subclass bound to PurchaseOrderSync and MgrnApplication whose three overrides
 * do nothing: submit ignores its arguments, executeOperation returns null and handleEvent reports
 * every event unhandled.
 */
package com.belroren.mgrn.activity;

import app.util.ConfigResult;
import app.auth.ui.NoLockFragment;
import app.cache.PurchaseOrderSync;

import com.belroren.mgrn.MgrnApplication;

public class StartActivity extends NoLockFragment<PurchaseOrderSync, MgrnApplication> {

    @Override
    public void submit(Object... params) {
    }

    @Override
    public ConfigResult executeOperation(Object... params) {
        return null;
    }

    @Override
    public boolean handleEvent(int type, int key, Object data) {
        return false;
    }
}
