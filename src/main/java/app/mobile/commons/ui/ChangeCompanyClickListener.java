/*
 * Keeps the host, the application and the user. A click closes the drawer if it is open, then asks
 * host.activity to show the list dialog of user.companies under the change-company title; the
 * switch itself is left to the dialog result.
 */
package app.mobile.commons.ui;

import android.view.View;

import app.auth.ui.ActivityHost;
import app.auth.ui.BaseApplication;

import com.belroren.mcommons.model.User;
import com.coinsglobal.poreceipts.R;

/**
 * The drawer's change-company entry: lists the user's companies (list dialog -1, subtype
 * -2130706421); BaseActivity.onDialogResult switches to the chosen one.
 */
public class ChangeCompanyClickListener implements View.OnClickListener {

    public final ActivityHost host;
    public final BaseApplication<?> app;
    public final User user;

    public ChangeCompanyClickListener(ActivityHost host, BaseApplication<?> app, User user) {
        this.host = host;
        this.app = app;
        this.user = user;
    }

    @Override
    public void onClick(View view) {
        host.drawerLayout.closeIfOpen();
        host.activity.showDialog(-1, -2130706421, user.companies, app.getString(R.string.change_company));
    }
}
