/*
 * Common contract of the activities and fragments that run background work. Operations start
 * through runTask and executeOperation and come back through handleResult; dialog answers arrive
 * at onDialogAction, and events at handleEvent. The default methods give a screen no parent, a
 * refusal for save and a refresh that does nothing.
 */
package app.auth.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.util.ActionData;
import app.util.ConfigResult;
import app.util.Event;

/**
 * A screen part that owns data work: an activity (BaseActivity) or a fragment (BaseFragment). It runs
 * operations in the background, shows the app's dialogs and receives their answers and the operations'
 * results.
 */
public interface BaseDataFragment {
    /**
     * When this returns false, DialogFragmentManager.sendAnswer gives dialog answers to the
     * hosting activity instead.
     */
    boolean isActive();

    /** Where results go when this one is no longer active: a fragment's activity; an activity has none. */
    default BaseDataFragment getParentDataFragment() {
        return null;
    }

    boolean handleResult(Bundle args, int taskId, ConfigResult result);

    boolean handleAction(int action, boolean force);

    Context getContext();

    void showDialog(int dialogType, int subType, Object... args);

    void dismissDialogOfType(int dialogType);

    void showLoading(boolean show, Object... args);

    void runTask(Object... args);

    void postEvent(Event event);

    void startIntent(Intent intent, boolean finish);

    BaseDataFragment getCurrentActivity();

    BaseFragment<?> findFragment(String tag);

    int getResultCode(int taskId, ActionData actionData);

    ConfigResult unsupportedOperation(Object... args);

    /** A dialog's answer: its type, subtype and value. */
    void onDialogAction(int dialogType, int subType, Object value);

    /** Runs operation args[0] with the rest as its parameters, in the background; the result goes to handleResult. */
    ConfigResult executeOperation(Object... args);

    /** Stores data locally (operation args[0]); screens that store nothing refuse it. */
    default ConfigResult save(Object... args) {
        // The refusal is whatever unsupportedOperation does; BaseFragment's version throws
        // UnsupportedOperationException.
        return unsupportedOperation(args);
    }

    void submit(Object... args);

    /** Loads the shown data again; a screen without a refresh leaves it as it is. */
    default void refresh() {
    }

    /** An event for this screen: its type, key and data; true when handled. */
    boolean handleEvent(int type, int key, Object data);
}
