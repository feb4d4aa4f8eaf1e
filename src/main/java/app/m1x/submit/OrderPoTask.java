package app.m1x.submit;

import android.content.Context;

import app.cache.CacheHelper;

/**
 * Order headers, logged under poj003, none of which use WBSs.
 */
public final class OrderPoTask extends PoHeaderTask {

    public OrderPoTask(Context context, CacheHelper database, String domain, int companyId) {
        super(context, database, domain, companyId, "poj003");
    }
}
