/*
 * Describes a list screen's search choices and turns them into starting criteria. Each key array
 * runs parallel to its label arrays, index for index, and getLabel looks a key up in both key
 * sets. The config travels between components as a Parcelable. Builder fills in resource labels
 * and a default sort key; text labels and the option label are set on the built object.
 */
package app.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * What a list screen lets its search choose: the columns it can be sorted and grouped by (with their
 * labels), its preset filters and the optional "available only" option. SearchPanel shows these
 * choices; {@link #createCriteria()} gives the criteria a screen starts with.
 */
public class SearchConfig implements Parcelable {

    /** The columns the rows can be sorted by. */
    public String[] sortKeys = new String[0];
    /** Labels of sortKeys as text (take precedence over sortLabelIds). */
    public String[] sortLabels;
    /** Labels of sortKeys as string resources. */
    public int[] sortLabelIds;
    /** The sort column a search starts with; the first sort key when not set. */
    public String defaultSortKey;

    /** The columns the rows can be grouped by. */
    public String[] groupKeys = new String[0];
    /** Labels of groupKeys as text (take precedence over groupLabelIds). */
    public String[] groupLabels;
    /** Labels of groupKeys as string resources. */
    public int[] groupLabelIds;
    /** The label of the group choice (string resource); 0 for the default "Group by". */
    public int groupTitle;
    /** The group column a search starts with; null for no grouping. */
    public String defaultGroupKey;

    /** The preset filters; each offers its conditions. */
    public SearchFilter[] filters = new SearchFilter[0];

    /** The label (string resource) of the "available only" option; 0 when the screen has none. */
    public int optionLabel;

    /**
     * Leaves defaultSortKey null; only Builder.build fills it in from the first sort key.
     */
    public SearchConfig() {
    }

    /** The criteria a search starts with: the default group and sort keys, ascending. */
    public SearchCriteria createCriteria() {
        SearchCriteria criteria = new SearchCriteria();
        // Group and default sort keys always start ascending; with neither set, the criteria start
        // with no ordering at all.
        if (defaultGroupKey != null) {
            criteria.groupKey = new SearchCriteria.SortKey(defaultGroupKey, true);
        }
        // A config made without the Builder and with no defaultSortKey gets no sort key here, even
        // when sortKeys is not empty.
        if (defaultSortKey != null) {
            criteria.sortKeys.add(new SearchCriteria.SortKey(defaultSortKey, true));
        }
        return criteria;
    }

    /**
     * The label of a sort or group column: its text label, else its resource label, looked up in
     * the sort keys and then in the group keys; the column name itself when neither has one.
     */
    public CharSequence getLabel(Context context, String key) {
        // Sort keys are searched first, so a key in both sets takes its sort label; an unknown key
        // comes back as the key text itself.
        CharSequence label = findLabel(context, key, sortKeys, sortLabels, sortLabelIds);
        if (label == null) {
            label = findLabel(context, key, groupKeys, groupLabels, groupLabelIds);
        }
        return label != null ? label : key;
    }

    private static CharSequence findLabel(Context context, String key, String[] keys, String[] labels, int[] labelIds) {
        // keys and each of its elements must be non-null. If the key matches but has neither
        // label, the loop goes on, so a later duplicate of the key can still supply one. Example:
        // keys {a, b}, labels {null, B}, labelIds {R1, 0}: a gives getString(R1) and b gives B.
        for (int i = 0; i < keys.length; i++) {
            if (keys[i].equals(key)) {
                // A label array may be null or shorter than keys; a missing, null or zero entry
                // just falls through to the next source.
                if (labels != null && i < labels.length && labels[i] != null) {
                    return labels[i];
                }
                if (labelIds != null && i < labelIds.length && labelIds[i] != 0) {
                    return context.getString(labelIds[i]);
                }
            }
        }
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in createFromParcel field for field; a
        // new field has to go in the same place in both.
        dest.writeStringArray(sortKeys);
        dest.writeStringArray(sortLabels);
        dest.writeIntArray(sortLabelIds);
        dest.writeString(defaultSortKey);
        dest.writeStringArray(groupKeys);
        dest.writeStringArray(groupLabels);
        dest.writeIntArray(groupLabelIds);
        dest.writeInt(groupTitle);
        dest.writeString(defaultGroupKey);
        dest.writeTypedArray(filters, flags);
        dest.writeInt(optionLabel);
    }

    public static final Parcelable.Creator<SearchConfig> CREATOR = new Parcelable.Creator<SearchConfig>() {
        @Override
        public SearchConfig createFromParcel(Parcel source) {
            SearchConfig config = new SearchConfig();
            config.sortKeys = source.createStringArray();
            config.sortLabels = source.createStringArray();
            config.sortLabelIds = source.createIntArray();
            config.defaultSortKey = source.readString();
            config.groupKeys = source.createStringArray();
            config.groupLabels = source.createStringArray();
            config.groupLabelIds = source.createIntArray();
            config.groupTitle = source.readInt();
            config.defaultGroupKey = source.readString();
            // Filters are rebuilt through SearchFilter.CREATOR, so SearchFilter has to stay
            // Parcelable.
            config.filters = source.createTypedArray(SearchFilter.CREATOR);
            config.optionLabel = source.readInt();
            return config;
        }

        @Override
        public SearchConfig[] newArray(int size) {
            return new SearchConfig[size];
        }
    };

    /**
     * Builds a SearchConfig; labels given as text are set directly on {@link #config}.
     */
    public static class Builder {
        /**
         * build returns this same instance, so setters called after build still change the config
         * it returned.
         */
        public final SearchConfig config = new SearchConfig();

        public Builder setSortKeys(String... keys) {
            config.sortKeys = keys;
            return this;
        }

        /**
         * Sets only the resource labels; text labels go straight into config.sortLabels.
         */
        public Builder setSortLabels(int... labelIds) {
            config.sortLabelIds = labelIds;
            return this;
        }

        public Builder setDefaultSortKey(String key) {
            config.defaultSortKey = key;
            return this;
        }

        public Builder setGroupKeys(String... keys) {
            config.groupKeys = keys;
            return this;
        }

        public Builder setGroupLabels(int... labelIds) {
            config.groupLabelIds = labelIds;
            return this;
        }

        public Builder setGroupTitle(int labelId) {
            config.groupTitle = labelId;
            return this;
        }

        public Builder setDefaultGroupKey(String key) {
            config.defaultGroupKey = key;
            return this;
        }

        public Builder setFilters(SearchFilter... filters) {
            config.filters = filters;
            return this;
        }

        public SearchConfig build() {
            // Falls back to the first sort key only when no default was chosen and a sort key
            // exists; with no sort keys the default stays null.
            if (config.defaultSortKey == null && config.sortKeys.length > 0) {
                config.defaultSortKey = config.sortKeys[0];
            }
            return config;
        }
    }
}
