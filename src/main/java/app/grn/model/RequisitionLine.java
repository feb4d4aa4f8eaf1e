/*
 * Models one editable line of a requisition, with code, quantities, unit, date, cost coding and up
 * to two dimensions. Lines come from a database cursor row, from server JSON, as a blank line for
 * a requisition, from a Parcel, or as a copy of another line; populateFrom then overwrites the
 * item fields from a RequisitionLineInfo such as a job line. Most fields are mutable, while rowId,
 * requisitionId and orderedQty are fixed at construction. The feet formatters turn a dimension
 * held in feet into whole inches plus a fraction drawn by FractionFormatter.
 */
package app.grn.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.util.CommonUtils;
import app.grn.receipt.GrnReceiptActivity;
import app.grn.format.FractionFormatter;

import org.json.JSONObject;

import java.util.Objects;

public class RequisitionLine implements Parcelable, DimensionInfo {

    /**
     * -1 for lines not loaded from a cursor, that is, from JSON or the blank constructor, and kept
     * through copies and Parcels.
     */
    public final long rowId;
    /**
     * -1 means no sequence, as hasSequence checks; the JSON path uses -1 when rql_seq is absent.
     */
    public long sequence;// rql_seq
    public final long requisitionId;
    public String code;// rql_code
    public String description;// rql_desc
    public String type;// rql_type
    public double quantity;// rql_qty
    public final double orderedQty;// rql_qtycom
    public String unit;// rql_uoq
    public String validUnits;
    public double allowance;// rql_tendalw
    /**
     * Boxed so that null can mean no date; hasDateRequired and formatDateRequired test for null.
     */
    public Long dateRequired;// rql_reqdate
    public String wbsCode;// jwb_code
    public String costHead;// jsc_cc
    public String category;// rql_cat

    public double dimension1;// rql_dim__1
    public double dimension2;// rql_dim__2
    // number of dimensions and their labels
    public int numberOfDimensions;
    public String dimensionLabel1;
    public String dimensionLabel2;
    public boolean dimensionUnitInFeet;

    /**
     * Only the cursor, Parcel and copy paths set this; JSON and blank lines start false.
     */
    public boolean deleted;// marked as deleted

    public RequisitionLine(Cursor cursor) {
        rowId = cursor.getLong(cursor.getColumnIndex("_id"));
        requisitionId = cursor.getLong(cursor.getColumnIndex("requisitionId"));
        sequence = cursor.getLong(cursor.getColumnIndex("seq"));
        code = cursor.getString(cursor.getColumnIndex("code"));
        description = cursor.getString(cursor.getColumnIndex("description"));
        type = cursor.getString(cursor.getColumnIndex("type"));
        quantity = cursor.getDouble(cursor.getColumnIndex("quantity"));
        orderedQty = cursor.getDouble(cursor.getColumnIndex("ordered"));
        unit = cursor.getString(cursor.getColumnIndex("unit"));
        validUnits = cursor.getString(cursor.getColumnIndex("validUnits"));
        allowance = cursor.getDouble(cursor.getColumnIndex("allowance"));
        // A null column is checked first, because reading it with getLong would give a number
        // rather than no date.
        int dateIndex = cursor.getColumnIndex("dateRequired");
        if (cursor.isNull(dateIndex)) {
            dateRequired = null;
        } else {
            dateRequired = cursor.getLong(dateIndex);
        }
        wbsCode = cursor.getString(cursor.getColumnIndex("wbsCode"));
        costHead = cursor.getString(cursor.getColumnIndex("costHead"));
        category = cursor.getString(cursor.getColumnIndex("category"));
        // Any positive stored value counts as deleted, whereas dimensionUnitInFeet below needs
        // exactly 1.
        deleted = cursor.getInt(cursor.getColumnIndex("deleted")) > 0;
        dimension1 = cursor.getDouble(cursor.getColumnIndex("dim1"));
        dimension2 = cursor.getDouble(cursor.getColumnIndex("dim2"));
        numberOfDimensions = cursor.getInt(cursor.getColumnIndex("numberofDimensions"));
        dimensionLabel1 = cursor.getString(cursor.getColumnIndex("dimensionLabel1"));
        dimensionLabel2 = cursor.getString(cursor.getColumnIndex("dimensionLabel2"));
        dimensionUnitInFeet = cursor.getInt(cursor.getColumnIndex("dimensionUnitInFeet")) == 1;
    }

