/*
 * Keeps one writable SQLite connection, opened in the constructor, and the five shared tables on
 * it. These hold sync stamps keyed by domain, kco, key and sub-key, a prioritised outbound message
 * queue joined to optional entity associations, per-user configuration rows and per-domain label
 * overrides. Subclasses create and drop these tables from their own schema callbacks through
 * createCommonTables and dropCommonTables. Every read closes its cursor in a finally block, and
 * every multi-row write runs in a transaction, so a replace is seen whole or not at all.
 */
package app.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.v4.util.ArrayMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * SQLite helper base of the app's cache. It opens the database once and keeps the tables every
 * cache shares: the update stamps of the syncs, the outbound message queue, the entity
 * associations, the configuration and the string overrides.
 */
public abstract class ServerApi extends SQLiteOpenHelper {

    /**
     * These names are joined into the SQL below, so renaming one changes the schema.
     */
    private static final String LAST_UPDATES = "Last_Updates";
    private static final String OUTBOUND_QUEUE = "Outbound_Queue";
    private static final String ENTITY_ASSOCIATED_DATA = "Entity_Associated_Data";
    private static final String CONFIGURATION = "Configuration";
    private static final String STRING_OVERRIDES = "String_Overrides";

    /**
     * A message waiting in the outbound queue. The key is value1 of the entity association stored
     * under the message id, or null when there is none.
     */
    public static final class QueuedMessage {
        public final String id;
        public final String service;
        public final String action;
        public final String body;
        public final int priority;
        public final boolean silent;
        public final String key;

        /**
         * Reads columns by position, so it only works on cursors shaped by QUEUED_MESSAGE_QUERY:
         * id, service, action, body, priority, silent, then value1.
         */
        QueuedMessage(final Cursor cursor) {
            id = cursor.getString(0);
            service = cursor.getString(1);
            action = cursor.getString(2);
            body = cursor.getString(3);
            priority = cursor.getInt(4);
            // queueMessage stores silent as 0 or 1; any non-zero value reads as true.
            silent = cursor.getInt(5) != 0;
            key = cursor.getString(6);
        }
    }

    /**
     * The LEFT JOIN keeps messages that have no association row and gives them a null value1, and
     * so a null key. Because entity_key is a primary key, each message appears at most once.
     */
    private static final String QUEUED_MESSAGE_QUERY = "SELECT " + OUTBOUND_QUEUE + ".message_id, "
            + OUTBOUND_QUEUE + ".service, " + OUTBOUND_QUEUE + ".action, " + OUTBOUND_QUEUE + ".body, "
            + OUTBOUND_QUEUE + ".priority, " + OUTBOUND_QUEUE + ".silent, " + ENTITY_ASSOCIATED_DATA + ".value1 FROM "
            + OUTBOUND_QUEUE + " LEFT JOIN " + ENTITY_ASSOCIATED_DATA + " ON "
            + ENTITY_ASSOCIATED_DATA + ".entity_key=" + OUTBOUND_QUEUE + ".message_id";

    public final Context context;

    /**
     * The open database, writable.
     */
    public final SQLiteDatabase db;

    /**
     * Set by {@link #prepareEntityAssocDelegate()}.
     */
    public EntityAssocDelegate entityAssocDelegate;

    /**
     * getWritableDatabase runs the subclass's onCreate, onUpgrade or onDowngrade inside this
     * constructor. That happens before the subclass's own fields are assigned and before db is
     * set, which is why the table helpers take the database as a parameter.
     */
    public ServerApi(final Context context, final String name, final int version) {
        super(context, name, null, version);
        this.context = context;
        this.db = getWritableDatabase();
    }

