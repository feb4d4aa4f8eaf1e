/*
 * Unqualified, mostly camelCase column-name constants for cost codes. The names from costHead1 to
 * dimensionUnitInFeet equal the aliases that MaterialResourceColumns gives its CommodityCodes
 * columns, so cursors from either query can be read with the same names.
 */
package app.cache;

public final class CostCodeColumns extends BaseContract {

    public static final String KCO = "kco";
    public static final String TYPE = "type";
    public static final String CODE = "code";
    public static final String DESCRIPTION = "description";
    public static final String EXTRA_DESCRIPTION = "extraDescription";
    public static final String UNIT = "unit";
    public static final String COST_HEAD_1 = "costHead1";
    public static final String CATEGORY_1 = "category1";
    public static final String COST_HEAD_2 = "costHead2";
    public static final String CATEGORY_2 = "category2";
    public static final String NUMBER_OF_DIMENSIONS = "numberofDimensions";
    public static final String DIMENSION_LABEL_1 = "dimensionLabel1";
    public static final String DIMENSION_LABEL_2 = "dimensionLabel2";
    public static final String DIMENSION_UNIT = "dimensionUnit";
    public static final String DIMENSION_UNIT_IN_FEET = "dimensionUnitInFeet";

    /**
     * All fifteen constants in declaration order, for use as a projection.
     */
    public static final String[] COLUMNS = {
            KCO, TYPE, CODE, DESCRIPTION, EXTRA_DESCRIPTION, UNIT, COST_HEAD_1, CATEGORY_1,
            COST_HEAD_2, CATEGORY_2, NUMBER_OF_DIMENSIONS, DIMENSION_LABEL_1, DIMENSION_LABEL_2,
            DIMENSION_UNIT, DIMENSION_UNIT_IN_FEET
    };
}
