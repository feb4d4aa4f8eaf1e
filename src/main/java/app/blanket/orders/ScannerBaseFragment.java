/*
 * Base fragment that adds barcode result checking, a runtime permission helper and a message
 * dialog shortcut to BaseFragment.
 */
package app.blanket.orders;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import app.auth.ui.BaseActivity;
import app.auth.ui.BaseFragment;
import app.util.AppHelpers;

import com.coinsglobal.poreceipts.R;
import com.google.zxing.integration.android.IntentResult;

import java.util.regex.Pattern;

public abstract class ScannerBaseFragment<T extends BaseActivity<?, ?>> extends BaseFragment<T> {

    /**
     * Returns the scanned text only when a scan result exists, the text has 1 to 100 characters
     * and contains no backslash, comma, pipe, tilde or quote; rejected text shows a toast, and
     * every failure returns null. Example: "ABC,1" fails on the comma.
     */
    public static String parseScanResult(int resultCode, Intent data, Context context) {
        IntentResult result = AppHelpers.parseScanResult(resultCode, data);

        if (result != null) {
            String text = String.valueOf(result.getContents());
            int length = text.length();

            Pattern pattern = Pattern.compile("[^\\\\,|~\'\"]+");

            if (length <= 100 && pattern.matcher(text).matches()) {
                return text;
            } else {
                Toast.makeText(context, R.string.alert_invalid_barcode_sdn_msg,
                        Toast.LENGTH_SHORT)
                        .show();
            }
        }

        return null;
    }

    /**
     * True when the permission is granted. Otherwise it asks for it under requestCode, so the
     * answer arrives in onRequestPermissionsResult, and returns false.
     */
    public boolean checkPermission(String permission, int requestCode) {
        if (ContextCompat.checkSelfPermission(getContext(), permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        requestPermissions(new String[]{permission}, requestCode);
        return false;
    }

    public void showErrorMessage(int resId) {
        int messageDialogType = -7;
        String message = getString(resId);
        showDialog(messageDialogType, -1, message, Boolean.TRUE);
    }
}
