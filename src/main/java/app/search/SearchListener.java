package app.search;

import app.model.SearchCriteria;

/**
 * A list screen that a search narrows: the fragment that owns a SearchHelper, and the target of a
 * SearchFragmentHolder.
 */
public interface SearchListener {

    /** The criteria changed: store them (SearchHelper.setCriteria) and load the list again. */
    void onFilterChanged(SearchCriteria criteria);

    /** The search was closed: the list shows all its rows again (SearchHelper.setSearchVisible(false, list)). */
    void onSearchDismissed();

    /** The search was opened (SearchHelper.setSearchVisible(true, list)). */
    void onSearchRefresh();
}
