/*
 * Tasks are keyed by the Integer id in request[0]. run records a task in runningTasks, and in
 * progressTasks when it shows the dialog, then executes it on AsyncTask.SERIAL_EXECUTOR, so tasks
 * never overlap. deliver later removes the task and moves a failed one to failedTasks, from which
 * a retry takes back the stored receiver and request. runOperation turns a RuntimeException into
 * an error result, so every outcome still reaches deliver. The maps have no locking: only run and
 * deliver touch them, and the background runnable never does.
 */
package app.auth.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.log.AppLogger;
import app.util.ActionData;
import app.util.ConfigResult;

/**
 * Runs a screen's operations off the main thread, one after another, and hands each result back on the
 * main thread: through BaseApplication.dispatchToActivity to the receiver's handleResult, whose
 * BaseActivity.dispatchResult calls {@link #deliver} for the bundle type {@link #RESULT_TYPE}. A
 * result without errors reaches the receiver as the event handleEvent(-2, taskId, data); errors are
 * shown in the exception dialog (-3), whose Retry runs the task again.
 */
public class BackgroundTaskHelper {

    /** Bundle "type" of a task result; BaseActivity.dispatchResult passes it on to deliver. */
    public static final int RESULT_TYPE = -2147483647;

    /** A task run through {@link #run}: kept while it runs, and after a failure for a retry. */
    public static class Task {
        public final BaseDataFragment receiver;
        public final Object[] request;

        public Task(BaseDataFragment receiver, Object[] request) {
            this.receiver = receiver;
            this.request = request;
        }
    }

    /** Task ids of the running tasks that show the progress dialog. */
    public final List<Integer> progressTasks = new ArrayList<>();
    /** Running tasks by id. */
    public final Map<Integer, Task> runningTasks = new HashMap<>();
    /** Failed tasks by id, waiting for a retry from the exception dialog. */
    public final Map<Integer, Task> failedTasks = new HashMap<>();

    /**
     * Each call returns a helper whose task maps are empty.
     */
    public static BackgroundTaskHelper create() {
        return new BackgroundTaskHelper();
    }

