/*
 * Reduces TextWatcher to a single callback: the before and during hooks do nothing, and
 * afterTextChanged passes the Editable's text as a String once the edit is applied.
 */
package app.mobile.commons.text;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * A TextWatcher that hands each change on as the field's whole text: subclasses override
 * {@link #onTextChanged(String)}, which runs after every edit.
 */
public abstract class BaseTextWatcher implements TextWatcher {

    /**
     * Called after each change with the complete current text of the field.
     */
    public abstract void onTextChanged(String text);

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        onTextChanged(s.toString());
    }
}
