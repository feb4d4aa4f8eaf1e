/*
 * Immutable key-value pair made Parcelable so it can travel in a Bundle or Intent.
 */
package com.belroren.mcommons.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One condition of a search filter: a key and its value.
 */
public class SearchConditionEntry implements Parcelable
{
    public final String key;
    public final String value;

    public SearchConditionEntry(String key, String value)
    {
        this.key = key;
        this.value = value;
    }

    @Override
    public int describeContents()
    {
        // Zero, because the entry carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Write order is key then value, and createFromParcel must read in the same order.
        dest.writeString(key);
        dest.writeString(value);
    }

    /**
     * Android finds this field by the name CREATOR when unmarshalling.
     */
    public static final Creator<SearchConditionEntry> CREATOR = new Creator<SearchConditionEntry>()
    {
        @Override
        public SearchConditionEntry createFromParcel(Parcel in)
        {
            // Java evaluates arguments left to right, so the first readString becomes the key,
            // matching writeToParcel.
            return new SearchConditionEntry(in.readString(), in.readString());
        }

        @Override
        public SearchConditionEntry[] newArray(int size)
        {
            return new SearchConditionEntry[size];
        }
    };
}
