/*
 * Column-name constants for header rows, their content URI and a helper that builds a URI for one
 * header. The names are unqualified and mix snake_case with camelCase, so queries should use the
 * constants rather than retype the names.
 */
package app.cache;

import android.net.Uri;

/**
 * Defines the SQLite table that contains contracts
 */
public final class HeaderColumns extends BaseContract {

    public static final String ID = "_id";
    public static final String TYPE = "type";
    public static final String NAME = "name";
    public static final String CODE = "code";
    public static final String USE_WBS = "use_wbs";
    public static final String PO_AVAILABLE = "po_available";

    public static final String ADDRESS_1 = "address1";
    public static final String ADDRESS_2 = "address2";
    public static final String ADDRESS_3 = "address3";
    public static final String ADDRESS_4 = "address4";
    public static final String POST_CODE = "post_code";
    public static final String DISTANCE = "distance";
    public static final String LONGITUDE = "longitude";
    public static final String LATITUDE = "latitude";

    public static final String CONTRACT_TYPE = "contractType";
    public static final String COST_HEAD_SERIES = "costHeadSeries";

    public static final String JOB_SECTION_AT_THE_END = "jobSectionAtTheEnd";

    /**
     * All seventeen columns in declaration order.
     */
    public static final String[] COLUMNS = new String[]{
            ID, TYPE, NAME, CODE, USE_WBS, PO_AVAILABLE,
            ADDRESS_1, ADDRESS_2, ADDRESS_3, ADDRESS_4, POST_CODE,
            DISTANCE, LONGITUDE, LATITUDE, CONTRACT_TYPE, COST_HEAD_SERIES, JOB_SECTION_AT_THE_END};

    public static final Uri CONTENT_URI = Uri.parse("content://com.coinsglobal.poreceipts/headers");

    /**
     * Joins the id straight after the authority by string concatenation, so headerId 42 yields the
     * path /42.
     */
    public static Uri buildHeaderUri(int headerId) {
        return Uri.parse("content://com.coinsglobal.poreceipts/" + headerId);
    }
}
