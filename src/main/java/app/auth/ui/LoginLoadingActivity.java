/*
 * Extends the loading screen with the first-stage load steps. executeOperation dispatches on the
 * integer id in args[0] and runs either the configuration fetch or the string-override load; every
 * other id goes to the parent. LoadOperation only passes its id and description on to
 * PendingOperation.
 */
package app.auth.ui;

import app.util.ApplicationModel;
import app.util.ConfigResult;

/**
 * The post-login load: first the user's configuration and terminology (when the app uses them), then the
 * app's own data (loginStarted is set for that second stage).
 */
public abstract class LoginLoadingActivity<T extends ApplicationModel<?>, U extends BaseApplication<?>> extends LoadingActivity<T, U> {
    public boolean loginStarted;

    /** Runs the first-stage operations; any other id gives null, for the subclass to run. */
    @Override
    public ConfigResult executeOperation(Object... args) {
        // args[0] must be a non-null Integer, or the cast or the unboxing throws before any case
        // runs.
        switch ((Integer) args[0]) {
            case -2130706429: {
                ConfigResult result = model.fetchConfiguration(true);
                // The app loads the configuration only after a fetch without error, but the caller
                // gets the result either way, error or not.
                if (!result.hasError()) app.loadConfiguration();
                return result;
            }
            case -2130706427:
                app.loadStringOverrides();
                // The override load yields nothing of its own, so a fixed Boolean.TRUE result
                // reports it as done.
                return new ConfigResult(Boolean.TRUE);
            default:
                return super.executeOperation(args);
        }
    }

    /** An operation of the load list, shown with its description. */
    public static class LoadOperation extends PendingOperation {
        public LoadOperation(int operationId, int description) {
            super(operationId, description);
        }
    }
}
