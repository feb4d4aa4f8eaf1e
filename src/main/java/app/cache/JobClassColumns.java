/*
 * Unqualified column-name constants for job classes, with COLUMNS listing all seven in declaration
 * order; validCategories is the same name JobCostColumns uses.
 */
package app.cache;

public final class JobClassColumns extends BaseContract {
    public static final String KCO = "kco";
    public static final String CODE = "code";
    public static final String DESCRIPTION = "description";
    public static final String JOB_CLASS = "jobClass";
    public static final String DEFAULT_CATEGORY = "defaultCategory";
    public static final String OPEN = "open";
    public static final String VALID_CATEGORIES = "validCategories";

    public static final String[] COLUMNS = {
            KCO, CODE, DESCRIPTION, JOB_CLASS, DEFAULT_CATEGORY, OPEN, VALID_CATEGORIES};
}
