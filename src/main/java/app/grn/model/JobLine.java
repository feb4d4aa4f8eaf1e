/*
 * Describes one job line, a code with its units, quantities and dimensions, that can be copied
 * into a requisition line through the RequisitionLineInfo getters. It is built from a JSON object,
 * from a local database cursor row, or from a Parcel, and all fields are final once set. Only the
 * cursor and Parcel paths carry cost heads, categories, dimension count, labels and the feet flag;
 * the JSON path leaves those strings empty, the count zero and the flag false. writeToParcel and
 * the Parcel constructor must keep the same field order.
 */
package app.grn.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.util.CommonUtils;

import org.json.JSONObject;

public class JobLine implements Parcelable, RequisitionLineInfo {
    /**
     * Read from the JSON key tsv_type but from the cursor column named type.
     */
    public final String tsvType;
    public final int kco;
    public final String jobNum; // Job Number (job_num)
    /**
     * Read from the JSON key type but from the cursor column lineType.
     */
    public final String lineType;// Line Type
    public final String code;// Code
    public final String catNo; // Catalog Number (catno)
    public final String description; //Description (description)
    public final double budgetQty;
    public final String unit;
    /**
     * Comma-separated list; getDefaultUnit takes its first entry.
     */
    public final String validUnits; // Valid Units
    public final double requisitionedQty;
    public final double orderedQty;
    /**
     * Filled from the JSON key tsv_code.
     */
    public final String commodityCode;
    public final String costHead1;
    public final String category1;
    public final String costHead2;
    public final String category2;
    public final double dimension1;// dim__1
    public final double dimension2;// dim__2
    // number of dimensions, their labels and unit
    public final int numberOfDimensions;
    public final String dimensionLabel1;
    public final String dimensionLabel2;
    public final String dimensionUnit;
    public final boolean dimensionUnitInFeet;

