package app.grn.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Receipt permission flags, passed between components via Parcel.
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

    public final boolean canView;
    public final boolean canEdit;
    public final boolean canSign;
    public final boolean canApprove;
    public final boolean canReject;
    public final boolean anyAccess;
    public final boolean canPhoto;

    /**
     * Parameter order is view, edit, approve, reject, photo, sign. This differs from the field
     * order, so callers must follow the parameters.
     */
    public ReceiptPermissions(boolean canView, boolean canEdit, boolean canApprove, boolean canReject, boolean canPhoto, boolean canSign)
    {
        this.canView = canView;
        this.canEdit = canEdit;
        this.canApprove = canApprove;
        this.canReject = canReject;
        // Only view, edit or approve grant anyAccess. Example: a user with only canSign and
        // canPhoto gets anyAccess false.
        this.anyAccess = canView || canEdit || canApprove;
        this.canPhoto = canPhoto;
        this.canSign = canSign;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Byte order must match the Parcel constructor. anyAccess is written out and read back,
        // not recomputed.
        dest.writeByte(canView ? (byte) 1 : (byte) 0);
        dest.writeByte(canEdit ? (byte) 1 : (byte) 0);
        dest.writeByte(canApprove ? (byte) 1 : (byte) 0);
        dest.writeByte(canReject ? (byte) 1 : (byte) 0);
        dest.writeByte(anyAccess ? (byte) 1 : (byte) 0);
        dest.writeByte(canPhoto ? (byte) 1 : (byte) 0);
        dest.writeByte(canSign ? (byte) 1 : (byte) 0);
    }

    /**
     * Reads the seven bytes in writeToParcel's order.
     */
    public ReceiptPermissions(Parcel in)
    {
        this.canView = in.readByte() != 0;
        this.canEdit = in.readByte() != 0;
        this.canApprove = in.readByte() != 0;
        this.canReject = in.readByte() != 0;
        this.anyAccess = in.readByte() != 0;
        this.canPhoto = in.readByte() != 0;
        this.canSign = in.readByte() != 0;
    }
}
