package app.auth.ui;

/**
 * Keeps the dialogs an activity shows, one per dialog type.
 */
public interface DialogManager {
    /** Closes the dialog of this type, if one is showing. */
    void dismiss(int type);
}
