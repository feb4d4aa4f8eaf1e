/*
 * Reads a signature document from a cursor row, using the same column names as the photo type; no
 * method here writes rows.
 */
package com.belroren.mgrn.model;

import android.database.Cursor;

import com.belroren.mcommons.model.CoinsDocument;

import java.util.Date;

public class GrnSignature extends CoinsDocument
{
    public static final long serialVersionUID = 1L;

    public GrnSignature(String path, String name, String extension, String documentName, Date creationDate)
    {
        super(path, name, extension, documentName, creationDate);
    }

    public static GrnSignature fromCursor(Cursor cursor)
    {
        // The "referenceNumber" column becomes the document name argument, and the creation date
        // is built from stored epoch milliseconds.
        return new GrnSignature(
            cursor.getString(cursor.getColumnIndex("path")),
            cursor.getString(cursor.getColumnIndex("name")),
            cursor.getString(cursor.getColumnIndex("extension")),
            cursor.getString(cursor.getColumnIndex("referenceNumber")),
            new Date(cursor.getLong(cursor.getColumnIndex("creation_date_time"))));
    }
}
