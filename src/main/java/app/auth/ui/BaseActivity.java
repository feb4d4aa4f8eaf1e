/*
 * Base screen that wires each activity to the application. onCreate sets up the application, its
 * model, a background task runner, a dialog manager and a set of weakly held fragment listeners,
 * and the other methods depend on these. Actions flow through dispatchAction, which asks the
 * activity's handleAction and then every live listener. Task results reach dispatchResult, which
 * shows a toast, hands them to taskRunner, or dispatches them as forced actions.
 * showDialogInternal creates dialogs, tracks them by type in the manager's dialogs map with the
 * receiver of their answers, and answers return through onDialogAction and onDialogResult. On
 * resume the activity records itself as the static current activity, replays pending update flags
 * and checks the idle lock; static helpers parse and format timestamps.
 */
package app.auth.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Toast;

import android.support.v7.widget.Toolbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v7.app.AppCompatActivity;

import com.coinsglobal.poreceipts.R;
import app.log.AppLogger;
import app.util.ActionData;
import app.util.AppHelpers;
import app.util.ApplicationModel;
import app.util.CommonUtils;
import app.util.ConfigResult;
import app.util.Event;
import app.util.EventBus;

import app.network.LogBuffer;

import com.belroren.comms.model.M1xWebServiceUser;
import com.belroren.mcommons.controller.datahandling.Preferences;
import com.belroren.mcommons.controller.datahandling.Session;
import com.belroren.mcommons.model.User;

import java.lang.ref.WeakReference;
import java.lang.reflect.Modifier;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArraySet;

