/*
 * Column names for job codes; COLUMNS lists all three in declaration order.
 */
package app.cache;

public final class JobCodeColumns extends BaseContract {

    public static final String KCO = "kco";
    public static final String CODE = "code";
    public static final String DESCRIPTION = "description";

    public static final String[] COLUMNS = {KCO, CODE, DESCRIPTION};
}
