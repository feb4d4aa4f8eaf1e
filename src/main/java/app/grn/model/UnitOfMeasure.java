/*
 * Describes a unit of measure loaded from a database cursor row, or built in code from a unit and
 * description with kco set to -1. Two units match when kco is equal and the unit text matches
 * ignoring case, and toString shows "unit : description", or only the description when the unit is
 * empty.
 */
package app.grn.model;

import android.database.Cursor;

import app.util.CommonUtils;

public class UnitOfMeasure {
    public String unit;
    public String description;
    public int kco;
    public String category;
    public String alias;

    /**
     * With kco -1, such a unit equals only another whose kco is also -1.
     */
    public UnitOfMeasure(String unit, String description) {
        kco = -1;
        this.unit = unit;
        this.description = description;
        category = "";
        alias = "";
    }

    public UnitOfMeasure(Cursor cursor) {
        kco = cursor.getInt(cursor.getColumnIndex("kco"));
        unit = cursor.getString(cursor.getColumnIndex("unit"));
        description = cursor.getString(cursor.getColumnIndex("description"));
        category = cursor.getString(cursor.getColumnIndex("category"));
        alias = cursor.getString(cursor.getColumnIndex("alias"));
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof UnitOfMeasure)) return false;

        UnitOfMeasure other = (UnitOfMeasure) obj;
        return kco == other.kco && unit.equalsIgnoreCase(other.unit);
    }

    @Override
    public int hashCode() {
        // Hashes kco and unit ignoring case, as equals compares them.
        return 31 * kco + CommonUtils.hashIgnoreCase(unit);
    }

    @Override
    public String toString() {
        if (unit.isEmpty()) {
            return description;
        }
        return unit + " : " + description;
    }
}