@SuppressWarnings( {"WeakerAccess"})
public abstract class BaseActivity<T extends ApplicationModel<?>, U extends BaseApplication<?>> extends AppCompatActivity
    implements BaseDataFragment {

    // Shared by every activity. It is built by initDateFormat from the locale's date-time format
    // and stays null until some activity has run onCreate.
    public static DateFormat sharedDateFormat;

    // Reads the fixed pattern in the device's default zone. A null or unparseable string yields
    // the current time rather than null, and a parse error is only logged.
    @SuppressWarnings( {"UnusedReturnValue", "unused"})
    public static Date parseDate(String dateStr) {
        final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        dateFormat.setTimeZone(TimeZone.getDefault());
        Date date = new Date();
        if (dateStr != null) {
            try {
                date = dateFormat.parse(dateStr);
            } catch (ParseException e) {
                AppLogger.warn("DateUtils", e.getMessage());
            }
        }
        return date;
    }

    // Uses the same pattern but reads it as GMT, so one string maps to a different instant than
    // parseDate whenever the default zone is not GMT.
    public static Date parseDateGmt(String dateStr) {
        final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date date = new Date();
        if (dateStr != null) {
            try {
                date = dateFormat.parse(dateStr);
            } catch (ParseException e) {
                AppLogger.warn("DateUtils", e.getMessage());
            }
        }
        return date;
    }

    // Writes the same pattern in the default zone, matching parseDate; a null date gives an empty
    // string.
    public static String formatDate(Date date) {
        final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        dateFormat.setTimeZone(TimeZone.getDefault());
        String dateStr = "";
        if (date != null) {
            try {
                dateStr = dateFormat.format(date);
            } catch (Exception e) {
                AppLogger.warn("DateUtils", e.getMessage());
            }
        }
        return dateStr;
    }

    // app and model are assigned only in onCreate, model being the application's
    // communicationHelper, so both are null before it.
    @SuppressWarnings("rawtypes")
    public U app;
    @SuppressWarnings("rawtypes")
    public T model;
    // Set to false in onCreate and to true in onDestroy; isActive combines it with isFinishing.
    public boolean destroyed;
    // Read from the theme's isDialogWhenLarge attribute in onCreate; when true, onResume leaves
    // the session's current activity class untouched.
    public boolean dialogWhenLarge;
    public Menu menu;
    // Created in onCreate. runTaskLegacy and runAsyncTask synchronize on it, so they must not be
    // called before onCreate.
    public BackgroundTaskHelper taskRunner;
    public DialogManager dialogManager;
    // Fragments are held weakly so they can be collected without unregistering, and dispatchAction
    // drops cleared references. The copy-on-write set lets the set change while it is being
    // iterated.
    public Set<WeakReference<BaseDataFragment>> listeners;

    // Builds the shared format when it is still null and otherwise keeps the existing one.
    @SuppressLint("SimpleDateFormat")
    public synchronized void initDateFormat() {
        if (sharedDateFormat == null) {
            sharedDateFormat = CommonUtils.getLocaleDateTimeFormat(this);
        }
    }

    // Decides on each resume whether to call lock.markVisible. A pending lock is consumed and
    // skips only this resume, and a lock set together with authOnStart is cleared and then marked.
    // Otherwise marking happens only when idle locking is on and the time since lastVisibleTime
    // exceeds idleTimeoutMillis: with a 60000 ms timeout, 90000 ms away marks and 30000 ms does
    // not. Without a lockTimer nothing happens.
    public void checkLock() {
        final AuthLockManager lock = app.lockTimer;
        if (lock != null) {
            if (lock.lockPending) {
                lock.lockPending = false;
                return;
            } else if (lock.locked && lock.authOnStart) {
                lock.locked = false;
            } else if (!lock.idleLockEnabled || System.currentTimeMillis() - lock.lastVisibleTime <= lock.idleTimeoutMillis) {
                return;
            }
            AppLogger.trace();
            lock.markVisible(this);
        }
    }

    // Subclasses return false to keep onResume from recording them as the session's current
    // activity class.
    public boolean shouldTrackActivity() {
        return true;
    }

    @Override
    public ConfigResult unsupportedOperation(Object... args) {
        throw new UnsupportedOperationException();
    }

    public final void initListeners() {
        if (listeners == null) {
            listeners = new CopyOnWriteArraySet<>();
        }
    }

    @Override
    public int getResultCode(int taskId, ActionData actionData) {
        return 0;
    }

    // Starts the task through the deprecated TaskExecutor with this activity as receiver, holding
    // the taskRunner lock while it is started.
    public void runTaskLegacy(final Object... args) {
        synchronized (taskRunner) {
            //noinspection deprecation
            new BackgroundTaskHelper.TaskExecutor().execute(this, args);
        }
    }

    // Acts only while the preference is TOUCH_ID_NOT_SET. The prompt is skipped when AppHelpers.isConnectionDetailsLocked(this)
    // holds and the session user has an empty password, or when no enrolled fingerprint can authenticate. The
    // answer comes back through onDialogResult with subtype -2147483645.
    public void checkBiometric() {
        Preferences.BiometricEnabled isFpEnabled = AppHelpers.getBiometricEnabled(app);
        M1xWebServiceUser user = app.getSessionUser();
        boolean doCheck = !((AppHelpers.isConnectionDetailsLocked(this) && user != null && TextUtils.isEmpty(user.password)) ||
            !(FingerprintManagerCompat.from(this).isHardwareDetected() && FingerprintManagerCompat.from(this).hasEnrolledFingerprints()));
        if (isFpEnabled == Preferences.BiometricEnabled.TOUCH_ID_NOT_SET) {
            if (doCheck) {
                Resources resources = getResources();
                showDialog(-7, -2147483645, resources.getString(R.string.enable_fingerprint_message), Boolean.FALSE, Boolean.TRUE,
                    R.string.yes_i_do, R.string.dialog_cancel, 1);
            } else {
                AppHelpers.saveBiometricEnabled(this, Preferences.BiometricEnabled.TOUCH_ID_NOT_SET);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        if (getResources().getBoolean(R.bool.isPhone)) {
            setRequestedOrientation(15);
        }

        app = (U) this.getApplication();

        //noinspection unchecked
        model = (T) app.communicationHelper;

        taskRunner = BackgroundTaskHelper.create();

        // onAttachFragment creates the manager the same way if it runs first, because restored
        // dialog fragments can attach during super.onCreate. The null check keeps whichever
        // instance already exists.
        if (dialogManager == null) {
            dialogManager = new DialogFragmentManager(getSupportFragmentManager());
        }

        initListeners();

        TypedValue value = new TypedValue();
        Resources.Theme theme = getTheme();
        theme.resolveAttribute(R.attr.isDialogWhenLarge, value, true);
        // Only an integer-typed value, which includes booleans, is used; if the attribute is
        // missing or of another type, dialogWhenLarge stays false.
        if (value.type >= TypedValue.TYPE_FIRST_INT && value.type <= TypedValue.TYPE_LAST_INT) {
            dialogWhenLarge = value.data != 0;
        }

        initDateFormat();

        destroyed = false;
        super.onCreate(savedInstanceState);

        final android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The fingerprint prompt is skipped entirely in the test environment.
        if (!BaseApplication.isTestEnvironment) {
            checkBiometric();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The shared menu's refresh item starts hidden and stays hidden unless other code shows
        // it.
        getMenuInflater().inflate(R.menu.mcm_base, menu);
        this.menu = menu;
        if (this.menu != null) {
            MenuItem item = this.menu.findItem(R.id.mcm_menu_refresh);
            item.setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's home button, enabled as up in onCreate, behaves like the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The application's visibility flag is cleared on every pause and set again on resume, so
        // it is false between a pause and the next resume.
        app.setVisible(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // currentActivity is static and shared by the whole application, and it is only reassigned
        // when a different activity resumes.
        if (BaseApplication.currentActivity != this) {
            BaseApplication.currentActivity = this;
            AppLogger.info("BaseApplication",
                "Current activity = " + BaseApplication.currentActivity.getClass().getSimpleName(), null);
            // The session learns the new activity class only when a session exists, this is not a
            // dialog-when-large screen and shouldTrackActivity agrees. The property change fires
            // only when the class differs from the recorded one.
            if (app.session != null && !dialogWhenLarge && shouldTrackActivity()) {
                Session session = app.session;
                Class activityClass = BaseApplication.currentActivity.getClass();
                if (session.currentActivityClass != activityClass) {
                    session.currentActivityClass = activityClass;
                    // Passes an empty property name and null values, so the change carries no
                    // detail of what changed.
                    session.pCSupport.firePropertyChange("", null, null);
                }
            }
        }

        app.setVisible(true);

        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes the notification with a null tag and id -1 each time an activity resumes.
        notificationManager.cancel(null, -1);

        // The loop iterates over a snapshot and removes handled flags only afterwards, so it does
        // not see changes that handlers make to app.updateFlags. Flags that nobody handles stay
        // for a later resume.
        Set<Integer> flagsCopy = new CopyOnWriteArraySet<>(app.updateFlags);
        ArrayList<Integer> finishedFlagsCopy = new ArrayList<>(flagsCopy.size());
        for (Integer flag : flagsCopy) {
            if (dispatchAction(flag, false))
                finishedFlagsCopy.add(flag);
        }
        for (Integer flag : finishedFlagsCopy) {
            app.updateFlags.remove(flag);
        }

        this.checkLock();
    }

    @Override
    public Context getContext() {
        return this;
    }

    public void setContentLayout(int layoutResId) {
        setContentView(R.layout.mcm_base_dialog_with_toolbar);
        Toolbar toolbar = findViewById(R.id.mcm_activity_toolbar);
        setSupportActionBar(toolbar);
        ViewGroup contentHolder = findViewById(R.id.mcm_activity_content);
        LayoutInflater.from(this).inflate(layoutResId, contentHolder);
    }

    // The base handler reacts only to a forced -2147483645, by showing the config-updates alert.
    // It returns false in every case, so it never claims an action for itself.
    @Override
    public boolean handleAction(int flag, boolean force) {
        if (force && flag == -2147483645) {
            Resources resources = getResources();
            showDialog(-7, -1, resources.getString(R.string.config_updates), Boolean.TRUE);
        }
        return false;
    }

    // Offers the action to this activity and then to each live listener, and returns true if any
    // of them returned true. Because of |=, every listener is called even after one has handled
    // the action. It needs listeners, which onCreate creates.
    public final boolean dispatchAction(int action, boolean force) {
        boolean handled = handleAction(action, force);

        List<WeakReference<BaseDataFragment>> toBeRemoved = new ArrayList<>(listeners.size());
        for (WeakReference<BaseDataFragment> listener : listeners) {
            BaseDataFragment fragment = listener.get();
            if (fragment != null) {
                handled |= fragment.handleAction(action, force);
            } else {
                toBeRemoved.add(listener);
            }
        }
        listeners.removeAll(toBeRemoved);

        return handled;
    }

    @Override
    public final boolean handleResult(Bundle args, int taskId, ConfigResult result) {
        return dispatchResult(this, args, taskId, result);
    }

    // Returns null when no fragment has the tag; a fragment with the tag that is not a
    // BaseFragment makes the cast throw ClassCastException.
    @Override
    public BaseFragment<?> findFragment(String tag) {
        Fragment frag;
        FragmentManager fm = getSupportFragmentManager();
        frag = fm.findFragmentByTag(tag);
        //noinspection unchecked
        return (BaseFragment) frag;
    }

    @Override
    public void showLoading(final boolean show, final Object... args) {
        showLoadingDialog(this, show, null, args);
    }

    // Starts an AsyncRunner for the receiver under the taskRunner lock; runTask forwards here with
    // this activity as receiver.
    public void runAsyncTask(BaseDataFragment receiver, Object... args) {
        //execute task
        synchronized (taskRunner) {
            new BackgroundTaskHelper.AsyncRunner(receiver, args).execute();
        }
    }

    // Routes by the "type" extra; a missing key reads as 0. -2147483646 toasts "message".
    // RESULT_TYPE hands the result to taskRunner. Any other type is dispatched as forced: to an
    // activity and its listeners, or to a single fragment. A null receiver means this activity.
    public boolean dispatchResult(BaseDataFragment receiver, Bundle args, int taskId, ConfigResult result) {
        boolean changed = false;
        final int type = args.getInt("type");
        final String message = args.getString("message");
        if (receiver == null) {
            receiver = this;
        }
        if (type == -2147483646) {
            Toast.makeText(app, message, Toast.LENGTH_LONG).show();
            changed = true;
        } else if (type == BackgroundTaskHelper.RESULT_TYPE) {
            // let task execute
            taskRunner.deliver(receiver, taskId, result);
            changed = true;
        } else if (receiver instanceof BaseActivity) {
            // Dispatch to listeners as well
            changed = ((BaseActivity) receiver).dispatchAction(type, true);
        } else if (receiver instanceof BaseFragment) {
            // A fragment receiver handles the type itself; unlike the activity case, no listeners
            // are asked.
            changed = receiver.handleAction(type, true);
        }
        return changed;
    }

    // Starts the class with CLEAR_TOP and REORDER_TO_FRONT set; with finishOld, this activity
    // finishes right after startActivity returns.
    public void startActivityOfClass(Class<?> intentClass, boolean finishOld) {
        Intent intent = new Intent(this, intentClass);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        if (finishOld) {
            finish();
        }
    }

    @Override
    public void showDialog(int dialogType, int subType, Object... args) {
        showDialogInternal(this, dialogType, subType, args);
    }

    // Single entry point for all dialogs: a null receiver means this activity. All the work runs
    // under the manager's lock, so concurrent calls cannot interleave between the lookup, the
    // dismissal and the registration.
    public void showDialogInternal(BaseDataFragment receiver, int dialogType, int subType,
                                   final Object... args) {
        if (receiver == null) {
            receiver = this;
        }
        DialogFragmentManager manager = (DialogFragmentManager) dialogManager;
        synchronized (manager) {
            AppLogger.trace();
            if (dialogType == -7) {
                // an alert is already showing: append the new message to it instead of opening another one
                DialogFragmentManager.AlertDialogFragment alertDialog =
                    (DialogFragmentManager.AlertDialogFragment) manager.dialogs.get(-7);
                if (alertDialog != null) {
                    CharSequence currentMessage = alertDialog.message;
                    if (currentMessage != null) {
                        CharSequence newMessage = (CharSequence) args[0];
                        // Text already present is not appended. With a current "Saved." and a new
                        // "Saved." the alert is unchanged, while a new "Retry." gives
                        // "Saved.Retry." because concat adds no separator. A non-CharSequence
                        // args[0] fails the cast.
                        if (TextUtils.indexOf(currentMessage, newMessage) == -1) {
                            CharSequence combined = TextUtils.concat(currentMessage, newMessage);
                            alertDialog.message = CommonUtils.wrapText(combined);
                            alertDialog.messageView.setText(combined);
                        }
                    }
                    // The return happens whenever an alert exists, even one with a null message,
                    // so no second alert opens and no new receiver is registered for it.
                    return;
                }
            }
            if (dialogType == -11 && subType == -4) {
                // the extended edit dialog is already showing: only update its text
                DialogFragmentManager.EditExDialogFragment editDialog =
                    (DialogFragmentManager.EditExDialogFragment) manager.dialogs.get(-11);
                if (editDialog != null) {
                    // args[1] is the new text; a null text leaves the open dialog as it is.
                    String text = (String) args[1];
                    if (text != null) {
                        editDialog.text = text;
                        editDialog.updateText();
                    }
                    return;
                }
            }
            // Any dialog of the same type is dismissed before the new one is built, so the new
            // dialog replaces it.
            manager.dismiss(dialogType);
            AppDialogFragment dialog = null;
            String tag;
            switch (dialogType) {
                case -15:
                    dialog = new DialogFragmentManager.ListWithSearchDialogBuilder().create(subType, args);
                    tag = "mcm:listWithSearchDialog";
                    break;
                case -14:
                    dialog = new DialogFragmentManager.SingleSelectionDialogBuilder().create(subType, args);
                    tag = "mcm:singleSelectionDialog";
                    break;
                case -13:
                    dialog = new DialogFragmentManager.MultiSelectionDialogBuilder().create(subType, args);
                    tag = "mcm:multiSelectionDialog";
                    break;
                case -12:
                    dialog = new DialogFragmentManager.SignatureDialogBuilder().create(subType, args);
                    tag = "mcm:signatureDialog";
                    break;
                case -11:
                    dialog = new DialogFragmentManager.EditDialogExBuilder().create(subType, args);
                    tag = "mcm:editDialogEx";
                    break;
                // Unknown types are logged and then fall into the -10 branch, which builds
                // nothing, so both end at the "Fragment not created" log below.
                default:
                    AppLogger.warn("DialogFragments", "Unknown dialog type " + dialogType);
                    // falls through
                case -10:
                    tag = null;
                    break;
                case -7:
                    dialog = new DialogFragmentManager.AlertDialogBuilder().create(subType, args);
                    tag = "mcm:alertDialog";
                    break;
                case -6:
                    dialog = new DialogFragmentManager.EditDialogBuilder().create(subType, args);
                    tag = "mcm:editDialog";
                    break;
                case -5:
                    dialog = new DialogFragmentManager.DateTimeDialogBuilder().create(subType, args);
                    tag = "mcm:dateTimeDialog";
                    break;
                case -4:
                    dialog = new DialogFragmentManager.SpinnerDialogBuilder().create(subType, args);
                    tag = "mcm:spinnerDialog";
                    break;
                case -3:
                    dialog = new DialogFragmentManager.ExceptionDialogBuilder().create(subType, args);
                    tag = "mcm:exceptionDialog";
                    break;
                case -2:
                    dialog = new DialogFragmentManager.ProgressDialogBuilder().create(subType, args);
                    tag = "mcm:progressDialog";
                    break;
                case -1:
                    dialog = new DialogFragmentManager.ListDialogBuilder().create(subType, args);
                    tag = "mcm:listDialog";
                    break;
            }
            try {
                if (dialog != null) {
                    // The dialog is recorded before show, so it stays in dialogs even if show
                    // throws; such an exception is only logged. Every type except -2 also
                    // registers the receiver that will get its answer.
                    manager.dialogs.put(dialogType, dialog);
                    dialog.show(manager.fragmentManager, tag);
                    if (dialogType != -2) {
                        DialogFragmentManager.receivers.put(dialogType, receiver);
                    }
                } else {
                    AppLogger.error("DialogFragments", "Fragment not created");
                }
            } catch (Exception e) {
                AppLogger.logException("DialogFragments", "Exception in showing dialog", e);
            }
        }
    }

    @Override
    public void dismissDialogOfType(int dialogType) {
        dialogManager.dismiss(dialogType);
    }

    // Whatever loadingMessage the caller passes is replaced: it becomes the loading string when
    // pleaseWait is true and null otherwise. The task then starts through taskRunner.run with
    // FALSE, whereas the retry in onDialogResult passes TRUE.
    public void showLoadingDialog(BaseDataFragment receiver, final boolean pleaseWait, String loadingMessage,
                                  final Object... asyncTaskRequest) {
        final Resources resources = getResources();
        if (pleaseWait) {
            // show delay dialog
            loadingMessage = resources.getString(R.string.loading_message);
        } else {
            loadingMessage = null;
        }
        if (receiver == null) {
            receiver = this;
        }
        // execute the task
        taskRunner.run(receiver, Boolean.FALSE, loadingMessage, asyncTaskRequest);
    }

    @Override
    @Deprecated
    public void runTask(final Object... tasks) {
        runAsyncTask(this, tasks);
    }

    // Handles only the answers the base activity asked for and returns true for those. These are a
    // retry from the exception dialog, the logout and fingerprint alerts, and a choice in the list
    // dialog with subtype -2130706421. Everything else returns false, so that onDialogAction can
    // try handleEvent.
    @SuppressWarnings("deprecation")
    public boolean onDialogResult(final BaseDataFragment receiver, final int dialogType, final int dialogSubType, final Object result) {
        boolean handled = false;
        if (dialogType == -3) {
            // exception dialog reporting a retry
            int taskId = dialogSubType;
            // run the task again through the task runner
            String loadingMessage = getResources().getString(R.string.retrying_message);
            // The exception dialog's subtype carries the task id, which taskRunner.run receives to
            // start the task again with the retrying message.
            taskRunner.run(receiver, Boolean.TRUE, loadingMessage, taskId);
            handled = true;
        } else if (dialogType == -7 && dialogSubType == -2147483647 && "OK".equals(result)) {
            // clear session and restart
            handled = true;
            app.restartToLogin();
        } else if (dialogType == -7 && dialogSubType == -2147483645) {
            if ("OK".equals(result)) {
                AppHelpers.saveBiometricEnabled(this, Preferences.BiometricEnabled.TOUCH_ID_ENABLED);
            } else {
                AppHelpers.saveBiometricEnabled(this, Preferences.BiometricEnabled.TOUCH_ID_DISABLED);
            }
            handled = true;
        } else if (dialogType == -1 && dialogSubType == -2130706421)
        {
            // result must be a numeric string and a session user must exist. A non-number throws
            // NumberFormatException from parseInt before anything has been changed.
            String newKcoS = (String) result;
            int oldKco = app.getSessionUser().kco;
            AppLogger.trace();
            int newKco = Integer.parseInt(newKcoS);
            User oldUser = app.getSessionUser();
            // kco is read before oldUser.kco is overwritten below, so the registration update uses
            // the previous value. Switching from 3 to "7" updates the registration for 3 and then
            // sends the login screen a user with kco 7.
            int kco = oldUser.kco;
            String domain = oldUser.domain;
            String id = oldUser.id;
            Collection subscriptionIds = app.getConfigKeys(false);
            String subscriptionKey = app.communicationHelper.buildSubscriptionKey(id, subscriptionIds);
            app.communicationHelper.updateRegistration(domain, kco, -1, subscriptionKey, "");
            // The login intent clears the existing task. sessionStarted is reset before the user
            // is changed and the login screen is started, and the activity recorded as current is
            // finished afterwards.
            Intent intent = app.createLoginIntent();
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            BaseApplication.sessionStarted = false;
            oldUser.kco = newKco;
            intent.putExtra("USER_ARG", oldUser);
            app.setCurrentUser(oldUser);
            ApplicationModel helper = app.communicationHelper;
            User sessionUser = app.session.user;
            LogBuffer.setUser(sessionUser);
            helper.setUser(sessionUser);
            app.startActivity(intent);
            Activity activity = BaseApplication.currentActivity;
            if (activity != null) {
                activity.finish();
            }
            handled = true;
        }
        return handled;
    }

    // Base answers come first; handleEvent is asked only when onDialogResult declines, and an
    // action that neither accepts is just logged.
    @Override
    public final void onDialogAction(int dialogType, int subType, Object value) {
        if (!onDialogResult(this, dialogType, subType, value)) {
            if (!handleEvent(dialogType, subType, value))
                AppLogger.warn("BaseActivity", "Unhandled action: dialogType = " + dialogType + " dialogSubType = " + subType);
        }
    }

    // Uses subtype -2147483647 so that an "OK" answer reaches restartToLogin in onDialogResult.
    public void showLogoutDialog() {
        Resources resources = getResources();
        showDialog(-7, -2147483647, resources.getString(R.string.logout_message), Boolean.FALSE, Boolean.TRUE);
    }

    // Reattached dialog fragments, such as those restored after recreation, go back into the
    // manager's dialogs map under the type registered for their tag, so showDialogInternal can
    // find and replace them. A tag without a registered type is only logged.
    @Override
    public void onAttachFragment(Fragment fragment) {
        if (fragment instanceof AppDialogFragment) {
            if (dialogManager == null) {
                dialogManager = new DialogFragmentManager(getSupportFragmentManager());
            }
            AppDialogFragment dialog = (AppDialogFragment) fragment;
            DialogFragmentManager manager = (DialogFragmentManager) dialogManager;
            Integer dialogType = DialogFragmentManager.tagTypes.get(dialog.getTag());
            if (dialogType != null) {
                manager.dialogs.put(dialogType, dialog);
            } else {
                AppLogger.warn("DialogFragments",
                    "Fragment " + dialog.getClass().getSimpleName() + " don't have type");
            }
        }
    }

    @Override
    public final boolean isActive() {
        return !destroyed && !isFinishing();
    }

    // The EventBus singleton is created lazily under the class lock. Delivery is not immediate: a
    // DeliverRunnable with the application context is posted to the bus's handler, so the event
    // reaches receivers only when that handler runs it.
    @Override
    public void postEvent(Event event) {
        EventBus eventBus;
        synchronized (EventBus.class) {
            if (EventBus.instance == null) {
                EventBus.instance = new EventBus();
            }
            eventBus = EventBus.instance;
        }
        Class<?> eventClass = event.getClass();
        // An instance of a non-static member class keeps a reference to its enclosing object; only
        // such classes are rejected, with IllegalStateException.
        if (eventClass.isMemberClass() && !Modifier.isStatic(eventClass.getModifiers())) {
            throw new IllegalStateException("This must be a static inner member class");
        }
        ThreadGuard.check();
        Context applicationContext = getApplicationContext();
        eventBus.handler.post(new EventBus.DeliverRunnable(applicationContext, event));
    }

    @Override
    public final BaseDataFragment getCurrentActivity() {
        return BaseApplication.currentActivity;
    }

    @Override
    public void startIntent(final Intent intent, final boolean finish) {
        startActivity(intent);
        if (finish) {
            finish();
        }
    }

    // Returns false only for an invalid session, showing an alert unless the application needs
    // authentication. An expired session still returns true, with an alert when not in offline
    // mode or when no authentication is needed. With no session it returns true and shows no
    // alert.
    public boolean validateSession() {
        boolean invalidSession = app.session != null && app.session.isInvalid();
        boolean sessionExpired = app.session != null && app.session.isExpired();
        if (invalidSession) {
            if (!app.needsAuthentication()) {
                showDialog(-7, -1, getString(R.string.session_not_valid), Boolean.TRUE);
            }
            return false;
        }
        if (sessionExpired && (!LogBuffer.isOfflineMode() || !app.needsAuthentication())) {
            showDialog(-7, -1, getString(R.string.session_expired), Boolean.TRUE);
        }
        return true;
    }
}