    /**
     * Runs receiver.executeOperation(request) in the background; request[0] is the Integer task id.
     * A non-null loadingMessage is shown in the progress dialog meanwhile. With retry TRUE a failed
     * task of that id is run again with its own receiver and request.
     */
    public void run(BaseDataFragment receiver, Boolean retry, String loadingMessage, Object... request) {
        if (Boolean.TRUE.equals(retry)) {
            // Only a retry of a recorded failure swaps in the stored receiver and request; a retry
            // with no stored failure runs the request as it was passed.
            Task failed = failedTasks.remove((Integer) request[0]);
            if (failed != null) {
                receiver = failed.receiver;
                request = failed.request;
            }
        }
        final int taskId = (Integer) request[0];
        // A second run with the same id replaces the first entry, so deliver then finds only the
        // latest task.
        runningTasks.put(taskId, new Task(receiver, request));
        if (loadingMessage != null) {
            progressTasks.add(taskId);
            // Only one dialog of a type exists at a time, so tasks running together share a single
            // progress dialog, and progressTasks tracks when it may close.
            receiver.showDialog(-2, taskId, loadingMessage);
        }
        // These final copies are needed because receiver and request were reassigned above, so the
        // anonymous Runnable cannot capture them directly.
        final BaseDataFragment target = receiver;
        final Object[] operation = request;
        final BaseApplication<?> app = getApplication(receiver);
        // SERIAL_EXECUTOR runs one task at a time in submission order, so a long task delays every
        // task submitted after it.
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                ConfigResult result = runOperation(target, operation, false);
                app.dispatchToActivity(target, resultArgs(), taskId, result);
            }
        });
    }

    /**
     * A task's result, on the main thread. Closes the progress dialog once no task that showed it
     * is running. Errors go to the exception dialog (with Retry for tasks started by run) and
     * otherwise the data goes to receiver.handleEvent(-2, taskId, data).
     */
    public void deliver(BaseDataFragment receiver, int taskId, ConfigResult result) {
        // task is null when the id was never started through run, as with the deprecated
        // executors; their failures get a plain alert without Retry.
        Task task = runningTasks.remove(taskId);
        // Integer.valueOf selects List.remove(Object), since a bare int would remove by index.
        // Example: ids 5 and 6 both showed the dialog; delivering 5 leaves [6] and the dialog
        // stays, delivering 6 empties the list and closes it.
        if (progressTasks.remove(Integer.valueOf(taskId)) && progressTasks.isEmpty()) {
            receiver.dismissDialogOfType(-2);
        }
        if (result != null && result.hasError()) {
            List<String> messages = new ArrayList<>();
            for (ActionData error : result.errors) {
                messages.add(error.message);
            }
            // Each error message is shown on its own line.
            String message = TextUtils.join("\n", messages);
            if (task != null) {
                // The task id doubles as the dialog's subtype, so the RETRY answer can find this
                // entry again.
                failedTasks.put(taskId, task);
                receiver.showDialog(-3, taskId, message);
            } else {
                // Subtype -1, with cancelable TRUE in the position AlertDialogBuilder reads as
                // args[1].
                receiver.showDialog(-7, -1, message, Boolean.TRUE);
            }
        } else {
            // A null result counts as success and delivers null data.
            receiver.handleEvent(-2, taskId, result == null ? null : result.data);
        }
    }

    /** The bundle that makes dispatchResult pass a result on to deliver. */
    public static Bundle resultArgs() {
        Bundle args = new Bundle(1);
        args.putInt("type", RESULT_TYPE);
        return args;
    }

    public static BaseApplication<?> getApplication(BaseDataFragment receiver) {
        Context context = receiver.getContext();
        // A fragment's getContext returns null once it is detached, so the receiver must still be
        // attached when this runs.
        return (BaseApplication<?>) context.getApplicationContext();
    }

    /**
     * Runs executeOperation (or save) for the request; an exception becomes a result carrying its
     * message, so it is reported like any other failure.
     */
    public static ConfigResult runOperation(BaseDataFragment receiver, Object[] request, boolean save) {
        try {
            return save ? receiver.save(request) : receiver.executeOperation(request);
        } catch (RuntimeException e) {
            AppLogger.logException("BackgroundTaskHelper", "Task " + request[0] + " failed", e);
            // Some exceptions carry no message; toString then gives at least the class name.
            String message = e.getMessage() != null ? e.getMessage() : e.toString();
            return new ConfigResult(new ActionData(message));
        }
    }

    /**
     * Runs receiver.executeOperation(request) in the background without a progress dialog:
     * execute(receiver, request) with request[0] the task id.
     */
    @Deprecated
    public static class TaskExecutor extends AsyncTask<Object, Void, ConfigResult> {
        public BaseDataFragment receiver;
        public Object[] request;
        public BaseApplication<?> app;

        @Override
        protected ConfigResult doInBackground(Object... params) {
            // All state is set here on the worker thread and read only in onPostExecute, which
            // AsyncTask runs after doInBackground has finished.
            receiver = (BaseDataFragment) params[0];
            request = (Object[]) params[1];
            app = getApplication(receiver);
            return runOperation(receiver, request, false);
        }

        @Override
        protected void onPostExecute(ConfigResult result) {
            // These tasks are never in runningTasks, so deliver treats any failure of theirs as
            // one with no retry.
            app.dispatchToActivity(receiver, resultArgs(), (Integer) request[0], result);
        }
    }

    /**
     * Runs receiver.save(request) in the background without a progress dialog; request[0] is the
     * save code.
     */
    @Deprecated
    public static class AsyncRunner extends AsyncTask<Void, Void, ConfigResult> {
        public final BaseDataFragment receiver;
        public final Object[] request;
        public final BaseApplication<?> app;

        public AsyncRunner(BaseDataFragment receiver, Object[] request) {
            this.receiver = receiver;
            this.request = request;
            // Resolved in the constructor, on the creating thread, rather than in the background.
            this.app = getApplication(receiver);
        }

        @Override
        protected ConfigResult doInBackground(Void... params) {
            // true selects receiver.save instead of executeOperation.
            return runOperation(receiver, request, true);
        }

        @Override
        protected void onPostExecute(ConfigResult result) {
            app.dispatchToActivity(receiver, resultArgs(), (Integer) request[0], result);
        }
    }
}
