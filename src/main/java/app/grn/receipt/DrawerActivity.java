/*
 * Hosts receipt screens inside a navigation drawer: onCreate builds the drawer views through an
 * ActivityHost, reads configuration flags into the show fields and calls rebuildNavigationMenu to
 * add one item per enabled flag. handleAction re-reads those flags for request code -2147483645
 * and, when any differ, removes the selected fragment, empties the menu and rebuilds it. On each
 * onStart a SummaryCountLoader counts the user's GRN_History rows in loadInBackground, and
 * onLoadFinished hands the pair to updateCounts, which refreshes the summary and on-hold
 * fragments. Most members read drawerController, so onCreate must have run first.
 */
package app.grn.receipt;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import android.support.v4.widget.DrawerLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.coinsglobal.poreceipts.R;
import app.mobile.commons.adapter.MenuAdapter;
import app.util.AppHelpers;
import app.util.ApplicationModel;
import app.util.AsyncDataLoader;
import app.util.ConfigResult;
import app.auth.ui.ActivityHost;
import app.auth.ui.BaseApplication;
import app.mobile.commons.ui.ChangeCompanyClickListener;
import app.mobile.commons.ui.ChangePasswordClickListener;
import app.mobile.commons.ui.DrawerToggle;
import app.mobile.commons.ui.InfoClickListener;
import app.mobile.commons.ui.LogoutClickListener;
import app.auth.ui.PreferenceItem;
import app.mobile.commons.ui.RefreshRunnable;
import app.auth.ui.SettingsClickListener;
import app.cache.CacheHelper;
import app.cache.PurchaseOrderSync;
import app.cache.SubmittedGrnColumns;
import app.grn.model.LongPair;

import com.belroren.mcommons.model.User;
import com.belroren.mcommons.widget.CustomToolbar;
import com.belroren.mcommons.widget.NavigationDrawer;
import com.belroren.mgrn.MgrnApplication;
import com.belroren.mgrn.activity.NavMenu;

import java.util.ArrayList;

/**
 * Common Grn based activity with slide in Navigation bar
 */
public abstract class DrawerActivity extends GrnReceiptActivity implements LoaderManager.LoaderCallbacks<LongPair> {

    /**
     * Last pair delivered by the loader: first is the count of rows neither on hold nor deleted,
     * second the on-hold count; it stays LongPair.EMPTY until the first load finishes.
     */
    public LongPair counts = LongPair.EMPTY;

    @Override
    public boolean handleAction(int requestCode, boolean success) {

        switch (requestCode) {
            // For this request code the drawer is rebuilt only when a configuration flag now
            // differs from the field holding it; every other code goes to the default branch.
            case -2147483645:

                // detect whether any of the navigation menu flags have changed; they follow the
                // same rules as in onCreate
                boolean summary = showPoReceipts && ((MgrnApplication) app).getConfigBoolean("GRNSUMMARY", null);
                // && binds tighter than ||, so showRequisitions alone enables contracts, which
                // matches onCreate forcing showContracts to true when requisitions are shown.
                boolean forContracts = showPoReceipts && ((MgrnApplication) app).getConfigBoolean("GRNFORCONTRACTS", null) || showRequisitions;
                boolean forStockLocations = showPoReceipts && ((MgrnApplication) app).getConfigBoolean("GRNFORSTOCKLOCATIONS", null);
                boolean forOverheadDepartments = showPoReceipts && ((MgrnApplication) app).getConfigBoolean("GRNFOROVERHEADDEPARTMENTS", null);
                boolean onHold = showPoReceipts && ((MgrnApplication) app).getConfigBoolean("GRNONHOLD", null);
                // Nothing changed: break skips the rebuild but still reaches super.handleAction
                // below.
                if (summary == showSummary &&
                        forContracts == showContracts &&
                        forStockLocations == showStockLocations &&
                        forOverheadDepartments == showOverheadDepartments &&
                        onHold == showOnHold) {
                    break;
                }

                // The new flags are stored before the rebuild, since rebuildNavigationMenu reads
                // these fields to choose which items to add.
                showSummary = summary;
                showContracts = forContracts;
                showStockLocations = forStockLocations;
                showOverheadDepartments = forOverheadDepartments;
                showOnHold = onHold;

                // IMP: we are currently displaying the navigation menu if a fragment is selected . before removing the menu items remove the current fragment
                // Both checks guard remove(): -1 means nothing is selected, and removing from an
                // empty list would throw.
                if (drawerController.selectedPosition != -1 && !drawerController.menuItems.isEmpty()) {
                    // Removing by the selected index drops that item and yields its tag, used
                    // below to find the fragment it showed; the selection is then reset to -1 on
                    // both the host and the adapter so neither points at a removed row.
                    PreferenceItem item = drawerController.menuItems.remove(drawerController.selectedPosition);
                    drawerController.selectedPosition = -1;
                    drawerController.adapter.setSelectedPosition(drawerController.selectedPosition);
                    // Remove current fragment
                    String tag = item.tag;
                    FragmentManager fragmentManager = drawerController.activity.getSupportFragmentManager();
                    Fragment fragment = fragmentManager.findFragmentByTag(tag);
                    if (fragment != null) {
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        transaction.remove(fragment);
                        // The fragment removal is committed before the menu lists are emptied and
                        // rebuilt.
                        transaction.commit();
                    }
                }

                // Both the adapter's row list and the host's menuItems are emptied before
                // rebuildNavigationMenu appends new items, since that method only adds.
                drawerController.adapter.items.clear();
                // notify the adapter's observers that the data changed
                drawerController.adapter.notifyDataSetChanged();
                drawerController.menuItems.clear();

                // refresh menu list as well as display summary
                rebuildNavigationMenu();

                // RefreshRunnable is posted to the main looper, so it runs after this handler
                // returns rather than inside the current call.
                new Handler(Looper.getMainLooper()).post(new RefreshRunnable(drawerController));

                break;

            default:
                break;
        }
        // super.handleAction runs for every request code, including after a rebuild; this method
        // returns false in every case.
        super.handleAction(requestCode, success);
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // let the drawer toggle react to the configuration change
        final ActionBarDrawerToggle drawerToggle = drawerController.drawerToggle;
        // The toggle is told about the new configuration and then resynced so its indicator
        // matches the drawer's current open or closed state.
        drawerToggle.onConfigurationChanged(newConfig);
        drawerToggle.syncState();
    }

