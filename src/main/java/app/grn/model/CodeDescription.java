/*
 * Holds a code and its description, read from a database cursor row, rebuilt from a Parcel, or
 * made from a code alone with an empty description. Equality and hashing use only the code,
 * ignoring case, so descriptions never affect whether two entries match, and toString shows just
 * the description.
 */
package app.grn.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import app.util.CommonUtils;

public class CodeDescription implements Parcelable {
    public final String code;
    public final String description;

    /**
     * The cursor must be positioned on a row with code and description columns; it is read, not
     * moved.
     */
    public CodeDescription(Cursor cursor) {
        code = cursor.getString(cursor.getColumnIndex("code"));
        description = cursor.getString(cursor.getColumnIndex("description"));
    }

    /**
     * Reads code then description, the order writeToParcel writes them.
     */
    private CodeDescription(Parcel in) {
        code = in.readString();
        description = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
        dest.writeString(description);
    }

    public static final Creator<CodeDescription> CREATOR = new Creator<CodeDescription>() {
        @Override
        public CodeDescription createFromParcel(Parcel in) {
            return new CodeDescription(in);
        }

        @Override
        public CodeDescription[] newArray(int size) {
            return new CodeDescription[size];
        }
    };

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof CodeDescription)) return false;

        CodeDescription other = (CodeDescription) obj;
        return code.equalsIgnoreCase(other.code);
    }

    @Override
    public int hashCode() {
        return CommonUtils.hashIgnoreCase(code);
    }

    /**
     * Gives an entry usable as a lookup key: equals only checks code, so it matches a loaded entry
     * with the same code whatever that entry's description.
     */
    public CodeDescription(String code) {
        this.code = code;
        description = "";
    }

    @Override
    public String toString() {
        return description;
    }
}
