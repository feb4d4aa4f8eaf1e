/*
 * Holds one error for the user as an immutable, serializable pair of code and text.
 */
package app.util;

import java.io.Serializable;

/**
 * A message for the user about an operation that went wrong: an error code (0 when none) and its text.
 */
public class ActionData implements Serializable {
    public static final long serialVersionUID = 1L;

    public final int code;
    public final String message;

    public ActionData(String message) {
        this(0, message);
    }

    public ActionData(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        // Only the text is returned and the code is left out, so a list of these prints as its
        // messages.
        return message;
    }
}