    /**
     * Holds the drawer views, menu list, adapter, toggle and selected position; it is created in
     * onCreate, so any member that reads it needs onCreate to have run.
     */
    public ActivityHost drawerController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host is created first because every view lookup and setup step below goes through
        // its activity field.
        drawerController = new ActivityHost(this, true, true);

        // The layout must be set before the findViewById calls that follow, otherwise they would
        // return null.
        drawerController.activity.setContentView(R.layout.mcm_drawer_activity);

        drawerController.drawerLayout = (NavigationDrawer) drawerController.activity.findViewById(R.id.drawer_layout);
        drawerController.toolbar = (CustomToolbar) drawerController.activity.findViewById(R.id.mcm_activity_toolbar);
        drawerController.drawerContainer = (ViewGroup) drawerController.activity.findViewById(R.id.mcm_drawer);
        drawerController.drawerList = (RecyclerView) drawerController.activity.findViewById(R.id.mcm_drawer_list);
        TextView drawerFooter = (TextView) drawerController.activity.findViewById(R.id.mcm_drawer_footer);

        drawerController.activity.setSupportActionBar(drawerController.toolbar);

        drawerController.actionBar = drawerController.activity.getSupportActionBar();
        // The action bar is fetched a second time into a local so the null check below can guard
        // the home-button setup.
        ActionBar actionBar = drawerController.activity.getSupportActionBar();

        drawerController.menuItems = new ArrayList<PreferenceItem>();
        // The adapter reports selections through an inner MenuCallback of the host and takes its
        // autoCollapse setting.
        drawerController.adapter = new MenuAdapter(drawerController.activity, drawerController.new MenuCallback(), drawerController.autoCollapse);
        drawerController.drawerList.setAdapter(drawerController.adapter);

        // The new toggle is stored in the host and kept as a DrawerToggle local, so the same
        // object serves as the drawer listener and the restore sync below.
        final DrawerToggle drawerToggle =
                (DrawerToggle) (drawerController.drawerToggle = new DrawerToggle(
                        drawerController,
                        drawerController.activity,
                        drawerController.drawerLayout,
                        drawerController.toolbar,
                        R.string.drawer_open,
                        R.string.drawer_close));
        // register the toggle as a drawer listener
        DrawerLayout drawerLayout = drawerController.drawerLayout;
        // Registered as a drawer listener so the toggle follows the drawer as it opens and closes.
        drawerLayout.addDrawerListener(drawerToggle);

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
        // The list's size does not depend on its contents, and a vertical LinearLayoutManager lays
        // out the rows.
        drawerController.drawerList.setHasFixedSize(true);
        drawerController.drawerList.setLayoutManager(new LinearLayoutManager(drawerController.activity));

