/*
 * The activity fills menuItems and adapter, then calls syncState, which either restores the saved
 * selection or picks the default item. Every selection passes through selectItem, which starts an
 * activity or swaps a fragment into the content frame. For fragment items, markSelected then
 * updates selectedPosition, the list highlight and the action bar. menuItems holds every item but
 * adapter.items holds only the visible ones, so positions are converted between the two lists with
 * indexOf. changePassword is a background operation whose outcome comes back as a ConfigResult.
 */
package app.auth.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import app.log.AppLogger;
import app.mobile.commons.adapter.MenuAdapter;
import app.network.ApiRequest;
import app.network.LogBuffer;
import app.network.model.http.RequestBody;
import app.util.ActionData;
import app.util.AppHelpers;
import app.util.ConfigResult;

import com.belroren.mcommons.model.User;
import com.belroren.mcommons.widget.CustomToolbar;
import com.belroren.mcommons.widget.NavigationDrawer;
import com.coinsglobal.poreceipts.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The navigation drawer of an activity: its views, its menu items, which item is selected and the
 * fixed entries (info, change company) it may show. A fragment item is shown in the content frame
 * under its tag; an activity item starts its activity.
 */
public class ActivityHost {

    /**
     * The operation (executeOperation) that changes the user's password; params[1] is the current
     * password, params[2] the new one.
     */
    public static final int OP_CHANGE_PASSWORD = -2130706420;

    public final BaseActivity<?, ?> activity;
    public final boolean showInfo;
    public final boolean showChangeCompany;

    public NavigationDrawer drawerLayout;
    public CustomToolbar toolbar;
    public ViewGroup drawerContainer;
    public RecyclerView drawerList;
    public ActionBar actionBar;
    /**
     * Holds every item, hidden or not; selectedPosition and selectItem index into this list, never
     * into adapter.items.
     */
    public List<PreferenceItem> menuItems;
    /**
     * Its items list holds only the visible items, and its counts map holds the badge number for
     * each tag.
     */
    public MenuAdapter adapter;
    /**
     * Closes the drawer once an item is tapped.
     */
    public boolean autoCollapse = true;
    public ActionBarDrawerToggle drawerToggle;
    /**
     * Index in menuItems of the shown item; -1 for none.
     */
    public int selectedPosition = -1;
    public boolean disabled;
    public boolean doubleBackExitPressed;
    /**
     * Tag of the item to show at the first start instead of the first item.
     */
    public String defaultDrawerTag;
    /**
     * The listener receives back stack changes only once it is added to the fragment manager;
     * syncState also calls it once directly.
     */
    public final BackStackListener backStackListener = new BackStackListener();

    public ActivityHost(BaseActivity<?, ?> activity, boolean showInfo, boolean showChangeCompany) {
        this.activity = activity;
        this.showInfo = showInfo;
        this.showChangeCompany = showChangeCompany;
    }

    /**
     * Appends an item to the menu; hidden items can be selected but are not listed in the drawer.
     */
    public void addItem(PreferenceItem item) {
        // menuItems and adapter start out null, so the activity must set both before the first
        // item is added.
        menuItems.add(item);
        if (!item.hidden) {
            adapter.items.add(item);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows the item at the position of menuItems: its fragment in the content frame (anything
     * stacked over the content is dropped), or its activity.
     */
    public void selectItem(int position) {
        PreferenceItem item = menuItems.get(position);
        // An activity item returns before markSelected, so selectedPosition and the highlight stay
        // on the previous item.
        if (!item.targetIsFragment) {
            Intent intent = new Intent();
            intent.setClassName(activity, item.target);
            if (item.arguments != null) {
                intent.putExtras(item.arguments);
            }
            // FLAG_ACTIVITY_CLEAR_TOP finishes the activities above an instance of the target
            // already in the task, instead of stacking another copy on top.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // runOnUiThread runs the runnable at once when already on the UI thread and posts it
            // otherwise.
            activity.runOnUiThread(new StartIntentRunnable(this, intent, false));
            return;
        }
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // Popping with a null name and POP_BACK_STACK_INCLUSIVE empties the whole back stack, so
        // overlays such as the info screen are gone before the content changes.
        fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        Fragment fragment = fragmentManager.findFragmentByTag(item.tag);
        // A fragment is reused only when one with this tag exists and its item is already
        // selected. Example: with selectedPosition 2, tapping item 2 keeps its fragment and state;
        // tapping item 3 always builds a new instance, even if a fragment with that tag exists.
        if (fragment == null || position != selectedPosition) {
            // Fragment.instantiate creates the class named by item.target through reflection and
            // gives it item.arguments as its arguments.
            fragment = Fragment.instantiate(activity, item.target, item.arguments);
            fragmentManager.beginTransaction()
                    .replace(R.id.mcm_activity_content, fragment, item.tag)
                    .commit();
        }
        markSelected(position);
    }

    /**
     * Selects the item of defaultDrawerTag, or the first item when there is none.
     */
    public void selectDefaultItem() {
        if (menuItems.isEmpty()) {
            return;
        }
        // An unknown tag makes indexOf return -1, which falls back to item 0, just as a null
        // defaultDrawerTag does.
        int position = defaultDrawerTag == null ? -1 : menuItems.indexOf(new PreferenceItem(defaultDrawerTag));
        selectItem(position == -1 ? 0 : position);
    }

    /**
     * Records the selection, highlights it in the list and shows its summary and subtitle in the
     * action bar.
     */
    public void markSelected(int position) {
        PreferenceItem item = menuItems.get(position);
        selectedPosition = position;
        // The highlight uses the adapter's own index. Example: with menuItems [A hidden, B, C],
        // position 2 is C, which is adapter row 1; a hidden item gives -1.
        adapter.setSelectedPosition(adapter.items.indexOf(item));
        activity.setTitle(item.summary);
        if (actionBar != null) {
            actionBar.setSubtitle(item.subtitle);
        }
    }

    /**
     * Shows count as the badge of the item with the tag.
     */
    public void refreshFragment(String tag, int count) {
        // Badges are keyed by tag, so every item that shares the tag shows the same count, and the
        // whole list is redrawn.
        adapter.counts.put(tag, count);
        adapter.notifyDataSetChanged();
    }

    /**
     * After onCreate: restores the selection and flags saved by DrawerActivity, or selects the
     * default item at the first start; then brings the toggle in line with the back stack.
     */
    public void syncState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // The saved index is checked against the menu as it was rebuilt; a missing or
            // out-of-range index leaves nothing selected. Only markSelected runs here, because the
            // fragment manager restores the shown fragment by itself.
            int position = savedInstanceState.getInt("DAD:SELECTED_POS_KEY", -1);
            disabled = savedInstanceState.getBoolean("DAD:DISABLE_KEY", false);
            doubleBackExitPressed = savedInstanceState.getBoolean("DAD:DOUBLE_BACK_TO_EXIT_PRESSED_KEY", false);
            if (position >= 0 && position < menuItems.size()) {
                markSelected(position);
            }
        } else {
            selectDefaultItem();
        }
        // Called directly so the toggle matches the back stack as it stands now, even when no
        // change event has fired; it does nothing until drawerToggle is set.
        backStackListener.onBackStackChanged();
    }

