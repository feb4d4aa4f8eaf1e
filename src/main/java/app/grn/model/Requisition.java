/*
 * Models a requisition header. It can be created new with defaults, parsed from a server JSON
 * object, copied, read from a database cursor row, or restored from a Parcel. Identity fields such
 * as id, status and lineCount are final, while the editable details and flags stay public and
 * mutable. isOpen derives openness from the status code. equals compares the user-facing fields
 * and ignores id, status and the flags, and hashCode is kept consistent with it.
 */
package app.grn.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.grn.receipt.GrnReceiptActivity;
import app.util.CommonUtils;

import org.json.JSONObject;

import java.util.Objects;

@SuppressWarnings({"UnusedDeclaration", "BooleanMethodIsAlwaysInverted"})
public class Requisition implements Parcelable
{
    // These are the status codes isOpen treats as open; any other value counts as closed.
    public static final int STATUS_OPEN = 0;
    public static final int STATUS_REQUESTED = 10;
    public static final int STATUS_ACKNOWLEDGED = 15;


    // Set to -1 by the new and JSON constructors. Only the cursor and Parcel paths carry a real
    // _id value.
    public final long id;
    public final String poHeaderCode;
    public final String raisedBy;
    public final int status;
    public final int lineCount;
    public boolean submitting;
    public boolean allowMDim;
    public String requisitionType;

    public String reqNo;
    public String description;
    public String priority;
    public String deliveryInstructions;
    public String otherNotes;
    public boolean updated;
    public Long requisitionDate;
    public Long requiredDate;
    public Long chasedDate;
    public String chasedBy;
    public String chasedNotes;

    // Builds a new requisition with blank text fields, status open, no lines and no chase date.
    // updated starts true, unlike on the JSON path, and submitting keeps its default of false.
    public Requisition(String poHeaderCode, String requestedBy, String priority, boolean allowMDimension)
    {
        long today = CommonUtils.getTodayEpochDay();

        this.id = -1;
        this.poHeaderCode = poHeaderCode;
        this.reqNo = "";
        this.requisitionType="N";
        this.status =  STATUS_OPEN;
        this.lineCount = 0;
        this.description = "";
        this.priority = priority;
        this.deliveryInstructions = "";
        this.otherNotes = "";
        this.updated = true;
        // Both dates take the same value, so the required date equals the requisition date until
        // it is edited.
        this.requisitionDate = today;
        this.requiredDate = today;
        this.chasedDate = null;
        this.raisedBy = requestedBy;
        this.chasedBy = "";
        this.chasedNotes = "";

        this.allowMDim=allowMDimension;
    }

    // Fills fields from fixed JSON keys, and poNum becomes poHeaderCode. lineCount is 0 and
    // submitting stays false whatever the JSON holds.
    public Requisition(String poNum, JSONObject req)
    {
        this.id = -1;
        this.poHeaderCode = poNum;
        this.reqNo = CommonUtils.optString(req, "rqh_reqno");
        // optInt gives 0 for a missing key, so a requisition without a stage reads as STATUS_OPEN.
        this.status = req.optInt("rqh_stage");
        this.lineCount = 0;
        this.raisedBy = CommonUtils.optString(req, "rqh_reqdby");
        this.description = CommonUtils.optString(req, "rqh_desc");
        this.requiredDate = CommonUtils.optLongDate(req, "rqh_reqdate");
        this.requisitionDate = CommonUtils.optLongDate(req, "rqh_date");
        this.priority = CommonUtils.optString(req, "rpr_priorcd");
        this.deliveryInstructions = CommonUtils.optString(req, "rqh_delins");
        this.otherNotes = CommonUtils.optString(req, "otherNotes");
        // Marked as not updated, unlike the true set for a new requisition.
        this.updated = false;
        this.chasedDate = CommonUtils.optLongDate(req, "rqh_chaseddate");
        this.chasedBy = CommonUtils.optString(req, "rqh_chasedby");
        this.chasedNotes = CommonUtils.optString(req, "rqh_chasednotes");
        this.allowMDim = req.optBoolean("rqt_allowmdim");
        // requisitionType is always "N" here; the JSON is not read for it.
        this.requisitionType= "N";
    }