        final View logout = drawerController.activity.findViewById(R.id.mcm_drawer_logout);
        logout.setOnClickListener(new LogoutClickListener(drawerController));

        // The info entry is hidden by default in the layout flow here and made visible only when
        // the host's showInfo flag is set.
        if (drawerController.showInfo) {
            final View info = drawerController.activity.findViewById(R.id.mcm_drawer_info);
            info.setVisibility(View.VISIBLE);
            info.setOnClickListener(new InfoClickListener(drawerController));
        }

        User sessionUser = drawerController.activity.app.getSessionUser();

        // Change password is offered only with a session user that has password rules and a
        // non-empty stored password; any missing piece leaves the entry hidden.
        final boolean eligibleChangePassword =
                sessionUser != null &&
                        sessionUser.userPasswordRules != null &&
                        !TextUtils.isEmpty(sessionUser.password);
        if (eligibleChangePassword) {
            final View changePassword = drawerController.activity.findViewById(R.id.mcm_change_password);
            changePassword.setVisibility(View.VISIBLE);
            changePassword.setOnClickListener(new ChangePasswordClickListener(drawerController));
        }

        BaseApplication appContext = (BaseApplication) drawerController.activity.getApplication();

        // Change company needs both the host flag and the CHANGECOMPANY configuration value to be
        // true.
        final boolean showChangeCompany =
                drawerController.showChangeCompany && appContext.getConfigBoolean("CHANGECOMPANY", null);

        if (showChangeCompany) {
            final View changeCompany = drawerController.activity.findViewById(R.id.mcm_change_company);
            changeCompany.setVisibility(View.VISIBLE);
            changeCompany.setOnClickListener(new ChangeCompanyClickListener(drawerController, appContext, sessionUser));
        }

        // Settings appears only on a device with fingerprint hardware and at least one enrolled
        // fingerprint, and only when the connection details are unlocked or the user has a
        // password.
        if ((!AppHelpers.isConnectionDetailsLocked(drawerController.activity) || !TextUtils.isEmpty(sessionUser.password))
                && FingerprintManagerCompat.from(drawerController.activity).isHardwareDetected()
                && FingerprintManagerCompat.from(drawerController.activity).hasEnrolledFingerprints()) {
            final View settings = drawerController.activity.findViewById(R.id.mcmDrawerSettings);
            settings.setVisibility(View.VISIBLE);
            settings.setOnClickListener(new SettingsClickListener(drawerController));
        }

        // user label shown in the drawer
        final TextView username = (TextView) drawerController.activity.findViewById(R.id.mcm_drawer_username);
        // The label below uses the session user fetched again from the application context.
        sessionUser = appContext.getSessionUser();
        String label = sessionUser.name;
        // The label falls back from name to personnelData.prPersno to id, each used only when the
        // previous one is empty; e.g. an empty name with prPersno set shows prPersno.
        if (TextUtils.isEmpty(label)) {
            label = sessionUser.personnelData.prPersno;
        }
        if (TextUtils.isEmpty(label)) {
            label = sessionUser.id;
        }
        username.setText(label);

        final TextView appname = (TextView) drawerController.activity.findViewById(R.id.mcm_drawer_appname);
        appname.setText(appContext.getAppLabel());

        // The footer shows the application's version name.
        drawerFooter.setText(appContext.getVersionName());

        FragmentManager fragmentManager = drawerController.activity.getSupportFragmentManager();
        ActivityHost.BackStackListener backstackListener = drawerController.backStackListener;
        // The host's back stack listener is registered so it is called on each fragment back stack
        // change.
        fragmentManager.addOnBackStackChangedListener(backstackListener);

        // After a restore the indicator setting is reapplied and the toggle resynced with the
        // restored drawer state.
        if (savedInstanceState != null) {
            // refresh the toggle state after a restore
            drawerToggle.setDrawerIndicatorEnabled(drawerToggle.isDrawerIndicatorEnabled());
            drawerToggle.syncState();
        }

        // Both hide flags are inverted, so a true GRNHIDEPORECEIPTS or GRNHIDEREQUISITIONS hides
        // that section; they are read after the drawer is built because rebuildNavigationMenu adds
        // items through drawerController.
        showPoReceipts = !((MgrnApplication) app).getConfigBoolean("GRNHIDEPORECEIPTS", null);
        showRequisitions = !((MgrnApplication) app).getConfigBoolean("GRNHIDEREQUISITIONS", null);