    public RequisitionLine(long rqnId, JSONObject json) {
        rowId = -1;
        requisitionId = rqnId;
        // Missing numbers fall back to 0 here, and the sequence to -1; validUnits is not in the
        // JSON, so it starts empty.
        sequence = json.optLong("rql_seq", -1);
        code = CommonUtils.optString(json, "rql_code");
        description = CommonUtils.optString(json, "rql_desc");
        type = CommonUtils.optString(json, "rql_type");
        quantity = json.optDouble("rql_qty", 0);
        orderedQty = json.optDouble("rql_qtycom", 0);
        unit = CommonUtils.optString(json, "rql_uoq");
        validUnits = "";
        allowance = json.optDouble("rql_tendalw", 0);
        dateRequired = CommonUtils.optLongDate(json, "rql_reqdate");
        wbsCode = CommonUtils.optString(json, "jwb_code");
        costHead = CommonUtils.optString(json, "jsc_cc");
        category = CommonUtils.optString(json, "rql_cat");
        dimension1 = json.optDouble("rql_dim__1", 0);
        dimension2 = json.optDouble("rql_dim__2", 0);
        numberOfDimensions = 0;
        dimensionLabel1 = "";
        dimensionLabel2 = "";
        dimensionUnitInFeet = false;
    }

    /**
     * Starts a new line for requisition rqnId with the given date, which may be null; allowance
     * and deleted keep their defaults of 0 and false, and rowId and sequence are -1.
     */
    public RequisitionLine(long rqnId, Long dateRequired) {
        rowId = -1;
        sequence = -1;
        requisitionId = rqnId;
        code = "";
        description = "";
        type = "";
        quantity = 0;
        orderedQty = 0;
        unit = "";
        validUnits = "";
        wbsCode = "";
        costHead = "";
        category = "";
        this.dateRequired = dateRequired;
        dimension1 = 0;
        dimension2 = 0;
        numberOfDimensions = 0;
        dimensionLabel1 = "";
        dimensionLabel2 = "";
        dimensionUnitInFeet = false;
    }

    /**
     * Reads in writeToParcel's order, which puts sequence and deleted after category rather than
     * in field order; both methods must change together.
     */
    public RequisitionLine(Parcel in) {
        rowId = in.readLong();
        requisitionId = in.readLong();
        code = in.readString();
        description = in.readString();
        type = in.readString();
        quantity = in.readDouble();
        orderedQty = in.readDouble();
        unit = in.readString();
        validUnits = in.readString();
        allowance = in.readDouble();
        // readValue pairs with writeValue so a null date survives the Parcel.
        dateRequired = (Long) in.readValue(Long.class.getClassLoader());
        wbsCode = in.readString();
        costHead = in.readString();
        category = in.readString();
        sequence = in.readLong();
        deleted = in.readByte() != 0;
        dimension1 = in.readDouble();
        dimension2 = in.readDouble();
        numberOfDimensions = in.readInt();
        dimensionLabel1 = in.readString();
        dimensionLabel2 = in.readString();
        dimensionUnitInFeet = in.readByte() != 0;
    }

    /**
     * Field-by-field copy, also used by clone; String and Long values are immutable, so assigning
     * new values on the copy does not reach the original.
     */
    public RequisitionLine(RequisitionLine other) {
        rowId = other.rowId;
        sequence = other.sequence;
        requisitionId = other.requisitionId;
        code = other.code;
        description = other.description;
        type = other.type;
        quantity = other.quantity;
        orderedQty = other.orderedQty;
        unit = other.unit;
        validUnits = other.validUnits;
        allowance = other.allowance;
        dateRequired = other.dateRequired;
        wbsCode = other.wbsCode;
        costHead = other.costHead;
        category = other.category;
        deleted = other.deleted;
        dimension1 = other.dimension1;
        dimension2 = other.dimension2;
        numberOfDimensions = other.numberOfDimensions;
        dimensionLabel1 = other.dimensionLabel1;
        dimensionLabel2 = other.dimensionLabel2;
        dimensionUnitInFeet = other.dimensionUnitInFeet;
    }

