/*
 * Unqualified column-name constants for job costs, listed in declaration order in COLUMNS; the
 * names mix snake_case such as job_num with camelCase validCategories.
 */
package app.cache;

public final class JobCostColumns extends BaseContract {

    public static final String JOB_NUMBER = "job_num";
    public static final String PHASE = "phase";
    public static final String COST_CODE = "cost_code";
    public static final String SECTION = "section";
    public static final String ACTIVITY = "activity";
    public static final String COST_HEAD = "cost_head";
    public static final String VALID_CATEGORIES = "validCategories";

    public static final String[] COLUMNS = {
            JOB_NUMBER, PHASE, COST_CODE, SECTION, ACTIVITY, COST_HEAD, VALID_CATEGORIES};
}
