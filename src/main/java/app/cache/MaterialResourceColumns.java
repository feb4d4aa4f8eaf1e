/*
 * Column names for material resources joined with CommodityCodes. MaterialResources columns are
 * qualified by table, while each CommodityCodes column carries an AS alias, so the cursor exposes
 * plain names such as costHead1 that match CostCodeColumns. MaterialResources.validUnits is also
 * the fallback in the VALID_UNITS expression of MaterialRequisitionLineColumns.
 */
package app.cache;

/**
 * Defines the SQLite table that contains material requisition resources
 */
public final class MaterialResourceColumns extends BaseContract {

    public static final String TYPE = "MaterialResources.type";
    public static final String KCO = "MaterialResources.kco";
    public static final String JOB_NUM = "MaterialResources.jobNum";
    public static final String LINE_TYPE = "MaterialResources.lineType";
    public static final String CODE = "MaterialResources.code";
    public static final String CAT_NO = "MaterialResources.catNo";
    public static final String DESCRIPTION = "MaterialResources.description";
    public static final String BUDGET_QTY = "MaterialResources.budgetQty";
    public static final String UNIT = "MaterialResources.unit";
    public static final String VALID_UNITS = "MaterialResources.validUnits";
    public static final String REQUISITIONED_QTY = "MaterialResources.requisitionedQty";
    public static final String ORDERED_QTY = "MaterialResources.orderedQty";
    public static final String COMMODITY_CODE = "MaterialResources.commodityCode";
    /**
     * These aliased expressions resolve only when the query joins CommodityCodes; read them from
     * the cursor by the name after AS, not by the full string.
     */
    public static final String COST_HEAD_1 = "CommodityCodes.costHead1 AS costHead1";
    public static final String CATEGORY_1 = "CommodityCodes.category1 AS category1";
    public static final String COST_HEAD_2 = "CommodityCodes.costHead2 AS costHead2";
    public static final String CATEGORY_2 = "CommodityCodes.category2 AS category2";

    public static final String NUMBER_OF_DIMENSIONS = "CommodityCodes.numberofDimensions AS numberofDimensions";
    public static final String DIMENSION_LABEL_1 = "CommodityCodes.dimensionLabel1 AS dimensionLabel1";
    public static final String DIMENSION_LABEL_2 = "CommodityCodes.dimensionLabel2 AS dimensionLabel2";
    public static final String DIMENSION_UNIT = "CommodityCodes.dimensionUnit AS dimensionUnit";
    public static final String DIMENSION_UNIT_IN_FEET = "CommodityCodes.dimensionUnitInFeet AS dimensionUnitInFeet";

    /**
     * dim1 and dim2 come from MaterialResources itself, unlike the CommodityCodes dimension fields
     * above.
     */
    public static final String DIM1 = "MaterialResources.dim1";
    public static final String DIM2 = "MaterialResources.dim2";

    /**
     * All twenty-four entries in declaration order, for use as a projection.
     */
    public static final String[] COLUMNS = new String[] {
        TYPE, KCO, JOB_NUM, LINE_TYPE, CODE, CAT_NO, DESCRIPTION, BUDGET_QTY, UNIT, VALID_UNITS,
        REQUISITIONED_QTY, ORDERED_QTY, COMMODITY_CODE, COST_HEAD_1, CATEGORY_1, COST_HEAD_2, CATEGORY_2,
        NUMBER_OF_DIMENSIONS, DIMENSION_LABEL_1, DIMENSION_LABEL_2, DIMENSION_UNIT, DIMENSION_UNIT_IN_FEET, DIM1, DIM2
    };
}
