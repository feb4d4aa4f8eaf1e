/*
 * Main drawer screen: it may take a default drawer tag from the launching intent, and it handles
 * back presses in layers. Back closes an open drawer, then pops the fragment back stack, then
 * returns to the first drawer item. Only on the first item does it ask for a second press within
 * two seconds before finishing.
 */
package com.belroren.mgrn.activity;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import app.auth.ui.ActivityHost;
import app.core.common.ui.BackPressResetTask;
import app.grn.receipt.DrawerActivity;

import com.coinsglobal.poreceipts.R;

import java.util.concurrent.TimeUnit;

public class MainActivity extends DrawerActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The intent's tag is applied only on first creation; after recreation it is not applied
        // again, and a missing or empty tag keeps the controller's default.
        if (savedInstanceState == null) {
            String tag = getIntent().getStringExtra("defaultDrawerTag");
            if (!TextUtils.isEmpty(tag)) {
                drawerController.defaultDrawerTag = tag;
            }
        }
    }

    @Override
    public void onBackPressed() {
        ActivityHost controller = drawerController;
        // Each earlier step that did something ends the handling: a drawer that was closed, or a
        // fragment that was popped.
        if (!controller.drawerLayout.closeIfOpen() && !controller.activity.getSupportFragmentManager().popBackStackImmediate()) {
            // From any drawer item other than the first, back selects item 0 instead of exiting,
            // provided the menu has items.
            if (controller.selectedPosition != 0 && controller.menuItems.size() > 0) {
                controller.selectItem(0);
            } else if (!controller.activity.isFinishing()) {
                // a second back press within two seconds finishes the activity
                if (!controller.doubleBackExitPressed) {
                    Toast.makeText(controller.activity, R.string.press_again_to_exist, Toast.LENGTH_SHORT).show();
                    controller.doubleBackExitPressed = true;
                    // doubleBackExitPressed is set, and a reset task is posted 2000 ms later. A second
                    // press before then finishes the activity.
                    new Handler().postDelayed(new BackPressResetTask(controller), TimeUnit.SECONDS.toMillis(2L));
                } else {
                    controller.activity.finish();
                }
            }
        }
    }
}
