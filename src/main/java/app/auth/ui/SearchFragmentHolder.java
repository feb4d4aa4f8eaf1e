/*
 * Manages the placeholder view and the SearchPanel inside it; the panel is looked up by
 * SearchPanel.TAG each time rather than held in a field. setSearchFilter shows the placeholder and
 * then updates the existing panel or adds a new one. reset removes the panel and hides the
 * placeholder. Both skip the fragment transaction once the manager's state is saved, since
 * committing then throws, but they still change the placeholder's visibility.
 */
package app.auth.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

import app.model.SearchConfig;
import app.model.SearchCriteria;
import app.search.SearchListener;
import app.search.SearchPanel;

/**
 * Shows a search's choices panel (SearchPanel) in a screen's placeholder view (id
 * search_fragment_placeholder) while the search is open. Held by the SearchHost of a screen of
 * activity type T; {@link #searchListener} is the list the choices are for (null when the host
 * passes them on to several lists itself).
 */
public class SearchFragmentHolder<T extends BaseActivity<?, ?>> {
    public final FragmentManager fragmentManager;
    public final SearchListener searchListener;
    public final View placeholder;

    public SearchFragmentHolder(FragmentManager fragmentManager, SearchListener searchListener, View placeholder) {
        this.fragmentManager = fragmentManager;
        this.searchListener = searchListener;
        this.placeholder = placeholder;
    }

    /** The list is the fragment with that id in fragmentManager (a fragment of the layout). */
    public SearchFragmentHolder(FragmentManager fragmentManager, int listFragmentId, View placeholder) {
        // The fragment with that id must implement SearchListener or the cast throws; when no
        // fragment has that id, the listener is null.
        this(fragmentManager, (SearchListener) fragmentManager.findFragmentById(listFragmentId), placeholder);
    }

    /** Makes room for the panel. */
    public void show() {
        placeholder.setVisibility(View.VISIBLE);
    }

    /** Shows the panel with the config's choices and the criteria chosen. */
    public void setSearchFilter(SearchConfig config, SearchCriteria criteria) {
        show();
        SearchPanel panel = findPanel();
        if (panel != null) {
            panel.setSearchFilter(config, criteria);
        } else if (!fragmentManager.isStateSaved()) {
            // commitNow adds the panel at once, so the next findPanel finds it and a second call
            // updates that panel instead of adding another.
            fragmentManager.beginTransaction()
                    .add(placeholder.getId(), SearchPanel.newInstance(config, criteria), SearchPanel.TAG)
                    .commitNow();
        }
    }

    /** Removes the panel and its room. */
    public void reset() {
        SearchPanel panel = findPanel();
        if (panel != null && !fragmentManager.isStateSaved()) {
            fragmentManager.beginTransaction().remove(panel).commitNow();
        }
        // The placeholder is hidden even when the removal was skipped because state was saved.
        placeholder.setVisibility(View.GONE);
    }

    public SearchPanel findPanel() {
        Fragment fragment = fragmentManager.findFragmentByTag(SearchPanel.TAG);
        // Null when no fragment has the tag or the tagged fragment is of another type.
        return fragment instanceof SearchPanel ? (SearchPanel) fragment : null;
    }
}