    /**
     * Creates the shared tables; subclasses call it from onCreate.
     */
    public void createCommonTables(final SQLiteDatabase database) {
        // Update stamps per domain, company, key (the kind of sync) and sub-key (for example a job
        // number); "" is the sub-key of syncs that have only one stamp.
        database.execSQL(
                "CREATE TABLE IF NOT EXISTS " + LAST_UPDATES + " ("
                + "domain TEXT NOT NULL COLLATE NOCASE,"
                + "kco INTEGER NOT NULL,"
                + "update_key INTEGER NOT NULL,"
                + "sub_key TEXT NOT NULL DEFAULT '' COLLATE NOCASE,"
                + "value TEXT NULL,"
                + "UNIQUE (domain, kco, update_key, sub_key));");
        // message_id is the primary key, so queueing the same id again replaces the row. created
        // holds the time in milliseconds that orders messages of equal priority.
        database.execSQL(
                "CREATE TABLE IF NOT EXISTS " + OUTBOUND_QUEUE + " ("
                + "message_id TEXT NOT NULL PRIMARY KEY,"
                + "service TEXT NOT NULL,"
                + "action TEXT NOT NULL,"
                + "body TEXT NULL,"
                + "priority INTEGER NOT NULL DEFAULT 0,"
                + "silent INTEGER NOT NULL DEFAULT 0,"
                + "created INTEGER NOT NULL);");
        // entity_key is the primary key, so a message id names at most one association, both for
        // the queue join and for removeQueuedMessage.
        database.execSQL(
                "CREATE TABLE IF NOT EXISTS " + ENTITY_ASSOCIATED_DATA + " ("
                + "entity_key TEXT NOT NULL PRIMARY KEY,"
                + "value1 TEXT NULL,"
                + "value2 TEXT NULL,"
                + "value3 TEXT NULL);");
        // One row per configuration code with company '' for its own value, and one row per
        // company (or other sub-code) value.
        database.execSQL(
                "CREATE TABLE IF NOT EXISTS " + CONFIGURATION + " ("
                + "user_id TEXT NOT NULL COLLATE NOCASE,"
                + "domain TEXT NOT NULL COLLATE NOCASE,"
                + "kco INTEGER NOT NULL,"
                + "code TEXT NOT NULL,"
                + "company TEXT NOT NULL DEFAULT '',"
                + "value TEXT NULL,"
                + "UNIQUE (user_id, domain, kco, code, company));");
        // Domain matching ignores case but term matching does not, so (ABC, Save) and (abc, Save)
        // are one row, while (ABC, save) is another.
        database.execSQL(
                "CREATE TABLE IF NOT EXISTS " + STRING_OVERRIDES + " ("
                + "domain TEXT NOT NULL COLLATE NOCASE,"
                + "term TEXT NOT NULL,"
                + "label TEXT NULL,"
                + "UNIQUE (domain, term));");
    }

    /**
     * Drops the shared tables; subclasses call it before rebuilding the schema.
     */
    public void dropCommonTables(final SQLiteDatabase database) {
        // Missing tables are ignored, and no table here refers to another, so the order of the
        // drops does not matter.
        database.execSQL("DROP TABLE IF EXISTS " + LAST_UPDATES);
        database.execSQL("DROP TABLE IF EXISTS " + OUTBOUND_QUEUE);
        database.execSQL("DROP TABLE IF EXISTS " + ENTITY_ASSOCIATED_DATA);
        database.execSQL("DROP TABLE IF EXISTS " + CONFIGURATION);
        database.execSQL("DROP TABLE IF EXISTS " + STRING_OVERRIDES);
    }

    /**
     * Drops the shared tables instead of refusing the downgrade; the subclass drops its own tables
     * and builds the schema again.
     */
    @Override
    public void onDowngrade(final SQLiteDatabase database, final int oldVersion, final int newVersion) {
        // Nothing is recreated here, so every query on these tables fails until createCommonTables
        // runs again.
        dropCommonTables(database);
    }

