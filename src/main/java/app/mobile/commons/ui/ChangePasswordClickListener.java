/*
 * Opens a dialog for the current password and the new one typed twice, and passes both to the
 * host's loading dialog as OP_CHANGE_PASSWORD once they pass a local check. One object handles
 * both clicks. The view click builds the form and keeps it in form. The dialog's OK click reads
 * the three fields back from that same form, so it always follows a view click.
 */
package app.mobile.commons.ui;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.auth.ui.ActivityHost;

import com.belroren.mcommons.model.User;
import com.coinsglobal.poreceipts.R;

/**
 * The drawer's change-password entry: asks for the current and the new password (typed twice),
 * showing the user's password rules, then runs the change (ActivityHost.OP_CHANGE_PASSWORD) in the
 * background; the back end checks the rules.
 */
public class ChangePasswordClickListener implements View.OnClickListener, DialogInterface.OnClickListener {

    public final ActivityHost host;
    /**
     * Holds the form of the most recently opened dialog; each view click replaces it, and the OK
     * handler reads only from it.
     */
    public View form;

    public ChangePasswordClickListener(ActivityHost host) {
        this.host = host;
    }

    @Override
    public void onClick(View view) {
        host.drawerLayout.closeIfOpen();
        User user = host.activity.app.getSessionUser();
        form = LayoutInflater.from(host.activity).inflate(R.layout.mcm_change_password_dialog, null);
        TextView rules = (TextView) form.findViewById(R.id.mcm_password_rules);
        // With no session user, or a user without rules, the text is empty and the next line hides
        // the rules line.
        rules.setText(user == null ? null : user.userPasswordRules);
        rules.setVisibility(TextUtils.isEmpty(rules.getText()) ? View.GONE : View.VISIBLE);
        new AlertDialog.Builder(host.activity)
                .setTitle(R.string.change_password)
                .setView(form)
                .setPositiveButton(android.R.string.ok, this)
                .setNegativeButton(R.string.dialog_cancel, null)
                .show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String current = ((EditText) form.findViewById(R.id.mcm_password_current)).getText().toString();
        String password = ((EditText) form.findViewById(R.id.mcm_password_new)).getText().toString();
        String confirmation = ((EditText) form.findViewById(R.id.mcm_password_confirm)).getText().toString();
        // Only the new password is checked here: if it is empty or differs from the confirmation,
        // the mismatch message shows and nothing is sent. The current password goes on exactly as
        // typed.
        if (TextUtils.isEmpty(password) || !password.equals(confirmation)) {
            host.activity.showDialog(-7, -1, host.activity.getString(R.string.password_mismatch), Boolean.TRUE);
            return;
        }
        host.activity.showLoadingDialog(host.activity, true, null, ActivityHost.OP_CHANGE_PASSWORD, current, password);
    }
}
