/*
 * Declares three content URIs for material requisitions, table-qualified column names, and a
 * COLUMNS projection that also counts each requisition's lines. Prefixing every name with
 * MaterialRequisitions keeps it unambiguous when the query joins MaterialRequisitionLines, whose
 * columns share names such as _id and description.
 */
package app.cache;

import android.content.ContentUris;
import android.net.Uri;

/**
 * Defines the SQLite table that contains material requisitions
 */
public final class MaterialRequisitionColumns extends BaseContract {

    /**
     * Three separate paths; buildUriWithId builds single-row URIs only from CONTENT_URI.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.coinsglobal.poreceipts/material_requisitions");
    public static final Uri FETCH_URI = Uri.parse("content://com.coinsglobal.poreceipts/material_requisitions_fecth");
    public static final Uri LINES_DATA_URI = Uri.parse("content://com.coinsglobal.poreceipts/MaterialRequisitionLinesData");

    public static final String ID = "MaterialRequisitions._id";
    public static final String CONTRACT_ID = "MaterialRequisitions.poHeaderCode";
    public static final String REQUISITION_NUMBER = "MaterialRequisitions.req_no";
    public static final String STATUS = "MaterialRequisitions.status";
    public static final String RAISED_BY = "MaterialRequisitions.raisedBy";
    public static final String DESCRIPTION = "MaterialRequisitions.description";
    public static final String REQUIRED_DATE = "MaterialRequisitions.requiredDate";
    public static final String REQUISITION_DATE = "MaterialRequisitions.requisitionDate";
    public static final String PRIORITY = "MaterialRequisitions.priority";
    public static final String DELIVERY_INSTRUCTIONS = "MaterialRequisitions.deliveryInstructions";
    public static final String OTHER_NOTES = "MaterialRequisitions.otherNotes";
    public static final String IS_UPDATED = "MaterialRequisitions.isUpdated";
    public static final String CHASED_DATE = "MaterialRequisitions.chasedDate";
    public static final String CHASED_BY = "MaterialRequisitions.chasedBy";
    public static final String CHASED_NOTES = "MaterialRequisitions.chasedNotes";
    public static final String IS_SUBMITTING = "MaterialRequisitions.isSubmitting";
    public static final String ALLOW_M_DIM = "MaterialRequisitions.allowMDim";
    public static final String REQUISITION_TYPE = "MaterialRequisitions.requsitionType";
    /**
     * An aggregate aliased as lines. count() skips NULL ids, so an outer-joined requisition with
     * no lines counts 0. The query needs a GROUP BY on the requisition, otherwise SQLite folds all
     * rows into one.
     */
    public static final String LINES_COUNT = "count(MaterialRequisitionLines._id) AS lines";

    public static final String[] COLUMNS = new String[]{
            ID, CONTRACT_ID, REQUISITION_NUMBER, STATUS, RAISED_BY, DESCRIPTION, REQUIRED_DATE, REQUISITION_DATE, PRIORITY,
            DELIVERY_INSTRUCTIONS, OTHER_NOTES, IS_UPDATED, CHASED_DATE, CHASED_BY, CHASED_NOTES, IS_SUBMITTING,
            ALLOW_M_DIM, REQUISITION_TYPE, LINES_COUNT
    };

    /**
     * ContentUris.withAppendedId adds the id as a final path segment, so id 7 gives CONTENT_URI
     * followed by /7.
     */
    public static Uri buildUriWithId(long id) {
        return ContentUris.withAppendedId(CONTENT_URI, id);
    }
}
