/*
 * Parses due dates in yyyy-MM-dd form for the poj004 pass-through call, using one formatter shared
 * by all callers.
 */
package app.m1x.submit;

import android.annotation.SuppressLint;

import app.cache.CacheHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;

public final class DueDateTask extends BaseM1xTask {

    @SuppressLint("SimpleDateFormat")
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    public DueDateTask(CacheHelper database, String domain, int companyId) {
        super(database, domain, companyId, "M1xPassThrough", "poj004");
    }

    /**
     * Synchronized because the shared SimpleDateFormat keeps mutable parse state and is not
     * thread-safe. A ParseException becomes a JSONException, so callers reading JSON deal with one
     * failure type.
     */
    public static synchronized Date parseDueDate(String dueDate) throws JSONException {
        try {
            return dateFormat.parse(dueDate);
        } catch (ParseException ex) {
            throw new JSONException("Fail to parse due date");
        }
    }
}
