/*
 * Bundles the database with a flag that says whether the association table was found when this
 * object was built. It has no methods. The flag is fixed at construction, so it does not follow
 * the table being created or dropped afterwards.
 */
package app.util;

import android.database.sqlite.SQLiteDatabase;

/**
 * Access to the Entity_Associated_Data table (entity_key, value1, value2, value3), which links an
 * entity key such as a request id to up to three values. Prepared by
 * {@link ServerApi#prepareEntityAssocDelegate()}.
 */
public class EntityAssocDelegate {

    /**
     * Whether the table exists in the database, so that rows may be written through {@link #db}.
     */
    public final boolean enabled;

    /**
     * The database that holds the table.
     */
    public final SQLiteDatabase db;

    public EntityAssocDelegate(SQLiteDatabase db, boolean enabled) {
        this.db = db;
        this.enabled = enabled;
    }
}
