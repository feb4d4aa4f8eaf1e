package app.blanket.orders;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import app.auth.ui.BaseActivity;
import app.auth.ui.BaseFragment;

import com.coinsglobal.poreceipts.R;

import java.util.regex.Pattern;

public abstract class ScannerBaseFragment<T extends BaseActivity<?, ?>> extends BaseFragment<T> {

    /**
     * Returns the scanned text only if it has 1 to 100 characters. Otherwise it shows a toast and
     * returns null, and it also returns null when there is no scan result.
     */
    public static String getScannedSdn(int requestCode, Intent data, Context context) {
        c.d.d.a.a_2 result = b.x.t.k0(requestCode, data);

        if (result != null) {
            String text = String.valueOf(result.a);
            int length = text.length();

            // This rejects any backslash, comma, pipe, tilde, single or double quote.
            Pattern p = Pattern.compile("[^\\\\,|~\'\"]+");

            if (length <= 100 && p.matcher(text).matches()) {
                return text;
            } else {
                Toast.makeText(context, R.string.alert_invalid_barcode_sdn_msg,
                        Toast.LENGTH_SHORT)
                        .show();
            }
        }

        return null;
    }

    public void showErrorMessage(int resId) {
        int errorRequestCode = -7;
        String message = getString(resId);
        showDialog(errorRequestCode, -1, message, Boolean.valueOf(true));
    }
}