    public void closeCursor(final Cursor cursor) {
        // Null and already-closed cursors are skipped, so the finally blocks below can call this
        // without checks.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    /**
     * Forgets every update stamp, so that the next syncs fetch their data in full.
     */
    public void clear() {
        // Only the stamps are removed; queued messages, associations, configuration and overrides
        // stay.
        db.delete(LAST_UPDATES, null, null);
    }

    //Update stamps

    /**
     * Returns the stamp stored under the key and sub-key, or "" when there is none.
     */
    public String getKeyedLastUpdate(final String domain, final int kco, final int key, final String subKey) {
        // Domain and sub-key compare without case, so "ABC" and "abc" find the same stamp. kco and
        // key are bound as text, and SQLite converts them to compare with the INTEGER columns. The
        // sub-key column is NOT NULL, so callers pass "" rather than null.
        final Cursor cursor = db.query(LAST_UPDATES,
                                       new String[]{"value"},
                                       "domain=? AND kco=? AND update_key=? AND sub_key=?",
                                       new String[]{domain, String.valueOf(kco), String.valueOf(key), subKey},
                                       null,
                                       null,
                                       null);
        try {
            // A missing row and a stored NULL value both give "".
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
        } finally {
            closeCursor(cursor);
        }
        return "";
    }

    public void setKeyedLastUpdate(final String domain, final int kco, final int key, final String subKey,
                                   final String value) {
        final ContentValues values = new ContentValues();
        values.put("domain", domain);
        values.put("kco", kco);
        values.put("update_key", key);
        values.put("sub_key", subKey);
        values.put("value", value);
        // The UNIQUE key (domain, kco, update_key, sub_key) turns this insert into an upsert. An
        // existing stamp with the same four values is replaced, with domain and sub-key compared
        // without case.
        db.insertWithOnConflict(LAST_UPDATES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The stamp of a sync that has only one, stored under the sub-key "".
     */
    public String getLastUpdate(final String domain, final int kco, final int key) {
        // Single-stamp syncs share the table with keyed ones, so a keyed call with sub-key ""
        // reads this same row.
        return getKeyedLastUpdate(domain, kco, key, "");
    }

    public void setLastUpdate(final String domain, final int kco, final int key, final String value) {
        setKeyedLastUpdate(domain, kco, key, "", value);
    }

    //Outbound queue

    /**
     * Stores a message to be sent, replacing one with the same id.
     */
    public void queueMessage(final String messageId, final String service, final String action,
                             final String body, final int priority, final boolean silent) {
        final ContentValues values = new ContentValues();
        values.put("message_id", messageId);
        values.put("service", service);
        values.put("action", action);
        values.put("body", body);
        values.put("priority", priority);
        values.put("silent", silent ? 1 : 0);
        // A replace deletes the old row and inserts a new one. Queueing an existing id again
        // therefore gives it a new created time and rowid, which moves it behind older messages of
        // the same priority.
        values.put("created", System.currentTimeMillis());
        db.insertWithOnConflict(OUTBOUND_QUEUE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Returns the queued message with this id, or null when it is not queued.
     */
    public QueuedMessage getQueuedMessage(final String messageId) {
        // The id is bound as a parameter after the shared query, so the result keeps the columns
        // QueuedMessage expects.
        final Cursor cursor = db.rawQuery(QUEUED_MESSAGE_QUERY + " WHERE " + OUTBOUND_QUEUE + ".message_id=?",
                                          new String[]{messageId});
        try {
            if (cursor.moveToFirst()) {
                return new QueuedMessage(cursor);
            }
        } finally {
            closeCursor(cursor);
        }
        return null;
    }

    /**
     * Returns the queued messages, highest priority first, then oldest first.
     */
    public List<QueuedMessage> getQueuedMessages() {
        final List<QueuedMessage> messages = new ArrayList<>();
        // Example: A (priority 0, created 100), B (priority 1, created 300) and C (priority 0,
        // created 100, inserted after A) come back as B, A, C. The rowid settles the tie between
        // equal times.
        final Cursor cursor = db.rawQuery(QUEUED_MESSAGE_QUERY + " ORDER BY " + OUTBOUND_QUEUE + ".priority DESC, "
                                          + OUTBOUND_QUEUE + ".created, " + OUTBOUND_QUEUE + ".rowid", null);
        try {
            while (cursor.moveToNext()) {
                messages.add(new QueuedMessage(cursor));
            }
        } finally {
            closeCursor(cursor);
        }
        return messages;
    }

    public int countQueuedMessages() {
        // The count comes back as a long and is narrowed to int.
        return (int) DatabaseUtils.queryNumEntries(db, OUTBOUND_QUEUE);
    }

    /**
     * Removes the message and its entity association.
     */
    public void removeQueuedMessage(final String messageId) {
        db.beginTransaction();
        // Both deletes commit together or not at all. An unknown id deletes nothing and raises no
        // error.
        try {
            db.delete(OUTBOUND_QUEUE, "message_id=?", new String[]{messageId});
            db.delete(ENTITY_ASSOCIATED_DATA, "entity_key=?", new String[]{messageId});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Empties the queue, together with the entity associations of the queued messages.
     */
    public void clearQueuedMessages() {
        db.beginTransaction();
        try {
            // The associations must go first, because their delete finds message ids through the
            // queue; emptying the queue first would leave them behind. Associations whose key is
            // not a queued message id are kept.
            db.delete(ENTITY_ASSOCIATED_DATA,
                      "entity_key IN (SELECT message_id FROM " + OUTBOUND_QUEUE + ")",
                      null);
            db.delete(OUTBOUND_QUEUE, null, null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    //Entity associations

    /**
     * Sets {@link #entityAssocDelegate}, enabled when the Entity_Associated_Data table exists.
     */
    public void prepareEntityAssocDelegate() {
        // Looks the table up by name in sqlite_master, so the flag is true only if the table
        // exists at this moment. entityAssocDelegate stays null until this method runs.
        final boolean enabled = DatabaseUtils.queryNumEntries(db,
                                                              "sqlite_master",
                                                              "type='table' AND name=?",
                                                              new String[]{ENTITY_ASSOCIATED_DATA}) > 0;
        entityAssocDelegate = new EntityAssocDelegate(db, enabled);
    }

    //Configuration

    /**
     * Returns the stored configuration of the user, by code.
     */
    public Map<String, ConfigEntry> getConfiguration(final String userId, final String domain, final int kco) {
        // valueByCode holds only rows with company '', while companyValuesByCode gets an entry for
        // every code seen, so it also serves as the list of codes.
        final Map<String, String> valueByCode = new ArrayMap<>();
        final Map<String, Map<String, String>> companyValuesByCode = new ArrayMap<>();
        final Cursor cursor = db.query(CONFIGURATION,
                                       new String[]{"code", "company", "value"},
                                       "user_id=? AND domain=? AND kco=?",
                                       new String[]{userId, domain, String.valueOf(kco)},
                                       null,
                                       null,
                                       null);
        try {
            while (cursor.moveToNext()) {
                final String code = cursor.getString(0);
                final String company = cursor.getString(1);
                // A NULL value reads as "", for the own value and for company values alike.
                final String value = cursor.isNull(2) ? "" : cursor.getString(2);
                Map<String, String> companyValues = companyValuesByCode.get(code);
                if (companyValues == null) {
                    companyValues = new ArrayMap<>();
                    companyValuesByCode.put(code, companyValues);
                }
                if (company.isEmpty()) {
                    valueByCode.put(code, value);
                } else {
                    companyValues.put(company, value);
                }
            }
        } finally {
            closeCursor(cursor);
        }
        // Example: rows (X, '', a) and (X, C1, b) give X -> ConfigEntry("a", {C1=b}), and a code
        // with only (Y, C1, c) gives Y -> ConfigEntry("", {C1=c}). An empty map means nothing is
        // stored for that user, domain and kco.
        final Map<String, ConfigEntry> configuration = new ArrayMap<>(companyValuesByCode.size());
        for (Map.Entry<String, Map<String, String>> entry : companyValuesByCode.entrySet()) {
            final String value = valueByCode.get(entry.getKey());
            configuration.put(entry.getKey(), new ConfigEntry(value == null ? "" : value, entry.getValue()));
        }
        return configuration;
    }

    /**
     * Replaces the stored configuration of the user with the entries, by code.
     */
    public void saveConfiguration(final String userId, final String domain, final int kco,
                                  final Map<String, ConfigEntry> entries) {
        db.beginTransaction();
        try {
            // Deleting first, inside the transaction, makes this a full replace. Codes missing
            // from entries disappear, and an empty map removes the user's whole configuration.
            db.delete(CONFIGURATION,
                      "user_id=? AND domain=? AND kco=?",
                      new String[]{userId, domain, String.valueOf(kco)});
            // One ContentValues is reused: user_id, domain and kco are set once, and code, company
            // and value are overwritten before each insert.
            final ContentValues values = new ContentValues();
            values.put("user_id", userId);
            values.put("domain", domain);
            values.put("kco", kco);
            for (Map.Entry<String, ConfigEntry> entry : entries.entrySet()) {
                final ConfigEntry configEntry = entry.getValue();
                values.put("code", entry.getKey());
                // The own value is stored under company '', which getConfiguration reads back as
                // the setting's value. A company key of "" in companyValues would replace that row
                // in the loop below.
                values.put("company", "");
                values.put("value", configEntry.getValue(null));
                db.insertWithOnConflict(CONFIGURATION, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                for (Map.Entry<String, String> companyValue : configEntry.companyValues.entrySet()) {
                    values.put("company", companyValue.getKey());
                    values.put("value", companyValue.getValue());
                    db.insertWithOnConflict(CONFIGURATION, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    //String overrides

    /**
     * Returns the terminology of the domain: term key to label.
     */
    public Map<String, String> getStringOverrides(final String domain) {
        final Map<String, String> overrides = new ArrayMap<>();
        final Cursor cursor = db.query(STRING_OVERRIDES,
                                       new String[]{"term", "label"},
                                       "domain=?",
                                       new String[]{domain},
                                       null,
                                       null,
                                       null);
        try {
            while (cursor.moveToNext()) {
                // Labels may be null and stay null in the map. Terms are unique within a domain,
                // so no entry is overwritten.
                overrides.put(cursor.getString(0), cursor.getString(1));
            }
        } finally {
            closeCursor(cursor);
        }
        return overrides;
    }

    /**
     * Replaces the terminology of the domain.
     */
    public void saveStringOverrides(final String domain, final Map<String, String> overrides) {
        db.beginTransaction();
        try {
            // This is the same full replace as saveConfiguration: terms missing from the map are
            // removed, and an empty map clears the domain.
            db.delete(STRING_OVERRIDES, "domain=?", new String[]{domain});
            final ContentValues values = new ContentValues();
            values.put("domain", domain);
            for (Map.Entry<String, String> override : overrides.entrySet()) {
                values.put("term", override.getKey());
                values.put("label", override.getValue());
                db.insertWithOnConflict(STRING_OVERRIDES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
