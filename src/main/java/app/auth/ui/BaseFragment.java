/*
 * Everything a fragment does for data, dialogs, events and navigation is forwarded to host, the
 * BaseActivity it is attached to. From onCreate to onDestroy the fragment sits in host.listeners
 * behind a WeakReference, so the host can reach its live fragments without keeping destroyed ones
 * in memory. host and app are set in onAttach, so none of the forwarding methods work before the
 * fragment is attached.
 */
package app.auth.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.belroren.mgrn.MgrnApplication;

import java.lang.ref.WeakReference;

import app.log.AppLogger;
import app.util.ActionData;
import app.util.ConfigResult;
import app.util.Event;

/**
 * A fragment of a BaseActivity. Its data work, dialogs and events go through its host activity; the host
 * also passes it the actions it dispatches while the fragment is created.
 */
public abstract class BaseFragment<T extends BaseActivity<?, ?>> extends Fragment implements BaseDataFragment {
    /**
     * The unchecked cast in onAttach is checked only against BaseActivity at runtime; an activity
     * of a different BaseActivity subclass fails later, where host is used as T.
     */
    public T host;
    public MgrnApplication app;
    public WeakReference<BaseDataFragment> listenerRef;

    @SuppressWarnings("unchecked")
    @Override
    public void onAttach(Context context) {
        // Set first: the support library's onAttach(Context) calls onAttach(Activity), which subclasses override.
        host = (T) context;
        // The cast requires the app's Application class to be MgrnApplication.
        app = (MgrnApplication) context.getApplicationContext();
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        host.initListeners();
        // WeakReference compares by identity, so onDestroy must remove this stored instance and
        // not a new reference to the fragment.
        listenerRef = new WeakReference<BaseDataFragment>(this);
        host.listeners.add(listenerRef);
    }

    @Override
    public void onDestroy() {
        host.listeners.remove(listenerRef);
        super.onDestroy();
    }

    @Override
    public boolean isActive() {
        // The fragment's own checks come first, and host is null before the first attach, so this
        // returns false instead of throwing.
        return isAdded() && !isRemoving() && host != null && host.isActive();
    }

    @Override
    public BaseDataFragment getParentDataFragment() {
        return host;
    }

    @Override
    public boolean handleResult(Bundle args, int taskId, ConfigResult result) {
        // The host does the handling, with this fragment passed as the target.
        return host.dispatchResult(this, args, taskId, result);
    }

    /** An action the host dispatches reloads the fragment's data when restartLoader takes it. */
    @Override
    public boolean handleAction(int action, boolean force) {
        return restartLoader(action, force);
    }

    /** Reloads the data for the action; false when the action is not one this fragment reloads on. */
    public boolean restartLoader(int action, boolean force) {
        // Subclasses override this; the base reloads nothing, so handleAction returns false for
        // every action.
        return false;
    }

    @Override
    public void showDialog(int dialogType, int subType, Object... args) {
        host.showDialogInternal(this, dialogType, subType, args);
    }

    @Override
    public void dismissDialogOfType(int dialogType) {
        host.dismissDialogOfType(dialogType);
    }

    @Override
    public void showLoading(boolean show, Object... args) {
        host.showLoadingDialog(this, show, null, args);
    }

    @Override
    public void runTask(Object... args) {
        host.runAsyncTask(this, args);
    }

    @Override
    public void postEvent(Event event) {
        host.postEvent(event);
    }

    @Override
    public void startIntent(Intent intent, boolean finish) {
        host.startIntent(intent, finish);
    }

    @Override
    public BaseDataFragment getCurrentActivity() {
        return host.getCurrentActivity();
    }

    @Override
    public BaseFragment<?> findFragment(String tag) {
        return host.findFragment(tag);
    }

    @Override
    public int getResultCode(int taskId, ActionData actionData) {
        return host.getResultCode(taskId, actionData);
    }

    @Override
    public ConfigResult unsupportedOperation(Object... args) {
        // Fragments forward save to host, so the interface default that would call this is never
        // used by them; only a direct call reaches it.
        throw new UnsupportedOperationException();
    }

    /** The host's common answers (a retry, the logout confirmation...) first, then this fragment's. */
    @Override
    public void onDialogAction(int dialogType, int subType, Object value) {
        // onDialogResult returns true when the host consumed the answer; only answers it did not
        // consume reach handleEvent, with the dialog type as the event type.
        if (!host.onDialogResult(this, dialogType, subType, value)) {
            handleEvent(dialogType, subType, value);
        }
    }

    /** The host activity runs the operations of its fragments. */
    @Override
    public ConfigResult executeOperation(Object... args) {
        // Called from BackgroundTaskHelper's background thread, so the host's executeOperation
        // must not touch views.
        return host.executeOperation(args);
    }

    @Override
    public ConfigResult save(Object... args) {
        return host.save(args);
    }

    @Override
    public void submit(Object... args) {
        host.submit(args);
    }

    /** A call that needs the host activity came while the fragment has none: it is dropped, with a warning. */
    public void reportMissingActivity(String call) {
        // Logs under the subclass's simple name.
        AppLogger.warn(getClass().getSimpleName(), call + " without an activity");
    }

    @Override
    public boolean handleEvent(int type, int key, Object data) {
        // No event is handled by default, so unclaimed dialog answers stop here.
        return false;
    }
}
