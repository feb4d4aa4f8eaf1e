/*
 * Adds a cancelled flag, fixed at construction, to the data and errors of its parent. The three
 * are independent, so a cancelled response can still carry data or errors.
 */
package app.util;

import java.util.List;

/**
 * The result of a background fetch: its data and errors, and whether it was cancelled (nothing to
 * fetch, or nothing new).
 */
public class SyncResponse extends ConfigResult {
    public final boolean cancelled;

    public SyncResponse(Object data, List<? extends ActionData> errors, boolean cancelled) {
        super(data, errors);
        this.cancelled = cancelled;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
