/*
 * Carries an operation's data together with a list of error messages. A result is empty when its
 * data is null and failed when it has at least one error, so a result can be both or neither. The
 * error list is never null.
 */
package app.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The result of an operation: its data and the messages of what went wrong.
 */
public class ConfigResult {
    public final Object data;
    public final List<ActionData> errors;

    public ConfigResult(Object data) {
        this(data, null);
    }

    /** A failed result with its message; null (as in new ConfigResult(null)) is no data and no error. */
    public ConfigResult(ActionData error) {
        this(null, error == null ? null : Collections.singletonList(error));
    }

    public ConfigResult(Object data, List<? extends ActionData> errors) {
        this.data = data;
        // Copying into a new list keeps later changes to the caller's list out of this result. A
        // null list becomes an empty one, so hasError never meets null.
        this.errors = errors == null ? new ArrayList<ActionData>() : new ArrayList<ActionData>(errors);
    }

    /** Whether there is no data. */
    public boolean isEmpty() {
        return data == null;
    }

    public boolean hasError() {
        return !errors.isEmpty();
    }

    /**
     * Returns the internal list itself, so adding to it changes what hasError reports.
     */
    public List<ActionData> getActionData() {
        return errors;
    }
}