        // Section flags are read only when PO receipts are shown; otherwise they keep the boolean
        // default false, except showContracts, which showing requisitions forces on.
        if (showPoReceipts) {
            showContracts = ((MgrnApplication) app).getConfigBoolean("GRNFORCONTRACTS", null);
            showStockLocations = ((MgrnApplication) app).getConfigBoolean("GRNFORSTOCKLOCATIONS", null);
            showOverheadDepartments = ((MgrnApplication) app).getConfigBoolean("GRNFOROVERHEADDEPARTMENTS", null);
            showSummary = ((MgrnApplication) app).getConfigBoolean("GRNSUMMARY", null);
            showOnHold = ((MgrnApplication) app).getConfigBoolean("GRNONHOLD", null);
        }
        if (showRequisitions) {
            showContracts = true;
        }
        // Builds the initial menu from the flags just read.
        rebuildNavigationMenu();

    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The host syncs drawer state after onCreate has fully finished, with the restored bundle,
        // if any.
        drawerController.syncState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true lets the options menu be shown; no items are inflated here.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        drawerController.drawerLayout.isDrawerOpen(drawerController.drawerContainer);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // the drawer toggle handles the home button before the default handling
        boolean eventHandled = false;

        // When the host is disabled the toggle is bypassed and every item goes to super.
        if (!drawerController.disabled) {

            ActionBarDrawerToggle toggle = drawerController.drawerToggle;
            // Only the home item, while the drawer indicator is showing, is given to the toggle;
            // the event then counts as handled whatever the toggle returns.
            if (item != null && item.getItemId() == android.R.id.home && toggle.isDrawerIndicatorEnabled()) {
                toggle.onOptionsItemSelected(item);
                eventHandled = true;
            }

        }

        if (eventHandled) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // super runs first so the framework's state and the drawer values below end up in the same
        // bundle.
        super.onSaveInstanceState(savedInstanceState);

        // selected drawer item index
        savedInstanceState.putInt("DAD:SELECTED_POS_KEY", drawerController.selectedPosition);