    // Copies every field one by one. Strings and Long dates are shared references, which is
    // harmless because both types are immutable.
    public Requisition(Requisition other)
    {
        this.id = other.id;
        this.poHeaderCode = other.poHeaderCode;
        this.reqNo = other.reqNo;
        this.status = other.status;
        this.raisedBy = other.raisedBy;
        this.description = other.description;
        this.requiredDate = other.requiredDate;
        this.lineCount = other.lineCount;
        this.requisitionDate = other.requisitionDate;
        this.priority = other.priority;
        this.deliveryInstructions = other.deliveryInstructions;
        this.otherNotes = other.otherNotes;
        this.updated = other.updated;
        this.chasedDate = other.chasedDate;
        this.chasedBy = other.chasedBy;
        this.chasedNotes = other.chasedNotes;
        this.submitting = other.submitting;
        this.allowMDim = other.allowMDim;
        this.requisitionType= other.requisitionType;
    }

    // The cursor must sit on a row that has all the named columns, since a missing name makes
    // getColumnIndex return -1.
    public Requisition(Cursor crs)
    {
        this.id = crs.getLong(crs.getColumnIndex("_id"));
        this.poHeaderCode = crs.getString(crs.getColumnIndex("poHeaderCode"));
        this.reqNo = crs.getString(crs.getColumnIndex("req_no"));
        this.status = crs.getInt(crs.getColumnIndex("status"));
        this.raisedBy = crs.getString(crs.getColumnIndex("raisedBy"));
        this.description = crs.getString(crs.getColumnIndex("description"));

        // Each nullable date is checked with isNull first, because getLong returns a primitive and
        // cannot give null. A date stays null when its column is null.
        final int requiredDateIndex = crs.getColumnIndex("requiredDate");
        if (crs.isNull(requiredDateIndex))
            this.requiredDate = null;
        else
            this.requiredDate = crs.getLong(requiredDateIndex);

        final int reqDateIndex = crs.getColumnIndex("requisitionDate");
        if (crs.isNull(reqDateIndex))
            this.requisitionDate = null;
        else
            this.requisitionDate = crs.getLong(reqDateIndex);

        this.priority = crs.getString(crs.getColumnIndex("priority"));
        this.deliveryInstructions = crs.getString(crs.getColumnIndex("deliveryInstructions"));
        this.otherNotes = crs.getString(crs.getColumnIndex("otherNotes"));

        // Stored integers become flags: any positive value is true, so 1 or 2 give true and 0
        // gives false.
        this.updated = crs.getInt(crs.getColumnIndex("isUpdated")) > 0;

        final int chasedDateIndex = crs.getColumnIndex("chasedDate");
        if (crs.isNull(chasedDateIndex))
            this.chasedDate = null;
        else
            this.chasedDate = crs.getLong(chasedDateIndex);

        this.chasedBy = crs.getString(crs.getColumnIndex("chasedBy"));
        this.chasedNotes = crs.getString(crs.getColumnIndex("chasedNotes"));

        this.lineCount = crs.getInt(crs.getColumnIndex("lines"));

        // submitting and allowMDim use the same rule, where a positive value means true.
        this.submitting = crs.getInt(crs.getColumnIndex("isSubmitting")) > 0;
        this.allowMDim= crs.getInt(crs.getColumnIndex("allowMDim")) > 0;

        this.requisitionType = crs.getString(crs.getColumnIndex("requsitionType"));



    }



    // Reads in exactly the order writeToParcel writes, so a change to one must be mirrored in the
    // other.
    private Requisition(Parcel in)
    {
        this.id = in.readLong();
        this.poHeaderCode = in.readString();
        this.reqNo = in.readString();
        this.status = in.readInt();
        this.raisedBy = in.readString();
        this.description = in.readString();
        this.lineCount = in.readInt();
        this.priority = in.readString();
        this.deliveryInstructions = in.readString();
        this.otherNotes = in.readString();
        this.updated = in.readByte() != 0;
        // Dates travel through readValue and writeValue so that a null Long survives the round
        // trip, which plain readLong could not express.
        this.requisitionDate = (Long) in.readValue(Long.class.getClassLoader());
        this.requiredDate = (Long) in.readValue(Long.class.getClassLoader());
        this.chasedDate = (Long) in.readValue(Long.class.getClassLoader());
        this.chasedBy = in.readString();
        this.chasedNotes = in.readString();
        this.submitting = in.readByte() != 0;
        this.allowMDim = in.readByte() != 0;
        this.requisitionType= in.readString();
    }

