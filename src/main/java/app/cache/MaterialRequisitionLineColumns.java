/*
 * Declares a content URI for material requisition lines and the columns a line query selects. Most
 * names are qualified with MaterialRequisitionLines. VALID_UNITS also reads CommodityCodes and
 * MaterialResources, so both tables must be joined into the query.
 */
package app.cache;

import android.net.Uri;

public final class MaterialRequisitionLineColumns extends BaseContract {

    public static final Uri CONTENT_URI = Uri.parse("content://com.coinsglobal.poreceipts/material_requisition_lines");

    public static final String REQUISITION_ID = "MaterialRequisitionLines.requisitionId";
    public static final String ID = "MaterialRequisitionLines._id";
    public static final String TYPE = "MaterialRequisitionLines.type";
    public static final String CODE = "MaterialRequisitionLines.code";
    public static final String DESCRIPTION = "MaterialRequisitionLines.description";
    public static final String QUANTITY = "MaterialRequisitionLines.quantity";
    public static final String ORDERED = "MaterialRequisitionLines.ordered";
    /**
     * Takes the first non-null source: CommodityCodes.unit, then MaterialResources.validUnits,
     * else an empty string. For example, a NULL unit and validUnits 'kg' give 'kg', and both NULL
     * give '' rather than NULL.
     */
    public static final String VALID_UNITS = "CASE WHEN CommodityCodes.unit NOTNULL THEN CommodityCodes.unit WHEN MaterialResources.validUnits NOTNULL THEN MaterialResources.validUnits ELSE '' END AS validUnits";
    public static final String UNIT = "MaterialRequisitionLines.unit";
    public static final String ALLOWANCE = "MaterialRequisitionLines.allowance";
    public static final String DATE_REQUIRED = "MaterialRequisitionLines.dateRequired";
    public static final String WBS_CODE = "MaterialRequisitionLines.wbsCode";
    public static final String COST_HEAD = "MaterialRequisitionLines.costHead";
    public static final String CATEGORY = "MaterialRequisitionLines.category";
    public static final String SEQUENCE = "MaterialRequisitionLines.seq";
    public static final String DELETED = "MaterialRequisitionLines.deleted";

    public static final String DIM1 = "MaterialRequisitionLines.dim1";

    public static final String DIM2 = "MaterialRequisitionLines.dim2";

    /**
     * Unqualified, so SQLite resolves each to the single joined table that has it and reports an
     * ambiguous column if two do.
     */
    public static final String NUMBER_OF_DIMENSIONS = "numberofDimensions";
    public static final String DIMENSION_LABEL_1 = "dimensionLabel1";
    public static final String DIMENSION_LABEL_2 = "dimensionLabel2";
    public static final String DIMENSION_UNIT = "dimensionUnit";
    public static final String DIMENSION_UNIT_IN_FEET = "dimensionUnitInFeet";


    /**
     * Twenty-three entries; ID comes before REQUISITION_ID here, unlike the declaration order.
     */
    public static final String[] COLUMNS = new String[]{
            ID, REQUISITION_ID, CODE, DESCRIPTION, TYPE, QUANTITY, ORDERED, UNIT, VALID_UNITS,
            ALLOWANCE, DATE_REQUIRED, WBS_CODE, COST_HEAD, CATEGORY, SEQUENCE, DELETED, DIM1, DIM2,
            NUMBER_OF_DIMENSIONS, DIMENSION_LABEL_1, DIMENSION_LABEL_2, DIMENSION_UNIT, DIMENSION_UNIT_IN_FEET
    };
}
