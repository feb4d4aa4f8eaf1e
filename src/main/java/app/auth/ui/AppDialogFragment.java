/*
 * Dialog contract: a tag, showing through a fragment manager, and dismissal.
 */
package app.auth.ui;

import android.support.v4.app.FragmentManager;

public interface AppDialogFragment {
    String getTag();

    void show(FragmentManager fragmentManager, String tag);

    void dismiss();
}
