/*
 * Connects the action-bar search field to the criteria that drive a list. Typed text is taken one
 * main-loop turn later, compared with the current criteria and handed on through deliver, while
 * expanding and collapsing the item notify the owner and the host. Criteria are stored only
 * through setCriteria or the saved state read in onCreate; deliver passes them on without keeping
 * them. The menu methods rely on onCreateOptionsMenu having set searchItem and searchView, and
 * release clears both along with any posted work, so the menu methods then do nothing.
 */
package app.search;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.coinsglobal.poreceipts.R;

import app.auth.ui.BaseFragment;
import app.model.SearchConfig;
import app.model.SearchCriteria;
import app.util.ConfigResult;

/**
 * The search of one list fragment: a search field in the action bar (menu item mcm_menu_search) and
 * the criteria it and the choices panel build. Changes go to the listener (a SearchHost: the owner
 * itself, its parent fragment or its activity), which passes them on to the lists; opening and
 * closing the search is also told to the owner.
 * <p>
 * The owner forwards its lifecycle (onAttach, onCreate, onCreateOptionsMenu, onOptionsItemSelected,
 * release), saves {@link #searchVisible} and {@link #criteria} under {@link #STATE_VISIBLE} and
 * {@link #STATE_CRITERIA}, and passes its background operations ({@link #executeOperation}) and
 * events ({@link #handleEvent}) on. The first criteria (restored, or the config's defaults) are
 * delivered through the owner's task runner as operation {@link #OP_SEARCH}, so they reach the
 * list after the tasks the screen started before (its first syncs).
 */
public class SearchHelper implements MenuItem.OnActionExpandListener, SearchView.OnQueryTextListener {

    /** The operation that delivers the first criteria: (OP_SEARCH, helper id, criteria). */
    public static final int OP_SEARCH = -2080374783;
    public static final String STATE_VISIBLE = "mcm:search_visible";
    public static final String STATE_CRITERIA = "mcm:search_criteria";

    public final BaseFragment<?> owner;
    /** Tells this helper's requests from those of other helpers of the same receiver. */
    public final long id;
    public final SearchConfig config;
    /** Gets the criteria changes and shows the panel; the owner's activity when not set before onAttach. */
    public SearchHost listener;
    /** The current criteria; null until the first ones are delivered. */
    public SearchCriteria criteria;
    public boolean searchVisible;
    /** The colour the search icon is tinted with; 0 for none. */
    public int tintColor;
    public MenuItem searchItem;
    public SearchView searchView;
    /** Set while the field is filled from the criteria, so that text is not taken as typed. */
    public boolean restoringQuery;
    /**
     * Bound to the main looper, so posted runnables run on the UI thread after the current
     * callback has returned.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The bound makes the owner both a fragment and a SearchListener, so the casts to
     * SearchListener below cannot fail.
     */
    public <F extends BaseFragment<?> & SearchListener> SearchHelper(F owner, long id, SearchConfig config) {
        this.owner = owner;
        this.id = id;
        this.config = config;
    }

    /** Without a listener set before, the activity becomes the listener when it is a SearchHost. */
    public void onAttach(Activity activity) {
        if (listener == null && activity instanceof SearchHost) {
            listener = (SearchHost) activity;
        }
    }

    /**
     * Restores the search from the owner's saved state and queues the delivery of the first
     * criteria ({@link #OP_SEARCH}).
     */
    public void onCreate(Bundle savedInstanceState) {
        // Without this the fragment's onCreateOptionsMenu is never called and the search item
        // never appears.
        owner.setHasOptionsMenu(true);
        if (savedInstanceState != null) {
            searchVisible = savedInstanceState.getBoolean(STATE_VISIBLE);
            criteria = savedInstanceState.getParcelable(STATE_CRITERIA);
        }
        // With no saved criteria the config's defaults are sent, but criteria itself stays null
        // until the listener stores what is delivered.
        owner.showLoading(false, OP_SEARCH, id, criteria != null ? criteria : config.createCriteria());
    }