        // Disable / enable.
        savedInstanceState.putBoolean("DAD:DISABLE_KEY", drawerController.disabled);
        // The double-back-to-exit flag is saved as well, under its own DAD: key.
        savedInstanceState.putBoolean("DAD:DOUBLE_BACK_TO_EXIT_PRESSED_KEY", drawerController.doubleBackExitPressed);
    }

    /**
     * The drawer's password change (ChangePasswordClickListener) runs here; every other operation
     * is the receipt's.
     */
    @Override
    public ConfigResult executeOperation(Object... params) {
        // params[0] is an Integer operation code; for the password change params[1] and params[2]
        // are cast to String and passed to changePassword in that order.
        if ((Integer) params[0] == ActivityHost.OP_CHANGE_PASSWORD) {
            return drawerController.changePassword((String) params[1], (String) params[2]);
        }
        return super.executeOperation(params);
    }

    @Override
    public boolean handleEvent(int type, int key, Object data) {
        // A type -2 event whose key is the password-change operation shows a short confirmation
        // toast and is consumed; every other event goes to super.
        if (type == -2 && key == ActivityHost.OP_CHANGE_PASSWORD) {
            Toast.makeText(this, R.string.password_changed, Toast.LENGTH_SHORT).show();
            return true;
        }
        return super.handleEvent(type, key, data);
    }

    /**
     * Loads the pair of GRN_History counts for the session user; SubmittedGrnColumns.CONTENT_URI
     * is the URI given to AsyncDataLoader.
     */
    public static class SummaryCountLoader extends AsyncDataLoader<LongPair> {
        public SummaryCountLoader(Context context) {
            super(context, SubmittedGrnColumns.CONTENT_URI);
        }

        @Override
        public LongPair loadInBackground() {
            LongPair result;

            // A Loader keeps the application context, which is cast to MgrnApplication; its
            // communicationHelper is cast to PurchaseOrderSync to reach the user and the cache.
            ApplicationModel applicationModel = (PurchaseOrderSync) ((MgrnApplication) getContext()).communicationHelper;
            User user = applicationModel.user;

            // Counted only when there is a session user
            if (user != null) {
                CacheHelper database = (CacheHelper) applicationModel.cache;
                String domain = user.domain;
                int kco = user.kco;
                String id = user.id;
                // kco is bound as text because rawQuery takes only String arguments.
                String kcoText = Integer.toString(kco);
                // counts of the user's submitted and on-hold GRNs
                Cursor cursor = database.db.rawQuery("SELECT (SELECT count(*) FROM GRN_History WHERE domain=? AND kco =? AND user_id =? AND on_hold =0 AND deleted =0),(SELECT count(*) FROM GRN_History WHERE GRN_History.domain=? AND GRN_History.kco=? AND GRN_History.user_id =? AND GRN_History.on_hold=1)",
                        new String[]{domain, kcoText, id, domain, kcoText, id});
                // The query returns one row with two columns: the first counts rows with on_hold =
                // 0 and deleted = 0, the second counts on_hold = 1 rows whatever their deleted
                // value; the six arguments bind domain, kco and user id once per subquery.
                try {
                    // A null cursor or no first row gives LongPair.EMPTY; e.g. 3 submitted rows
                    // and 1 on-hold row give LongPair(3, 1). The finally block closes the cursor
                    // through the helper even if reading fails.
                    result = cursor != null && cursor.moveToFirst() ? new LongPair(cursor.getLong(0), cursor.getLong(1)) : LongPair.EMPTY;
                } finally {
                    database.closeCursor(cursor);
                }
            } else {
                // With no session user there is nothing to count, so the empty pair is returned.
                result = LongPair.EMPTY;
            }
            return result;
        }
    }

    @Override
    public Loader<LongPair> onCreateLoader(int id, Bundle args) {
        // Every id gets the same loader type; onStart only ever asks for id 0.
        return new DrawerActivity.SummaryCountLoader(this);
    }

    @Override
    public void onLoadFinished(Loader<LongPair> loader, LongPair data) {
        // Each finished load replaces counts and refreshes the visible sections.
        updateCounts(data);
    }

    /**
     * Nothing is taken from the loader beyond the LongPair copied into counts, so a reset needs no
     * cleanup.
     */
    @Override
    public void onLoaderReset(Loader<LongPair> loader) {
    }

    @Override
    public void onStart() {
        super.onStart();
        // restartLoader drops any earlier loader with id 0 and starts a new one, so the counts are
        // recomputed each time the activity starts.
        getSupportLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Update all active counts based on the provided data set.
     */
    public void updateCounts(LongPair counts) {
        // Counts are narrowed from long to int for refreshFragment; e.g. LongPair(5, 2) with both
        // sections shown refreshes SummaryFragment with 5 and OnHoldGrnsFragment with 2, while a
        // hidden section is skipped.
        this.counts = counts;

        if (showSummary) {
            drawerController.refreshFragment("SummaryFragment", (int) counts.first);
        }
        if (showOnHold) {
            drawerController.refreshFragment("OnHoldGrnsFragment", (int) counts.second);
        }
    }

    /**
     * Section flags set in onCreate and handleAction and read by rebuildNavigationMenu and
     * updateCounts.
     */
    public boolean showSummary;
    public boolean showContracts;
    public boolean showStockLocations;
    public boolean showOverheadDepartments;
    /**
     * Not assigned in this class, so it stays false unless set elsewhere; it is passed to each
     * createItem call.
     */
    public boolean includeHidden;
    public boolean showOnHold;
    public boolean showPoReceipts;
    public boolean showRequisitions;

    /**
     * Appends items in a fixed order, contracts, stock locations, overhead departments, on hold,
     * summary, each only if its flag is set; it never clears existing items, so callers must empty
     * the lists first, as handleAction does.
     */
    public final void rebuildNavigationMenu() {

        if (showContracts) {
            drawerController.addItem(NavMenu.CONTRACTS.createItem((MgrnApplication) app, includeHidden));
            // onMenuRebuilt runs right after the contracts item, before the other items are added,
            // and not at all when contracts are hidden.
            onMenuRebuilt();
        }
        if (showStockLocations) {
            drawerController.addItem(NavMenu.STOCK_LOCATIONS.createItem((MgrnApplication) app, includeHidden));
        }
        if (showOverheadDepartments) {
            drawerController.addItem(NavMenu.OVERHEAD_DEPARTMENTS.createItem((MgrnApplication) app, includeHidden));
        }
        if (showOnHold) {
            drawerController.addItem(NavMenu.ON_HOLD.createItem((MgrnApplication) app, includeHidden));
        }
        if (showSummary) {
            drawerController.addItem(NavMenu.SUMMARY.createItem((MgrnApplication) app, includeHidden));
        }
    }

    public void onMenuRebuilt() {
        // hook for subclasses, called after the contracts item is added
    }

}
