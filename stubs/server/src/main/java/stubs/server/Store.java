package stubs.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The data of the stand-in for the company's back-end web service (for tests and the start
 * command): tables of JSON rows seeded from data.json, each row stamped when it changes, with
 * deleted rows kept as tombstones so that incremental reads can report them.
 */
public final class Store {

    /**
     * The table names and the fields that identify a row in each.
     */
    static final String[][] TABLES = {
            {"contracts", "kco", "job_num"},
            {"stockLocations", "kco", "stl_code"},
            {"overheadDepartments", "kco", "pov_code"},
            {"purchaseOrders", "kco", "poh_ordno"},
            {"wbs", "kco", "job_num", "jwb_code"},
            {"jobCostCodes", "kco", "job_num", "jph_phase", "jcc_cc"},
            {"costHeads", "kco", "jsc_cc"},
            {"costCategories", "kco", "CategoryCode"},
            {"units", "kco", "tun_unit"},
            {"rejectionReasons", "kco", "cta_rtype", "cta_code"},
            {"commodityCodes", "kco", "tsv_type", "tsv_code"},
            {"materialResources", "kco", "job_num", "tsv_type", "type", "code"},
            {"requisitionPriorities", "rpr_priorcd"},
            {"requisitionTypes", "kco", "tip_type", "rqt_type"},
            {"requisitions", "kco", "rqh_reqno"},
            {"grnHeaders", "kco", "pgh_grnno"},
            {"documents", "fileId"},
            {"places", "post_code"},
    };

    /**
     * Fields given in data.json as a day offset from today and served as yyyy-MM-dd.
     */
    static final List<String> DATE_FIELDS = Arrays.asList("poh_odate", "poi_ddate", "pgh_deldate",
            "rqh_reqdate", "rqh_date", "rqh_chaseddate", "rql_reqdate");

    /**
     * One stored row: its data, when it was created and last changed, and whether it is deleted.
     */
    public static final class Row {
        public final JSONObject data;
        public final long created;
        public long stamp;
        public boolean deleted;

        Row(JSONObject data, long stamp) {
            this.data = data;
            this.created = stamp;
            this.stamp = stamp;
        }
    }

    /**
     * The rows of one kind, identified by their key fields.
     */
    public final class Table {
        public final String name;
        public final String[] keys;
        public final List<Row> rows = new ArrayList<>();

        Table(String name, String[] keys) {
            this.name = name;
            this.keys = keys;
        }

        public String keyOf(JSONObject data) {
            StringBuilder sb = new StringBuilder();
            for (String key : keys) {
                sb.append(data.optString(key)).append('\u0001');
            }
            return sb.toString();
        }

        /**
         * The row (deleted or not) with these key values, given in the order of keys.
         */
        public Row find(Object... values) {
            StringBuilder sb = new StringBuilder();
            for (Object value : values) {
                sb.append(value).append('\u0001');
            }
            String key = sb.toString();
            for (Row row : rows) {
                if (keyOf(row.data).equals(key)) {
                    return row;
                }
            }
            return null;
        }

        /**
         * Stores the data as a new row, or as the new content of the row with its key (which is
         * brought back if it was deleted).
         */
        public Row put(JSONObject data) {
            String key = keyOf(data);
            for (int i = 0; i < rows.size(); i++) {
                if (keyOf(rows.get(i).data).equals(key)) {
                    Row replaced = new Row(data, rows.get(i).created);
                    replaced.stamp = nextStamp();
                    rows.set(i, replaced);
                    return replaced;
                }
            }
            Row row = new Row(data, nextStamp());
            rows.add(row);
            return row;
        }

        /**
         * Marks a changed row.
         */
        public void touch(Row row) {
            row.stamp = nextStamp();
        }

        public void delete(Row row) {
            row.deleted = true;
            row.stamp = nextStamp();
        }
    }

    public final Map<String, Table> tables = new HashMap<>();
    /**
     * The sections of data.json that are not tables: domains, companies, users, configuration,
     * terminology, sessionTimeoutMinutes.
     */
    public final JSONObject settings;
    /**
     * The contents of uploaded files, by file id.
     */
    public final Map<String, byte[]> files = new HashMap<>();
    /**
     * Session events recorded by M1xSession/RecordEvent.
     */
    public final List<JSONObject> events = new ArrayList<>();
    /**
     * Push registrations by subscription key.
     */
    public final Map<String, JSONObject> registrations = new HashMap<>();
    /**
     * Answers of queued submissions by service/action/request id, so that a resent submission is
     * applied only once.
     */
    public final Map<String, JSONObject> submissions = new HashMap<>();

    private long lastStamp;

    public Store(JSONObject source) throws JSONException {
        LocalDate today = LocalDate.now();
        settings = source;
        for (String[] definition : TABLES) {
            Table table = new Table(definition[0], Arrays.copyOfRange(definition, 1, definition.length));
            tables.put(table.name, table);
            JSONArray rows = source.optJSONArray(table.name);
            if (rows != null) {
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    resolveDates(row, today);
                    table.put(row);
                }
            }
        }
    }

    public Table table(String name) {
        return tables.get(name);
    }

    /**
     * A stamp later than every one given before (milliseconds since the epoch, or one more than
     * the last when the clock has not moved).
     */
    public long nextStamp() {
        lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
        return lastStamp;
    }

    /**
     * The stamp a client sent back, or -1 when it sent none. Besides this server's own stamps, a
     * date-time (yyyy-MM-dd'T'HH:mm:ss, optionally with milliseconds and zone) is taken as its
     * moment.
     */
    static long parseStamp(String text) {
        if (text == null || text.trim().isEmpty()) {
            return -1;
        }
        text = text.trim();
        if (text.matches("\\d+")) {
            return Long.parseLong(text);
        }
        String[] patterns = {"yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX",
                "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss"};
        for (String pattern : patterns) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                format.setLenient(false);
                return format.parse(text).getTime();
            } catch (ParseException e) {
                // next pattern
            }
        }
        throw new ApiError(4, "Invalid update stamp '" + text + "'");
    }

    /**
     * Turns day offsets in date fields, at any depth, into dates counted from today.
     */
    static void resolveDates(JSONObject object, LocalDate today) throws JSONException {
        Iterator<String> keys = object.keys();
        List<String> names = new ArrayList<>();
        while (keys.hasNext()) {
            names.add(keys.next());
        }
        for (String name : names) {
            Object value = object.get(name);
            if (DATE_FIELDS.contains(name) && value instanceof Number) {
                object.put(name, today.plusDays(((Number) value).longValue()).toString());
            } else if (value instanceof JSONObject) {
                resolveDates((JSONObject) value, today);
            } else if (value instanceof JSONArray) {
                JSONArray array = (JSONArray) value;
                for (int i = 0; i < array.length(); i++) {
                    if (array.get(i) instanceof JSONObject) {
                        resolveDates(array.getJSONObject(i), today);
                    }
                }
            }
        }
    }
}
