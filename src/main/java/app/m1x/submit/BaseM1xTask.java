package app.m1x.submit;

import app.cache.CacheHelper;

/**
 * Holds the domain, company, cache and API identity that each task uses to key its requests and
 * stored rows.
 */
public abstract class BaseM1xTask {
    public final int companyId;
    public final String domain;
    public final CacheHelper database;
    public final String apiName;
    public final String method;

    public BaseM1xTask(CacheHelper database, String domain, int companyId, String apiName,
                       String method) {
        this.companyId = companyId;
        this.domain = domain;
        this.database = database;
        this.apiName = apiName;
        this.method = method;
    }
}