    public JobLine(JSONObject json) {
        tsvType = CommonUtils.optString(json, "tsv_type");
        kco = json.optInt("kco");
        jobNum = CommonUtils.optString(json, "job_num");
        lineType = CommonUtils.optString(json, "type");
        code = CommonUtils.optString(json, "code");
        catNo = CommonUtils.optString(json, "catno");
        description = CommonUtils.optString(json, "description");
        // optDouble without a fallback yields NaN when the key is missing or not a number, unlike
        // the zero fallback RequisitionLine uses; optInt for kco above yields 0.
        budgetQty = json.optDouble("budgetQty");
        // The JSON key is read as Unit with a capital U; keys are case-sensitive, so a key named
        // unit would not match.
        unit = CommonUtils.optString(json, "Unit");
        validUnits = CommonUtils.optString(json, "validUnits");
        requisitionedQty = json.optDouble("requisitionedQty");
        orderedQty = json.optDouble("orderedQty");
        commodityCode = CommonUtils.optString(json, "tsv_code");
        costHead1 = "";// constant
        category1 = "";// constant
        costHead2 = "";// constant
        category2 = "";// constant
        dimension1 = json.optDouble("dim__1");
        dimension2 = json.optDouble("dim__2");
        // No dimension count or labels come from JSON, so a line built here reports zero
        // dimensions even though dim__1 and dim__2 are read.
        numberOfDimensions = 0;
        dimensionLabel1 = "";// constant
        dimensionLabel2 = "";// constant
        dimensionUnit = "";// constant
        dimensionUnitInFeet = false;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding a field means inserting
     * it at the same position in both.
     */
    public JobLine(Parcel in) {
        tsvType = in.readString();
        kco = in.readInt();
        jobNum = in.readString();
        lineType = in.readString();
        code = in.readString();
        catNo = in.readString();
        description = in.readString();
        budgetQty = in.readDouble();
        unit = in.readString();
        validUnits = in.readString();
        requisitionedQty = in.readDouble();
        orderedQty = in.readDouble();
        commodityCode = in.readString();
        costHead1 = in.readString();
        category1 = in.readString();
        costHead2 = in.readString();
        category2 = in.readString();
        dimension1 = in.readDouble();
        dimension2 = in.readDouble();
        numberOfDimensions = in.readInt();
        dimensionLabel1 = in.readString();
        dimensionLabel2 = in.readString();
        dimensionUnit = in.readString();
        // The boolean travels as a byte, nonzero meaning true.
        dimensionUnitInFeet = in.readByte() != 0;
    }

    /**
     * The cursor must be on a row that has every column named here; the column names differ from
     * the JSON keys, for example jobNum, catNo, dim1 and numberofDimensions.
     */
    public JobLine(Cursor cursor) {
        tsvType = cursor.getString(cursor.getColumnIndex("type"));
        kco = cursor.getInt(cursor.getColumnIndex("kco"));
        jobNum = cursor.getString(cursor.getColumnIndex("jobNum"));
        lineType = cursor.getString(cursor.getColumnIndex("lineType"));
        code = cursor.getString(cursor.getColumnIndex("code"));
        catNo = cursor.getString(cursor.getColumnIndex("catNo"));
        description = cursor.getString(cursor.getColumnIndex("description"));
        budgetQty = cursor.getDouble(cursor.getColumnIndex("budgetQty"));
        unit = cursor.getString(cursor.getColumnIndex("unit"));
        validUnits = cursor.getString(cursor.getColumnIndex("validUnits"));
        requisitionedQty = cursor.getDouble(cursor.getColumnIndex("requisitionedQty"));
        orderedQty = cursor.getDouble(cursor.getColumnIndex("orderedQty"));
        commodityCode = cursor.getString(cursor.getColumnIndex("commodityCode"));
        costHead1 = cursor.getString(cursor.getColumnIndex("costHead1"));
        category1 = cursor.getString(cursor.getColumnIndex("category1"));
        costHead2 = cursor.getString(cursor.getColumnIndex("costHead2"));
        category2 = cursor.getString(cursor.getColumnIndex("category2"));
        dimension1 = cursor.getDouble(cursor.getColumnIndex("dim1"));
        dimension2 = cursor.getDouble(cursor.getColumnIndex("dim2"));
        numberOfDimensions = cursor.getInt(cursor.getColumnIndex("numberofDimensions"));
        dimensionLabel1 = cursor.getString(cursor.getColumnIndex("dimensionLabel1"));
        dimensionLabel2 = cursor.getString(cursor.getColumnIndex("dimensionLabel2"));
        dimensionUnit = cursor.getString(cursor.getColumnIndex("dimensionUnit"));
        // Only a stored value of exactly 1 counts as feet; any other number reads as false.
        dimensionUnitInFeet = cursor.getInt(cursor.getColumnIndex("dimensionUnitInFeet")) == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(tsvType);
        dest.writeInt(kco);
        dest.writeString(jobNum);
        dest.writeString(lineType);
        dest.writeString(code);
        dest.writeString(catNo);
        dest.writeString(description);
        dest.writeDouble(budgetQty);
        dest.writeString(unit);
        dest.writeString(validUnits);
        dest.writeDouble(requisitionedQty);
        dest.writeDouble(orderedQty);
        dest.writeString(commodityCode);
        dest.writeString(costHead1);
        dest.writeString(category1);
        dest.writeString(costHead2);
        dest.writeString(category2);
        dest.writeDouble(dimension1);
        dest.writeDouble(dimension2);
        dest.writeInt(numberOfDimensions);
        dest.writeString(dimensionLabel1);
        dest.writeString(dimensionLabel2);
        dest.writeString(dimensionUnit);
        dest.writeByte((byte) (dimensionUnitInFeet ? 1 : 0));
    }

    /**
     * Lets Android rebuild JobLine objects and arrays when they pass between components in a
     * Parcel.
     */
    public static final Creator<JobLine> CREATOR = new Creator<JobLine>() {
        @Override
        public JobLine createFromParcel(Parcel in) {
            return new JobLine(in);
        }

        @Override
        public JobLine[] newArray(int size) {
            return new JobLine[size];
        }
    };

    /**
     * Reports true whatever numberOfDimensions holds, including the zero set by the JSON
     * constructor.
     */
    @Override
    public boolean hasDimensionValues() {
        return true;
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getValidUnits() {
        return validUnits;
    }

    @Override
    public String getLineType() {
        return lineType;
    }

    /**
     * Splits validUnits on commas and returns the first piece: "EA,BOX" gives "EA", while null,
     * empty or "," give "" because split drops trailing empty strings. Whitespace is not trimmed,
     * so " EA,BOX" gives " EA". RequisitionLine.populateFrom uses this as the new unit.
     */
    @Override
    public String getDefaultUnit() {
        String[] validUnitArray =  new String[0];
        if (!TextUtils.isEmpty(validUnits)) {
            validUnitArray = validUnits.split(",");
        }
        return validUnitArray.length > 0 ? validUnitArray[0] : "";
    }

    @Override
    public String getCategory1() {
        return category1;
    }

    @Override
    public String getCostHead1() {
        return costHead1;
    }

    @Override
    public String getCategory2() {
        return category2;
    }

    @Override
    public String getCostHead2() {
        return costHead2;
    }

    @Override
    public int getDimensionCount() {
        return numberOfDimensions;
    }

    @Override
    public String getDimensionLabel1() {
        return dimensionLabel1;
    }

    @Override
    public double getDimension1() {
        return dimension1;
    }

    @Override
    public boolean isInFeet() {
        return dimensionUnitInFeet;
    }

    @Override
    public String getDimensionLabel2() {
        return dimensionLabel2;
    }

    @Override
    public double getDimension2() {
        return dimension2;
    }
}
