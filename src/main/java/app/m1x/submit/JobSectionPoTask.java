package app.m1x.submit;

import android.content.Context;

import app.cache.CacheHelper;

import org.json.JSONException;
import org.json.JSONObject;

public final class JobSectionPoTask extends PoHeaderTask {

    public JobSectionPoTask(Context context, CacheHelper database, int companyId, String domain) {
        super(context, database, domain, companyId, "jcj008");
    }

    /**
     * A job uses WBSs when its job section or job activity is positive. A missing key throws and
     * fails the whole sync.
     */
    @Override
    public boolean usesWbs(JSONObject object) throws JSONException {
        int jobSection = object.getInt("job_section");
        int jobActivity = object.getInt("job_activity");
        return jobSection > 0 || jobActivity > 0;
    }
}
