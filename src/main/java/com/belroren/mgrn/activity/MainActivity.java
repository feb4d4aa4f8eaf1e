package com.belroren.mgrn.activity;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import app.core.common.MessageStrings;
import app.core.common.ui.BackPressResetTask;
import app.core.common.ui.DrawerController;
import app.grn.receipt.DrawerActivity;

import java.util.concurrent.TimeUnit;

public class MainActivity extends DrawerActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tag from the intent applies only on first creation. On recreation the controller
        // keeps its restored state.
        if (savedInstanceState == null) {
            String tag = getIntent().getStringExtra("defaultDrawerTag");
            if (!TextUtils.isEmpty(tag)) {
                drawerController.defaultDrawerTag = tag;
            }
        }
    }

    @Override
    public void onBackPressed() {
        DrawerController controller = drawerController;
        // Back first closes the drawer or pops the fragment back stack. Next it returns to the
        // first drawer item, and only then offers to exit.
        if (!controller.drawer.closeIfOpen() && !controller.activity.getSupportFragmentManager().Z()) {
            if (controller.selectedPosition != 0 && controller.items.size() > 0) {
                controller.selectItem(0);
            } else if (!controller.activity.isFinishing()) {
                // a second back press within two seconds finishes the activity
                if (!controller.backPressedOnce) {
                    Toast.makeText(controller.activity, MessageStrings.press_again_to_exist, Toast.LENGTH_SHORT).show();
                    controller.backPressedOnce = true;
                    // backPressedOnce is set, and a reset task is posted 2000 ms later. A second
                    // press before then finishes the activity.
                    new Handler().postDelayed(new BackPressResetTask(controller), TimeUnit.SECONDS.toMillis(2L));
                } else {
                    controller.activity.finish();
                }
            }
        }
    }
}
