package app.m1x.submit;

import android.content.Context;

import app.cache.CacheHelper;

/**
 * Stock transfer headers, logged under stj001, none of which use WBSs.
 */
public final class StockTransferPoTask extends PoHeaderTask {

    public StockTransferPoTask(Context context, CacheHelper database, String domain,
                               int companyId) {
        super(context, database, domain, companyId, "stj001");
    }
}
