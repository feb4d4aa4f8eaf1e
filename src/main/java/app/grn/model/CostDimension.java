/*
 * Holds one cost line description that can be built three ways: from a server JSON object plus a
 * separately supplied kco value, from a database cursor row, or from a Parcel written by
 * writeToParcel. All fields are final, so an instance never changes after construction. The
 * getters expose it through RequisitionLineInfo with line type "C". The dimension value getters
 * always return zero because this item carries no dimension values. getDefaultUnit derives a
 * single unit from the comma-separated unit field.
 */
package app.grn.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.util.CommonUtils;

import org.json.JSONObject;

@SuppressWarnings({"UnusedDeclaration"})
public class CostDimension implements Parcelable, RequisitionLineInfo
{
    // Lets Android rebuild instances from a Parcel through the Parcel constructor, and create
    // typed arrays.
    public static final Creator<CostDimension> CREATOR = new Creator<CostDimension>()
    {
        @Override
        public CostDimension createFromParcel(Parcel in)
        {
            return new CostDimension(in);
        }


        @Override
        public CostDimension[] newArray(int size)
        {
            return new CostDimension[size];
        }
    };



    public final int kco;
    public final String type;
    public final String code;
    public final String description;
    public final String extraDescription;
    public final String unit;
    public final String costHead1;
    public final String category1;
    public final String costHead2;
    public final String category2;
    public final int dimensionCount;
    public final String dimensionLabel1;
    public final String dimensionLabel2;
    public final String dimensionUnit;
    public final boolean inFeet;

    // kco comes from the caller, not from the JSON. Every other field is read from a fixed key.
    public CostDimension(int kco, JSONObject jsonObject)
    {
        this.kco = kco;
        this.type = CommonUtils.optString(jsonObject, "tsv_type");
        this.code = CommonUtils.optString(jsonObject, "tsv_code");
        this.description = CommonUtils.optString(jsonObject, "tsv_desc");
        this.extraDescription = CommonUtils.optString(jsonObject, "tsv_xdesc");
        this.unit = CommonUtils.optString(jsonObject, "tsv_unit");
        this.costHead1 = CommonUtils.optString(jsonObject, "tcc_cc");
        this.category1 = CommonUtils.optString(jsonObject, "tcc_cat");
        this.costHead2 = CommonUtils.optString(jsonObject, "occ_cc");
        this.category2 = CommonUtils.optString(jsonObject, "occ_cat");
        // org.json optInt gives 0 when the key is absent or not numeric, so a missing count reads
        // as zero dimensions.
        this.dimensionCount = jsonObject.optInt("tsv_mdim");
        this.dimensionLabel1 = CommonUtils.optString(jsonObject, "tsv_dimlabel__1");
        this.dimensionLabel2 = CommonUtils.optString(jsonObject, "tsv_dimlabel__2");
        this.dimensionUnit = CommonUtils.optString(jsonObject, "tsv_dimunit");
        // optBoolean likewise gives false when the key is missing.
        this.inFeet = jsonObject.optBoolean("tsv_diminfeet");
    }

    // The cursor must already sit on a row. The column names here are the stored names, which
    // differ from the JSON keys; for example, the count is read from numberofDimensions.
    public CostDimension(Cursor crs)
    {
        this.kco = crs.getInt(crs.getColumnIndex("kco"));
        this.type = crs.getString(crs.getColumnIndex("type"));
        this.code = crs.getString(crs.getColumnIndex("code"));
        this.description = crs.getString(crs.getColumnIndex("description"));
        this.extraDescription = crs.getString(crs.getColumnIndex("extraDescription"));
        this.unit = crs.getString(crs.getColumnIndex("unit"));
        this.costHead1 = crs.getString(crs.getColumnIndex("costHead1"));
        this.category1 = crs.getString(crs.getColumnIndex("category1"));
        this.costHead2 = crs.getString(crs.getColumnIndex("costHead2"));
        this.category2 = crs.getString(crs.getColumnIndex("category2"));
        this.dimensionCount = crs.getInt(crs.getColumnIndex("numberofDimensions"));
        this.dimensionLabel1 = crs.getString(crs.getColumnIndex("dimensionLabel1"));
        this.dimensionLabel2 = crs.getString(crs.getColumnIndex("dimensionLabel2"));
        this.dimensionUnit = crs.getString(crs.getColumnIndex("dimensionUnit"));
        // Only a stored value of exactly 1 counts as true; 0, 2 and -1 all read as false.
        this.inFeet = crs.getInt(crs.getColumnIndex("dimensionUnitInFeet")) == 1;
    }