    /**
     * Runs in the background (executeOperation): asks the back end to change the signed-in user's
     * password, which checks it against the user's password rules; the stored password follows.
     */
    public ConfigResult changePassword(String oldPassword, String newPassword) {
        List<ActionData> errors = new ArrayList<>();
        // The request id links this request to its entry in LogBuffer.responses, which the finally
        // block removes on every path.
        String requestId = activity.app.communicationHelper.newRequestId();
        try {
            JSONObject data = new JSONObject();
            data.put("oldPassword", oldPassword);
            data.put("newPassword", newPassword);
            ApiRequest request = new ApiRequest(requestId, "M1xSession", "ChangePassword");
            request.stayLoggedIn = true;
            request.content = new RequestBody(data.toString());
            request.execute();
            // On failure the result carries null data and the network error, and the stored
            // password is left untouched.
            if (!LogBuffer.isSuccessful(requestId)) {
                AppHelpers.addNetworkError(errors, LogBuffer.getError(requestId));
                return new ConfigResult(null, errors);
            }
        } catch (JSONException e) {
            AppHelpers.logRequestBuildFailure("M1xSession", "ChangePassword", e);
            errors.add(new ActionData(e.toString()));
            return new ConfigResult(null, errors);
        } finally {
            // Runs on success and on both failure returns, so no response entry is left behind for
            // this id.
            LogBuffer.responses.remove(requestId);
        }
        // The saved session changes only after the back end accepted the new password; with no
        // session user nothing is stored, but the result still reports success.
        User user = activity.app.getSessionUser();
        if (user != null) {
            user.password = newPassword;
            activity.app.saveSession(activity.app.session);
        }
        AppLogger.info("ActivityHost", "Password changed", null);
        return new ConfigResult(Boolean.TRUE);
    }

    /**
     * Passes a tap on a drawer row to the host.
     */
    public class MenuCallback {
        public void onItemSelected(int adapterPosition, boolean collapse) {
            // adapterPosition counts visible rows only, so it is mapped through the item back to
            // its menuItems index. Example: with a hidden first item, row 0 becomes position 1.
            selectItem(menuItems.indexOf(adapter.items.get(adapterPosition)));
            if (collapse) {
                drawerLayout.closeDrawer(drawerContainer);
            }
        }
    }

    /**
     * While something is stacked over the content (e.g. the app info), the toolbar shows the up
     * arrow instead of the drawer indicator.
     */
    public class BackStackListener implements FragmentManager.OnBackStackChangedListener {
        @Override
        public void onBackStackChanged() {
            if (drawerToggle != null) {
                // With zero entries the content itself is showing, so the drawer indicator comes
                // back; any entry switches the toolbar to the up arrow.
                drawerToggle.setDrawerIndicatorEnabled(activity.getSupportFragmentManager().getBackStackEntryCount() == 0);
                // syncState redraws the indicator in its new mode.
                drawerToggle.syncState();
            }
        }
    }
}
