package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.CommonUtils;

import android.support.v4.util.ArrayMap;

import com.belroren.mcommons.model.SearchConditionEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Helper class to represent the filter used in a search.
 */
public final class SearchFilter implements Parcelable {

  /**
   * The search unique key. 
   */
  public final String key;
    

  /**
   * The filter conditions. 
   */
  public final List<SearchConditionEntry> conditions;

  /**
   * Whether the filter is checked. 
   */
  public boolean checked;

  /**
   * Optional message of the filter.
   */
  public String message;

    
  /**
   * The empty filter result as filter field. 
   */
  public static final SearchFilter EMPTY = new SearchFilter("");
  
  /** Default content constructor */
  public SearchFilter(String key) {
    // key must be non-null because equals and hashCode dereference it.
    CommonUtils.validateNotNull(key);
    this.key = key;
    conditions = new ArrayList<SearchConditionEntry>();
  }

  /**
   * Helper method for indexing the filters by their key.
   *
   * @param filters the filters to index
   * @return the filters mapped by their key
   */
  public static Map<String, SearchFilter> indexByKey(final Collection<SearchFilter> filters) {
    // When two filters share a key, the later one replaces the earlier in the map.
    final Map<String, SearchFilter> filtersByKey = new ArrayMap<String, SearchFilter>();
    for (SearchFilter filter : filters) {
      filtersByKey.put(filter.key, filter);
    }
    return filtersByKey;
  }
  
  /**
   * Helper method checking whether any of the filters has a message.
   * @param filters the filters to check
   * @return true if at least one filter has a message
   */
  public static boolean anyHasMessage(SearchFilter... filters) {
    // Every element must be non-null. An empty argument list returns false.
    boolean flag = false;
    for (SearchFilter filter : filters) {
      if (filter.message != null) {
        flag = true;
        break;
      }
    }
    return flag;
  }
  
  @Override
  public int describeContents() {
    return 0;
  }


  /**
   * @param key field name
   * @param value the key's value
   * @return this filter
   */
  public SearchFilter addCondition(final String key, final String value) {
    // This returns the same filter so calls can be chained. The list is mutable even though the
    // field is final.
    CommonUtils.validateNotNull(key);
    CommonUtils.validateNotNull(value);
    conditions.add(new SearchConditionEntry(key, value));
    return this;
  }

	/**
	 * Identity is the key alone; conditions, checked and message are ignored. Subclasses never
	 * compare equal.
	 */
	@Override
	public boolean equals(Object rhs) {
		if (this == rhs) {
			return true;
		}

		if (rhs == null || SearchFilter.class != rhs.getClass()) {
			return false;
		}

		SearchFilter that = (SearchFilter) rhs;
		return key.equals(that.key);
	}

	@Override
	public int hashCode() {
		return key.hashCode();
	}	  

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the Parcel constructor: key, conditions, checked as one byte,
		// then message.
		dest.writeString(key);
		dest.writeTypedList(conditions);
		dest.writeByte(checked ? (byte)1 : 0);
		dest.writeString(message);
	}

	/**
	 * Parcelable requires this static CREATOR to rebuild filters from a Parcel.
	 */
	public static final Parcelable.Creator<SearchFilter> CREATOR = new Parcelable.Creator<SearchFilter>() {
		@Override
		public SearchFilter createFromParcel(Parcel source) {
			return new SearchFilter(source);
		}

		@Override
		public SearchFilter[] newArray(int size) {
			return new SearchFilter[size];
		}
	};

	/**
	 * This reads fields in the exact order writeToParcel wrote them and does not repeat the null
	 * check on key.
	 */
	public SearchFilter(Parcel in) {
		this.key = in.readString();
		this.conditions = in.createTypedArrayList(SearchConditionEntry.CREATOR);
		this.checked = in.readByte() != 0;
		this.message = in.readString();
	}

}