    // Reads values in exactly the order writeToParcel writes them: an int, nine strings, an int,
    // three strings, then a byte. Changing one side without the other shifts every later field.
    public CostDimension(Parcel in)
    {
        this.kco = in.readInt();
        this.type = in.readString();
        this.code = in.readString();
        this.description = in.readString();
        this.extraDescription = in.readString();
        this.unit = in.readString();
        this.costHead1 = in.readString();
        this.category1 = in.readString();
        this.costHead2 = in.readString();
        this.category2 = in.readString();
        this.dimensionCount = in.readInt();
        this.dimensionLabel1 = in.readString();
        this.dimensionLabel2 = in.readString();
        this.dimensionUnit = in.readString();
        this.inFeet = in.readByte() != 0;
    }

    @Override
    public String getLineType()
    {
        return "C";
    }

    @Override
    public double getDimension2()
    {
        // This item carries no dimension values, so these methods return 0 or false.
        return 0;
    }

    @Override
    public boolean hasDimensionValues()
    {
        return false;
    }

    @Override
    public double getDimension1()
    {
        return 0;
    }

    @Override
    public String getCode()
    {
        return code;
    }

    @Override
    public String getDescription()
    {
        return description;
    }

    @Override
    public String getValidUnits()
    {
        return unit;
    }

    // Valid units are stored as a comma-separated list
    @Override
    public String getDefaultUnit()
    {
        // Starts empty, so a null or empty unit skips the split and falls through to the blank
        // result.
        String[] validUnits = new String[0];
        if (!TextUtils.isEmpty(unit)) {
            validUnits = unit.split(",");
        }
        // split drops trailing empty strings, so "," yields no elements and returns "". Example:
        // "m,m2" gives "m", while ",m" gives "" because the leading empty element is kept.
        if (validUnits.length > 0) {
            return validUnits[0];
        }
        return "";
    }

    @Override
    public boolean isInFeet()
    {
        return inFeet;
    }

    @Override
    public int getDimensionCount()
    {
        return dimensionCount;
    }

    @Override
    public String getDimensionLabel1()
    {
        return dimensionLabel1;
    }

    @Override
    public String getDimensionLabel2()
    {
        return dimensionLabel2;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }


    // Field order is the contract with the Parcel constructor. The flags argument is not used.
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(this.kco);
        dest.writeString(this.type);
        dest.writeString(this.code);
        dest.writeString(this.description);
        dest.writeString(this.extraDescription);
        dest.writeString(this.unit);
        dest.writeString(this.costHead1);
        dest.writeString(this.category1);
        dest.writeString(this.costHead2);
        dest.writeString(this.category2);
        dest.writeInt(this.dimensionCount);
        dest.writeString(this.dimensionLabel1);
        dest.writeString(this.dimensionLabel2);
        dest.writeString(this.dimensionUnit);
        // The boolean is stored as one byte and read back as true for any non-zero value.
        dest.writeByte(inFeet ? (byte) 1 : (byte) 0);
    }


    @Override
    public String getCategory1()
    {
        return category1;
    }

    @Override
    public String getCostHead1()
    {
        return costHead1;
    }

    @Override
    public String getCategory2()
    {
        return category2;
    }

    @Override
    public String getCostHead2()
    {
        return costHead2;
    }
}
