package app.m1x.submit;

import android.content.Context;

import app.cache.CacheHelper;

/**
 * Order headers, logged under poj003, using the default filter that never matches.
 */
public final class OrderPoTask extends PoHeaderTask {

    public OrderPoTask(Context context, CacheHelper database, String domain, int companyId) {
        super(context, database, domain, companyId, "poj003");
    }
}