    @Override
    public Object clone() {
        return new RequisitionLine(this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(rowId);
        dest.writeLong(requisitionId);
        dest.writeString(code);
        dest.writeString(description);
        dest.writeString(type);
        dest.writeDouble(quantity);
        dest.writeDouble(orderedQty);
        dest.writeString(unit);
        dest.writeString(validUnits);
        dest.writeDouble(allowance);
        dest.writeValue(dateRequired);
        dest.writeString(wbsCode);
        dest.writeString(costHead);
        dest.writeString(category);
        dest.writeLong(sequence);
        dest.writeByte((byte) (deleted ? 1 : 0));
        dest.writeDouble(dimension1);
        dest.writeDouble(dimension2);
        dest.writeInt(numberOfDimensions);
        dest.writeString(dimensionLabel1);
        dest.writeString(dimensionLabel2);
        dest.writeByte((byte) (dimensionUnitInFeet ? 1 : 0));
    }

    public static final Creator<RequisitionLine> CREATOR = new Creator<RequisitionLine>() {
        @Override
        public RequisitionLine createFromParcel(Parcel in) {
            return new RequisitionLine(in);
        }

        @Override
        public RequisitionLine[] newArray(int size) {
            return new RequisitionLine[size];
        }
    };

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof RequisitionLine)) return false;

        RequisitionLine other = (RequisitionLine) obj;

        // Compares the business fields: text ignoring case, numbers and requisitionId exactly, and
        // the date with null equal only to null. rowId, sequence, validUnits, deleted and the
        // dimension fields are not compared, so a copy changed only in dimensions still equals its
        // original.
        return code.equalsIgnoreCase(other.code) && description.equalsIgnoreCase(other.description)
                && type.equalsIgnoreCase(other.type) && requisitionId == other.requisitionId
                && quantity == other.quantity && orderedQty == other.orderedQty
                && unit.equalsIgnoreCase(other.unit) && allowance == other.allowance
                && (dateRequired == null ? other.dateRequired == null : dateRequired.equals(other.dateRequired))
                && wbsCode.equalsIgnoreCase(other.wbsCode) && costHead.equalsIgnoreCase(other.costHead)
                && category.equalsIgnoreCase(other.category);
    }

    /** Hashes the requisition and the date, which equals compares exactly, so equal lines hash alike. */
    @Override
    public int hashCode() {
        return Objects.hash(requisitionId, dateRequired);
    }

    @Override
    public int getDimensionCount() {
        return numberOfDimensions;
    }

    public boolean hasDateRequired() {
        return dateRequired != null;
    }

    /**
     * Formats the date with the shared GrnReceiptActivity.dateFormatter; a line with no date
     * yields an empty string.
     */
    public String formatDateRequired() {
        if (hasDateRequired()) {
            return CommonUtils.formatDate(GrnReceiptActivity.dateFormatter, dateRequired);
        } else {
            return "";
        }
    }

    public boolean hasSequence() {
        return sequence != -1;
    }

    /**
     * TextUtils.isEmpty treats null and "" alike, so these three checks return false for either.
     */
    public boolean hasWbsCode() {
        return !TextUtils.isEmpty(wbsCode);
    }

    public boolean hasCostHead() {
        return !TextUtils.isEmpty(costHead);
    }

    public boolean hasCategory() {
        return !TextUtils.isEmpty(category);
    }

    /**
     * Overwrites code, type, units, description and both dimension values before checking
     * costHeadSeries. An invalid costHeadSeries therefore throws only after those fields have
     * changed. Dimension labels and the feet flag are not copied.
     */
    public void populateFrom(RequisitionLineInfo line, int costHeadSeries) {
        code = line.getCode();
        type = line.getLineType();
        validUnits = line.getValidUnits();
        // The unit is reset to the source's first valid unit, replacing any unit chosen before;
        // for a JobLine with validUnits "EA,BOX" it becomes "EA".
        unit = line.getDefaultUnit();
        description = line.getDescription();
        numberOfDimensions = line.getDimensionCount();
        dimension1 = line.getDimension1();
        dimension2 = line.getDimension2();
        switch (costHeadSeries) {
            case 1: {
                category = line.getCategory1();
                costHead = line.getCostHead1();
                break;
            }
            case 2: {
                category = line.getCategory2();
                costHead = line.getCostHead2();
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid costHeadSeries needs to be 1 or 2");
            }
        }
    }

    @Override
    public String getDimensionLabel1() {
        return dimensionLabel1;
    }

    @Override
    public String getDimensionLabel2() {
        return dimensionLabel2;
    }

    @Override
    public double getDimension2() {
        return dimension2;
    }

    /**
     * Truncates toward zero with an int cast: 5.75 gives "5" and -1.5 gives "-1".
     */
    public String dimension2Text() {
        return String.valueOf((int) dimension2);
    }

    /**
     * Returns only the inches part of dimension2. The whole feet are dropped. Example: 5.75 ft
     * leaves 0.75 ft, which is 9 inches with no fraction, giving "9". Example: 2.3 ft gives about
     * 3.6 inches, giving "3-5/8" with denominator 8.
     */
    public String formatDimension2Feet(int denominator, String prefix) {
        FractionFormatter fractionFormatter = new FractionFormatter(denominator, prefix);
        // fractional part of the feet value, expressed in inches
        double inches2Dim2 = ((int) dimension2 != dimension2) ? dimension2 - (int) dimension2 : 0;
        inches2Dim2 *= 12;
        // Example: 2.3 ft leaves about 0.3, times 12 is about 3.6, so 3 whole inches and a
        // fraction near 0.6.
        int wholeInchesDim2 = (int) inches2Dim2;
        double fraction2Dim2 = inches2Dim2 - wholeInchesDim2;
        // A remaining fraction within a millionth of an inch is carried into the whole inches.
        if ((int) (Math.round(fraction2Dim2 * 1e6) / 1e6) == 1) {
            // Example: a fraction of 0.9999999 rounds to 1.0 at six places, so 11 whole inches
            // become 12 and no fraction is shown.
            wholeInchesDim2++;
            fraction2Dim2 = 0;
        }

        // The fraction is added only when it rounds to at least one unit of the denominator: with
        // denominator 8, 0.6 gives 4.8, rounded to 5, so it is shown, while 0.05 gives 0.4,
        // rounded to 0, so only the whole inches are returned.
        return String.valueOf(wholeInchesDim2)
                + (((int) Math.round(denominator * fraction2Dim2) == 0) ? "" : ("-" + fractionFormatter.format(Double.valueOf(fraction2Dim2))));
    }

    @Override
    public double getDimension1() {
        return dimension1;
    }

    @Override
    public boolean isInFeet() {
        return dimensionUnitInFeet;
    }

    public String dimension1Text() {
        return String.valueOf((int) dimension1);
    }

    /**
     * Same steps as formatDimension2Feet applied to dimension1: whole feet are dropped and the
     * remainder becomes inches plus a fraction. Example: 3.5 ft leaves 0.5 ft, which is exactly 6
     * inches, giving "6".
     */
    public String formatDimension1Feet(int denominator, String prefix) {
        FractionFormatter fractionFormatter = new FractionFormatter(denominator, prefix);
        // fractional part of the feet value, expressed in inches
        double inches2Dim1 = ((int) dimension1 != dimension1) ? dimension1 - (int) dimension1 : 0;
        inches2Dim1 *= 12;
        int wholeInchesDim1 = (int) inches2Dim1;
        double fraction2Dim1 = inches2Dim1 - wholeInchesDim1;
        // Carries a remaining fraction within a millionth of a whole inch into the inch count, so
        // 0.9999999 does not show as a fraction of almost one inch.
        if ((int) (Math.round(fraction2Dim1 * 1e6) / 1e6) == 1) {
            wholeInchesDim1++;
            fraction2Dim1 = 0;
        }

        // With denominator 4, a fraction of 0.1 gives 0.4, rounded to 0, so no fraction is
        // appended; 0.3 gives 1.2, rounded to 1, so it is.
        return String.valueOf(wholeInchesDim1)
                + (((int) Math.round(denominator * fraction2Dim1) == 0) ? "" : ("-" + fractionFormatter.format(Double.valueOf(fraction2Dim1))));

    }

    /**
     * Returns true whatever numberOfDimensions holds.
     */
    @Override
    public boolean hasDimensionValues() {
        return true;
    }
}
