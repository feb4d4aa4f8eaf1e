package app.m1x.submit;

import android.content.Context;

import app.cache.CacheHelper;

/**
 * Stock transfer headers, logged under stj001, using the default filter that never matches.
 */
public final class StockTransferPoTask extends PoHeaderTask {

    public StockTransferPoTask(Context context, CacheHelper database, String domain,
                               int companyId) {
        super(context, database, domain, companyId, "stj001");
    }
}
