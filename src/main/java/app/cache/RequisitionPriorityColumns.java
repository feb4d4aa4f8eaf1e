/*
 * Two unqualified column names for requisition priorities, their content URI, and COLUMNS as a
 * projection; the class does not extend BaseContract.
 */
package app.cache;

import android.net.Uri;

/**
 * Defines the SQLite table that contains requisition priorities
 */
public final class RequisitionPriorityColumns {
    public static final String CODE = "code";
    public static final String DESCRIPTION = "description";

    public static final Uri CONTENT_URI = Uri.parse("content://com.coinsglobal.poreceipts/requisition_priorities");

    public static final String[] COLUMNS = new String[] {CODE, DESCRIPTION};
}