    /** Answers {@link #OP_SEARCH} for this helper with a copy of its criteria; null for other operations. */
    public ConfigResult executeOperation(Object... params) {
        // All three must match: params[0] must be an Integer and params[1] a Long equal to id, so
        // an Integer with the same value, or another helper's id, gives null.
        if (params.length == 3 && Integer.valueOf(OP_SEARCH).equals(params[0])
                && Long.valueOf(id).equals(params[1]) && params[2] instanceof SearchCriteria) {
            return new ConfigResult((Object) new SearchCriteria((SearchCriteria) params[2]));
        }
        return null;
    }

    /** Delivers the criteria of a finished {@link #OP_SEARCH}; true when the event was that one. */
    public boolean handleEvent(int type, int key, Object data) {
        // Any other type or key is left for the owner's other handlers.
        if (type != -2 || key != OP_SEARCH) {
            return false;
        }
        // An OP_SEARCH event without criteria is still reported as handled, but nothing is
        // delivered.
        if (data instanceof SearchCriteria) {
            deliver((SearchCriteria) data);
        }
        return true;
    }

    public void setCriteria(SearchCriteria criteria) {
        this.criteria = criteria;
    }

    /** The current criteria, or the config's defaults before the first ones arrived. */
    public SearchCriteria getCriteria() {
        // A fresh default object on each call while criteria is null; it is never stored here.
        return criteria != null ? criteria : config.createCriteria();
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Each call inflates the menu again; searchItem and searchView then point at the new item,
        // which the posted checks compare against.
        inflater.inflate(R.menu.mcm_search, menu);
        searchItem = menu.findItem(R.id.mcm_menu_search);
        searchView = (SearchView) searchItem.getActionView();
        searchView.setQueryHint(owner.getString(R.string.mcm_search_hint));
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // A field shown in the item's place (see onOptionsItemSelected) closes the search.
                if (searchItem != null && !searchItem.isActionViewExpanded()) {
                    // Puts back the flags changed by onOptionsItemSelected, and calls the collapse
                    // handler directly because no collapse event comes for an item that never
                    // expanded.
                    searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
                    onMenuItemActionCollapse(searchItem);
                }
                // False lets the SearchView run its own close, clearing the text and iconifying
                // the field.
                return false;
            }
        });
        searchItem.setOnActionExpandListener(this);
        applyTintColor();
        if (searchVisible) {
            // The search was open: open it again with the text it had, once the menu is in the
            // action bar (only then can its item expand).
            final MenuItem item = searchItem;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Skipped when the menu was rebuilt meanwhile, the search was closed, or the
                    // item is already open.
                    if (item != searchItem || !searchVisible || item.isActionViewExpanded()) {
                        return;
                    }
                    // Set around both calls so that the text changes from opening the field and
                    // from setQuery are not taken as typed.
                    restoringQuery = true;
                    onOptionsItemSelected(item);
                    // The false argument only fills the field, without submitting the query.
                    searchView.setQuery(getCriteria().searchText, false);
                    restoringQuery = false;
                }
            });
        }
    }

    /**
     * Opens the search for its own menu item; false for any other item. A menu that can't expand
     * the item (a screen part's own ActionMenuView) shows the search field in the item's place.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (searchItem != null && item.getItemId() == R.id.mcm_menu_search) {
            // expandActionView returns false when the item cannot expand; the field is then shown
            // always and opened in place.
            if (!item.expandActionView()) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                searchView.setIconified(false);
            }
            // True claims the click even when the field was shown in place.
            return true;
        }
        return false;
    }

    /**
     * Tints the search icon, and the text, hint and close button of the field shown in its place,
     * with {@link #tintColor} (two-pane headers on a light background).
     */
    public void applyTintColor() {
        if (searchItem == null || tintColor == 0 || searchItem.getIcon() == null) {
            return;
        }
        // mutate keeps the tint from reaching other users of the same icon drawable; searchView is
        // non-null here because it is set and cleared together with searchItem.
        Drawable icon = DrawableCompat.wrap(searchItem.getIcon().mutate());
        DrawableCompat.setTint(icon, tintColor);
        searchItem.setIcon(icon);
        TextView text = searchView.findViewById(R.id.search_src_text);
        text.setTextColor(tintColor);
        text.setHintTextColor(tintColor);
        ((ImageView) searchView.findViewById(R.id.search_close_btn)).setColorFilter(tintColor);
    }

    /** Lays the cards out in the screen's number of columns (integer mcm_cards_layout_span_count). */
    public void setupList(RecyclerView list) {
        // A layout manager already set is kept, so calling this again does not reset the list's
        // layout.
        if (list.getLayoutManager() == null) {
            int spanCount = list.getResources().getInteger(R.integer.mcm_cards_layout_span_count);
            list.setLayoutManager(new StaggeredGridLayoutManager(spanCount, StaggeredGridLayoutManager.VERTICAL));
        }
    }

    /** Records whether the search is open and brings the list back to its first row. */
    public void setSearchVisible(boolean visible, RecyclerView list) {
        searchVisible = visible;
        if (list != null) {
            // Stopping a running fling first keeps it from carrying the list away from the first
            // row.
            list.stopScroll();
            list.scrollToPosition(0);
        }
    }

    /** The owner is going away: forgets the menu and the pending text changes. */
    public void release() {
        // A null token removes every posted runnable, including a pending menu restore and pending
        // text changes.
        handler.removeCallbacksAndMessages(null);
        if (searchView != null) {
            searchView.setOnQueryTextListener(null);
        }
        if (searchItem != null) {
            searchItem.setOnActionExpandListener(null);
        }
        searchView = null;
        searchItem = null;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        // Set first, so text changes posted from now on pass the check in onQueryTextChange.
        searchVisible = true;
        ((SearchListener) owner).onSearchRefresh();
        SearchHost host = getHost();
        if (host != null) {
            host.onSearchOpened();
            // The panel opens with the criteria in force, or the defaults before any were
            // delivered.
            host.onSearchConfigChanged(config, getCriteria());
        }
        // True lets the item expand.
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        searchVisible = false;
        ((SearchListener) owner).onSearchDismissed();
        SearchHost host = getHost();
        if (host != null) {
            host.onSearchCleared();
        }
        // Closing the search shows the list as it was before: the starting criteria.
        SearchCriteria defaults = config.createCriteria();
        // Example: when only the search text differs from the defaults, closing delivers the
        // defaults and the text is dropped; with unchanged criteria nothing is delivered.
        if (!defaults.equals(getCriteria())) {
            deliver(defaults);
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        if (searchView != null) {
            // The text was already delivered as it was typed, so submitting only drops the focus;
            // true stops the view's default submit handling.
            searchView.clearFocus();
        }
        return true;
    }

    /**
     * Takes typed text on the next main-loop turn, and only while this item's search is still
     * open (expanded, or shown in place): a search field being closed (also when the menu is
     * rebuilt) clears its text, which is not the user's.
     */
    @Override
    public boolean onQueryTextChange(final String newText) {
        // Text set while the search is being restored is ignored.
        if (restoringQuery) {
            return true;
        }
        // Captured now, so a change made before the menu was rebuilt is dropped when the post
        // runs.
        final MenuItem item = searchItem;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // && binds tighter than ||, so the last test drops only a field that is neither
                // expanded nor opened in place, i.e. still an icon; checking on the posted turn
                // catches a field closed in between.
                if (!searchVisible || item == null || item != searchItem
                        || !item.isActionViewExpanded() && searchView.isIconified()) {
                    return;
                }
                SearchCriteria current = getCriteria();
                // TextUtils.equals treats null and "" as different, so going from no text to an
                // empty field still delivers once.
                if (TextUtils.equals(current.searchText, newText)) {
                    return;
                }
                // A copy, so the criteria held now are not altered before the listener stores the
                // new ones.
                SearchCriteria changed = new SearchCriteria(current);
                changed.searchText = newText;
                deliver(changed);
                SearchHost host = getHost();
                if (host != null) {
                    // The panel builds its changes on the latest criteria.
                    host.onSearchConfigChanged(config, changed);
                }
            }
        });
        return true;
    }

    /** The listener, else the owner when it shows its own panel. */
    public SearchHost getHost() {
        if (listener != null) {
            return listener;
        }
        // Null when neither is a SearchHost; deliver then goes to the owner directly.
        return owner instanceof SearchHost ? (SearchHost) owner : null;
    }

    /** Hands new criteria to the host, which passes them on to its lists (or to the owner without one). */
    public void deliver(SearchCriteria newCriteria) {
        SearchHost host = getHost();
        if (host != null) {
            host.onFilterChanged(newCriteria);
        } else {
            ((SearchListener) owner).onFilterChanged(newCriteria);
        }
    }
}
