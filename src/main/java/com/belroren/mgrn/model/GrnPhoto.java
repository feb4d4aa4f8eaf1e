/*
 * Stores a photo document as a database row. fromCursor reads one row, and toContentValues writes
 * the same five column names, so values it writes can be read back by fromCursor.
 */
package com.belroren.mgrn.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.belroren.mcommons.model.CoinsDocument;

import java.util.Date;

public class GrnPhoto extends CoinsDocument
{
    public static final long serialVersionUID = 1L;

    public GrnPhoto(String path, String name, String extension, String documentDescription, Date creationDateTime)
    {
        super(path, name, extension, documentDescription, creationDateTime);
    }

    /**
     * The "referenceNumber" column is passed as the fourth constructor argument, and the creation
     * time is read as epoch milliseconds.
     */
    public static GrnPhoto fromCursor(Cursor cursor)
    {
        return new GrnPhoto(
            cursor.getString(cursor.getColumnIndex("path")),
            cursor.getString(cursor.getColumnIndex("name")),
            cursor.getString(cursor.getColumnIndex("extension")),
            cursor.getString(cursor.getColumnIndex("referenceNumber")),
            new Date(cursor.getLong(cursor.getColumnIndex("creation_date_time"))));
    }

    public ContentValues toContentValues()
    {
        ContentValues values = new ContentValues();
        values.put("path", path);
        values.put("name", name);
        values.put("extension", extension);
        values.put("referenceNumber", referenceNumber);
        Date date = creationDateTime;
        // The creation time is written as epoch milliseconds from getTime(), or null without one.
        values.put("creation_date_time", date == null ? null : date.getTime());
        return values;
    }
}
