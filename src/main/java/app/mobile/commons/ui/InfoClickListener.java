/*
 * Shows AppInfoFragment in the content area when the drawer's info entry is tapped.
 */
package app.mobile.commons.ui;

import android.support.v4.app.FragmentManager;
import android.view.View;

import app.auth.ui.ActivityHost;
import app.auth.ui.AppInfoFragment;

import com.coinsglobal.poreceipts.R;

/**
 * The drawer's info entry: closes the drawer and shows the app information over the content;
 * back returns to the content.
 */
public class InfoClickListener implements View.OnClickListener {

    public final ActivityHost host;

    public InfoClickListener(ActivityHost host) {
        this.host = host;
    }

    @Override
    public void onClick(View view) {
        // Closing the drawer first keeps it from covering the fragment.
        host.drawerLayout.closeIfOpen();
        FragmentManager fragmentManager = host.activity.getSupportFragmentManager();
        // The tag check stops repeated taps from stacking a second copy. addToBackStack makes back
        // restore the replaced content instead of leaving the activity.
        if (fragmentManager.findFragmentByTag("AppInfoFragment") == null) {
            fragmentManager.beginTransaction()
                    .replace(R.id.mcm_activity_content, new AppInfoFragment(), "AppInfoFragment")
                    .addToBackStack(null)
                    .commit();
        }
    }
}
