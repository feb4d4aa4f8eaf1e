package app.grn.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The edit permissions of a requisition line, passed between components via Parcel.
 */
public class ReceiptPermissions implements Parcelable
{
    public static final Parcelable.Creator<ReceiptPermissions> CREATOR = new Parcelable.Creator<ReceiptPermissions>()
    {
        @Override
        public ReceiptPermissions createFromParcel(Parcel source)
        {
            return new ReceiptPermissions(source);
        }

        @Override
        public ReceiptPermissions[] newArray(int size)
        {
            return new ReceiptPermissions[size];
        }
    };

    public final boolean canUpdateLines;
    public final boolean canUpdateDescription;
    public final boolean isOpen;
    public final boolean canUpdateUnit;
    public final boolean unitWarningIsError;
    public final boolean canUpdateAny;
    public final boolean allowChangeOver;

    /**
     * Parameter order is lines, description, unit, unit warning, change-over, open. This
     * differs from the field order, so callers must follow the parameters.
     */
    public ReceiptPermissions(boolean canUpdateLines, boolean canUpdateDescription, boolean canUpdateUnit, boolean unitWarningIsError, boolean allowChangeOver, boolean isOpen)
    {
        this.canUpdateLines = canUpdateLines;
        this.canUpdateDescription = canUpdateDescription;
        this.canUpdateUnit = canUpdateUnit;
        this.unitWarningIsError = unitWarningIsError;
        // Only updating the lines, the description or the unit grants canUpdateAny. Example: an
        // open line that only allows change-over gets canUpdateAny false.
        this.canUpdateAny = canUpdateLines || canUpdateDescription || canUpdateUnit;
        this.allowChangeOver = allowChangeOver;
        this.isOpen = isOpen;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Byte order must match the Parcel constructor. canUpdateAny is written out and read back,
        // not recomputed.
        dest.writeByte(canUpdateLines ? (byte) 1 : (byte) 0);
        dest.writeByte(canUpdateDescription ? (byte) 1 : (byte) 0);
        dest.writeByte(canUpdateUnit ? (byte) 1 : (byte) 0);
        dest.writeByte(unitWarningIsError ? (byte) 1 : (byte) 0);
        dest.writeByte(canUpdateAny ? (byte) 1 : (byte) 0);
        dest.writeByte(allowChangeOver ? (byte) 1 : (byte) 0);
        dest.writeByte(isOpen ? (byte) 1 : (byte) 0);
    }

    /**
     * Reads the seven bytes in writeToParcel's order.
     */
    public ReceiptPermissions(Parcel in)
    {
        this.canUpdateLines = in.readByte() != 0;
        this.canUpdateDescription = in.readByte() != 0;
        this.canUpdateUnit = in.readByte() != 0;
        this.unitWarningIsError = in.readByte() != 0;
        this.canUpdateAny = in.readByte() != 0;
        this.allowChangeOver = in.readByte() != 0;
        this.isOpen = in.readByte() != 0;
    }
}