    public static final Creator<Requisition> CREATOR = new Creator<Requisition>()
    {
        @Override
        public Requisition createFromParcel(Parcel in)
        {
            return new Requisition(in);
        }

        @Override
        public Requisition[] newArray(int size)
        {
            return new Requisition[size];
        }
    };

    @Override
    public int describeContents()
    {
        return 0;
    }

    // Returns a field-by-field copy built by the copy constructor rather than by Object.clone.
    @Override
    public Object clone()
    {
        return new Requisition(this);
    }

    // False for both a null and an empty reqNo.
    public boolean hasReqNo()
    {
        return !TextUtils.isEmpty(reqNo);
    }

    // A requisition of no purchase order header (contract) stands on its own.
    public boolean isStandalone()
    {
        return TextUtils.isEmpty(poHeaderCode);
    }

    public boolean hasRequiredDate()
    {
        return this.requiredDate != null;
    }

    // Example: status 10 returns true, while status 20 returns false.
    public boolean isOpen()
    {
        switch (status)
        {
            case STATUS_OPEN:
            case STATUS_REQUESTED:
            case STATUS_ACKNOWLEDGED:
                return true;
        }
        return false;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (!(o instanceof Requisition)) return false;

        Requisition that = (Requisition) o;

        // reqNo, poHeaderCode, raisedBy and priority compare ignoring case. description,
        // deliveryInstructions and otherNotes compare exactly. Dates compare by value, and null
        // matches only null. Example: reqNo "r1" and "R1" with everything else alike are equal,
        // even when their ids or status differ.
        return
                reqNo.equalsIgnoreCase(that.reqNo) &&
                        poHeaderCode.equalsIgnoreCase(that.poHeaderCode) &&
                        raisedBy.equalsIgnoreCase(that.raisedBy) &&
                        (requisitionDate == null ? that.requisitionDate == null : requisitionDate.equals(that.requisitionDate)) &&
                        (requiredDate == null ? that.requiredDate == null : requiredDate.equals(that.requiredDate)) &&
                        description.equals(that.description) &&
                        priority.equalsIgnoreCase(that.priority) &&
                        deliveryInstructions.equals(that.deliveryInstructions) &&
                        otherNotes.equals(that.otherNotes);

    }

    /** Hashes the fields that equals compares exactly, so equal requisitions hash alike. */
    @Override
    public int hashCode()
    {
        return Objects.hash(requisitionDate, requiredDate, description, deliveryInstructions, otherNotes);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeLong(id);
        dest.writeString(poHeaderCode);
        dest.writeString(reqNo);
        dest.writeInt(status);
        dest.writeString(raisedBy);
        dest.writeString(description);
        dest.writeInt(lineCount);
        dest.writeString(priority);
        dest.writeString(deliveryInstructions);
        dest.writeString(otherNotes);
        dest.writeByte((byte) (updated ? 1 : 0));
        // writeValue tags each Long and allows null, which matches the readValue calls in the
        // Parcel constructor.
        dest.writeValue(requisitionDate);
        dest.writeValue(requiredDate);
        dest.writeValue(chasedDate);
        dest.writeString(chasedBy);
        dest.writeString(chasedNotes);
        dest.writeByte((byte) (submitting ? 1 : 0));
        dest.writeByte((byte) (allowMDim ? 1 : 0));
        dest.writeString(requisitionType);
    }

    // Returns "" when no required date is set, and otherwise the date formatted with the shared
    // formatter.
    public String formatRequiredDate()
    {
        return this.requiredDate == null ? "" : CommonUtils.formatDate(GrnReceiptActivity.dateFormatter, this.requiredDate);
    }
}
