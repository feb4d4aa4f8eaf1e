/*
 * Unqualified column-name constants for units, with COLUMNS listing the constants in declaration
 * order as a projection.
 */
package app.cache;

public final class UnitColumns extends BaseContract {

    public static final String KCO = "kco";
    public static final String CODE = "unit";
    public static final String DESCRIPTION = "description";
    public static final String UNIT = "unit";
    public static final String CATEGORY = "category";
    public static final String ALIAS = "alias";

    public static final String[] COLUMNS = {KCO, CODE, DESCRIPTION, UNIT, CATEGORY, ALIAS};
}
