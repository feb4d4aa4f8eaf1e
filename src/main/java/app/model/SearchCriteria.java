/*
 * Holds one search's state in plain fields and supplies the checks, equality and Parcelable form
 * the screens rely on. SortKey is immutable, so copies share its instances while the list and maps
 * are copied. isEmpty and hasFilters ignore empty keys and empty filter values, but equals
 * compares the raw list and maps. Two criteria can therefore both be empty and still not be equal.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The criteria of a list search: the typed text, how the rows are grouped and sorted, the value
 * chosen for each of the screen's filters, the "available only" option and extra column values.
 * The cache queries turn it into SQL; SearchHelper and SearchPanel build it from the user's choices.
 */
public class SearchCriteria implements Parcelable {

    /**
     * One ORDER BY term: a column and its direction. The empty key (column "") orders nothing.
     */
    public static final class SortKey {
        /**
         * Shared empty key, used as the default groupKey.
         */
        public static final SortKey EMPTY = new SortKey("", true);

        public final String column;
        public final boolean ascending;

        public SortKey(String column, boolean ascending) {
            // A null column becomes "", so isEmpty, equals and hashCode never meet null; a null
            // read from a Parcel also comes back as an empty key.
            this.column = column == null ? "" : column;
            this.ascending = ascending;
        }

        public boolean isEmpty() {
            return column.isEmpty();
        }

        /** The ORDER BY term, for example "req_no ASC"; "" for the empty key. */
        public String getExpression() {
            // Example: ("req_no", false) gives "req_no DESC".
            return isEmpty() ? "" : column + (ascending ? " ASC" : " DESC");
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof SortKey)) {
                return false;
            }
            SortKey that = (SortKey) o;
            return ascending == that.ascending && column.equals(that.column);
        }

        @Override
        public int hashCode() {
            // Built from the same two fields as equals, so equal keys hash alike.
            return column.hashCode() * 31 + (ascending ? 1 : 0);
        }
    }

    /** The text typed in the search field; "" when none. */
    public String searchText = "";

    /**
     * The key the rows are grouped by, ordered before everything else so each group's rows are
     * together; empty when the list is not grouped.
     */
    public SortKey groupKey = SortKey.EMPTY;

    /** The chosen sort keys, ordered after the group key. */
    public final List<SortKey> sortKeys = new ArrayList<>();

    /** Only rows that have purchase orders available (the screen's option). */
    public boolean availableOnly;

    /** Filter key (SearchFilter.key) → the key of the chosen condition. */
    public final Map<String, String> filterValues = new HashMap<>();

    /** Further column → value conditions. */
    public final Map<String, String> extras = new HashMap<>();

    public SearchCriteria() {
    }

    /** A copy that later changes of either one do not reach. */
    public SearchCriteria(SearchCriteria other) {
        searchText = other.searchText;
        // Copied by reference; SortKey cannot change, so neither copy can alter it for the other.
        groupKey = other.groupKey;
        sortKeys.addAll(other.sortKeys);
        availableOnly = other.availableOnly;
        filterValues.putAll(other.filterValues);
        extras.putAll(other.extras);
    }

    /** Whether nothing narrows or orders the rows. */
    public boolean isEmpty() {
        // An empty sort key alone does not count: sortKeys holding only empty keys still leaves
        // the criteria empty.
        return TextUtils.isEmpty(searchText) && groupKey.isEmpty() && getActiveSortKeys().isEmpty()
                && !hasFilters() && !availableOnly && !hasExtras();
    }

    /** The non-empty chosen sort keys, in order. */
    public List<SortKey> getActiveSortKeys() {
        // Returns a new list on each call; changing it does not touch sortKeys.
        List<SortKey> active = new ArrayList<>(sortKeys.size());
        for (SortKey key : sortKeys) {
            if (!key.isEmpty()) {
                active.add(key);
            }
        }
        return active;
    }

    /** Whether some filter has a chosen condition. */
    public boolean hasFilters() {
        for (String value : filterValues.values()) {
            // A filter mapped to "" counts as not chosen, the same as a filter with no entry.
            if (!TextUtils.isEmpty(value)) {
                return true;
            }
        }
        return false;
    }

    /** The condition chosen for the filter with that key, or null. */
    public String getFilterValue(String key) {
        return filterValues.get(key);
    }

    /** Chooses a condition for a filter; null clears it. */
    public void setFilterValue(String key, String value) {
        // Removing on null keeps null values out of the map; an empty string is stored, but
        // hasFilters ignores it.
        if (value == null) {
            filterValues.remove(key);
        } else {
            filterValues.put(key, value);
        }
    }

    public boolean hasExtras() {
        return !extras.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SearchCriteria)) {
            return false;
        }
        SearchCriteria that = (SearchCriteria) o;
        // TextUtils.equals accepts a null searchText, which createFromParcel sets when null was
        // written.
        return availableOnly == that.availableOnly && TextUtils.equals(searchText, that.searchText)
                && groupKey.equals(that.groupKey) && sortKeys.equals(that.sortKeys)
                && filterValues.equals(that.filterValues) && extras.equals(that.extras);
    }

    @Override
    public int hashCode() {
        // Uses every field that equals compares, with the same null allowance for searchText.
        int result = searchText == null ? 0 : searchText.hashCode();
        result = 31 * result + groupKey.hashCode();
        result = 31 * result + sortKeys.hashCode();
        result = 31 * result + (availableOnly ? 1 : 0);
        result = 31 * result + filterValues.hashCode();
        return 31 * result + extras.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(searchText);
        // Each sort key is written as its column and then one byte for its direction; the size
        // comes first, so the reader knows how many pairs follow.
        dest.writeString(groupKey.column);
        dest.writeByte(groupKey.ascending ? (byte) 1 : 0);
        dest.writeInt(sortKeys.size());
        for (SortKey key : sortKeys) {
            dest.writeString(key.column);
            dest.writeByte(key.ascending ? (byte) 1 : 0);
        }
        dest.writeByte(availableOnly ? (byte) 1 : 0);
        dest.writeMap(filterValues);
        dest.writeMap(extras);
    }

    public static final Parcelable.Creator<SearchCriteria> CREATOR = new Parcelable.Creator<SearchCriteria>() {
        @Override
        public SearchCriteria createFromParcel(Parcel source) {
            SearchCriteria criteria = new SearchCriteria();
            criteria.searchText = source.readString();
            // Java evaluates arguments left to right, so the column is read before the direction
            // byte, matching the write order.
            criteria.groupKey = new SortKey(source.readString(), source.readByte() != 0);
            for (int i = source.readInt(); i > 0; i--) {
                criteria.sortKeys.add(new SortKey(source.readString(), source.readByte() != 0));
            }
            criteria.availableOnly = source.readByte() != 0;
            // readMap fills the existing final maps in place, with the class loader it needs for
            // the values writeMap wrote.
            source.readMap(criteria.filterValues, SearchCriteria.class.getClassLoader());
            source.readMap(criteria.extras, SearchCriteria.class.getClassLoader());
            return criteria;
        }

        @Override
        public SearchCriteria[] newArray(int size) {
            return new SearchCriteria[size];
        }
    };
}
