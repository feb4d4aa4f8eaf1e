/*
 * Represents a work breakdown structure entry whose identity is its code alone: equals and
 * hashCode compare only code. The constructor turns a null code into an empty string so those
 * calls never meet null. Instances come from a cursor row, from a Parcel, or as a placeholder with
 * an empty code and a resource-built description. getWbsLabel picks the level-dependent name that
 * placeholders show.
 */
package com.belroren.mgrn.model;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import app.auth.ui.BaseApplication;

import com.coinsglobal.poreceipts.R;
import com.belroren.mgrn.MgrnApplication;

import java.io.Serializable;

public class Wbs implements Serializable, Parcelable {
    public static final long serialVersionUID = 4L;

    public final String code;

    public final String description;

    public final String phaseNumber;

    public final String contractNumber;


	public final String section;

	public final String activity;

    /**
     * There is no contract number column; fromCursor takes that value from its caller.
     */
    public static class Columns {
        public static final String CODE = "code";
        public static final String DESCRIPTION = "code_description";
        public static final String PHASE_NUMBER = "phase_number";
        public static final String SECTION = "jcs_section";
        public static final String ACTIVITY = "jca_activity";
    }

    /**
     * Creates none placeholder
     *
     * @param nullName whether to create none (true) or Wbs (false)
     * @return The none or Wbs placeholder
     */
    public static Wbs createPlaceholder(Context context, int wbsLevel, boolean nullName) {
        // The placeholder's code is empty, so toString shows only its description, and it equals
        // every other Wbs with an empty code.
        String name = nullName ? context.getString(R.string.none) : getWbsLabel(context, wbsLevel);
        return new Wbs("", context.getString(R.string.wbs_placeholder, name), "", "", "","");
    }

    public Wbs(String code, String description, String phaseNumber, String contractNumber, String section, String activity) {
        // Only code is normalised; the other fields may stay null.
        this.code = code == null ? "" : code;
        this.description = description;
        this.phaseNumber = phaseNumber;
		this.contractNumber = contractNumber;
        this.section = section;
        this.activity =  activity;
    }

    public static Wbs fromCursor(String contractNumber, Cursor cursor) {
        String code = cursor.getString(cursor.getColumnIndex(Columns.CODE));
        String description = cursor.getString(cursor.getColumnIndex(Columns.DESCRIPTION));
        String phaseNumber = cursor.getString(cursor.getColumnIndex(Columns.PHASE_NUMBER));
		String section =cursor.getString(cursor.getColumnIndex(Columns.SECTION));
		String activity =cursor.getString(cursor.getColumnIndex(Columns.ACTIVITY));
        return new Wbs(code, description, phaseNumber, contractNumber,section,activity);
    }

    /**
     * Level 1 gives the capitalized job term and level 2 the plot label; every other level,
     * including 0 or 3, gives the generic WBS code label.
     */
    public static String getWbsLabel(Context context, int wbsLevel) {
        // The application context must be an MgrnApplication, or the cast throws
        // ClassCastException.
        BaseApplication app = (MgrnApplication) context.getApplicationContext();
        String label;
        switch (wbsLevel) {
            case 1:
                label = app.getCapitalizedString("fm job", R.string.job);
                break;
            case 2:
                label = context.getString(R.string.plot);
                break;
            default:
                label = context.getString(R.string.wbs_code);
        }
        return label;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Wbs wbs = (Wbs) o;

        // Two entries with the same code but different descriptions or contracts are equal.
        return code.equals(wbs.code);

    }

    @Override
    public int hashCode() {
        return code.hashCode();
    }

    @Override
    public String toString() {
        // Example: code "A1" with description "Foundations" gives "A1 : Foundations"; an empty
        // code shows the description alone.
        if (code.isEmpty()) {
            return description;
        } else {
            return code + " : " + description;
        }
    }

    public static final Creator<Wbs> CREATOR = new Creator<Wbs>() {
        @Override
        public Wbs createFromParcel(Parcel in) {
            return new Wbs(in);
        }

        @Override
        public Wbs[] newArray(int size) {
            return new Wbs[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in the Parcel constructor exactly.
        dest.writeString(code);
        dest.writeString(description);
        dest.writeString(phaseNumber);
        dest.writeString(contractNumber);
        dest.writeString(section);
        dest.writeString(activity);
    }

    /**
     * Reads fields in the same order writeToParcel wrote them; code is not normalised here.
     */
    public Wbs(Parcel in) {
        code = in.readString();
        description = in.readString();
        phaseNumber = in.readString();
        contractNumber = in.readString();
        section = in.readString();
        activity = in.readString();
    }

}
