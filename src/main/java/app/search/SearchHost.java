package app.search;

import app.model.SearchConfig;
import app.model.SearchCriteria;

/**
 * The screen part that shows a search's choices panel (through a SearchFragmentHolder) and passes
 * criteria changes on to its lists: the SearchHelper's listener, and the receiver of SearchPanel's
 * changes.
 */
public interface SearchHost {

    /** The search field was opened: show the panel's place. */
    void onSearchOpened();

    /** Show the choices of config with criteria chosen (SearchFragmentHolder.setSearchFilter). */
    void onSearchConfigChanged(SearchConfig config, SearchCriteria criteria);

    /** The search was closed: remove the panel (SearchFragmentHolder.reset). */
    void onSearchCleared();

    /** The criteria changed: pass them on to the lists (SearchListener.onFilterChanged). */
    void onFilterChanged(SearchCriteria criteria);
}
