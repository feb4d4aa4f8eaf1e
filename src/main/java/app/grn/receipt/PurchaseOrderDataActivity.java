/*
 * Base activity for receipt screens that need purchase-order reference data. onCreate takes the
 * selected header from the application. loadData packs the session user's company, the header code
 * and the requisition id into a Bundle and starts loader 1, and onCreateLoader unpacks the same
 * keys into a PurchaseOrderDataLoader. In the background the loader runs five lookup operations
 * for units, WBS codes, cost categories, cost heads and cost codes. It then works out the edit
 * flag and returns everything as one PurchaseOrderData.
 */
package app.grn.receipt;

import android.os.Bundle;

import android.support.v4.util.ArrayMap;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import app.auth.ui.BaseDataFragment;
import app.util.AsyncDataLoader;
import app.util.ConfigResult;
import app.cache.CacheHelper;
import app.cache.MaterialRequisitionColumns;
import app.grn.model.RequisitionLine;
import app.grn.model.UnitOfMeasure;

import com.belroren.mgrn.MgrnApplication;
import com.belroren.mgrn.model.CostCategory;
import com.belroren.mgrn.model.CostCode;
import com.belroren.mgrn.model.CostHead;
import com.belroren.mgrn.model.PurchaseOrderHeader;
import com.belroren.mgrn.model.Wbs;

import java.util.Map;

public abstract class PurchaseOrderDataActivity extends GrnReceiptActivity
        implements LoaderManager.LoaderCallbacks<PurchaseOrderDataActivity.PurchaseOrderData> {

    public PurchaseOrderHeader header;

    /**
     * Not set in this class; it must be assigned before loadData, which reads its requisitionId.
     */
    public RequisitionLine requisitionLine;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once at creation, so a header selected later does not reach this activity.
        header = app.getSelectedPurchaseOrderHeader();
    }

    @Override
    public Loader<PurchaseOrderData> onCreateLoader(int id, Bundle args) {
        // The keys must match those written by loadData exactly as spelled there.
        int company = args.getInt("kco");
        String poHeaderCode = args.getString("po_header_code");
        long requisitionId = args.getLong("requsition_id");
        return new PurchaseOrderDataLoader(this, company, poHeaderCode, requisitionId);
    }

    public void loadData() {
        Bundle args = new Bundle();
        args.putInt("kco", app.getSessionUser().kco);
        args.putString("po_header_code", header.code);
        args.putLong("requsition_id", requisitionLine.requisitionId);
        // initLoader reuses an existing loader with id 1 and ignores new args, so calling loadData
        // again does not reload with changed values.
        getSupportLoaderManager().initLoader(1, args, this);
    }

    /**
     * Holds one load's results in final fields: lookup maps keyed by code, cost codes keyed by
     * CostCode.Key, and the edit flag.
     */
    public static class PurchaseOrderData {
        public final Map<String, UnitOfMeasure> unitsByCode;
        public final Map<String, Wbs> wbsByCode;
        public final Map<String, CostCategory> categoriesByCode;
        public final Map<String, CostHead> costHeadsByCode;
        public final Map<CostCode.Key, CostCode> costCodesByKey;
        public final boolean allowEdit;

        public PurchaseOrderData(Map<String, UnitOfMeasure> unitsOfMeasure, Map<String, Wbs>
                wbsCodes, Map<String, CostCategory> costCategories, Map<String, CostHead>
                costHeads, Map<CostCode.Key, CostCode> costCodes, boolean allowEdit) {
            this.unitsByCode = unitsOfMeasure;
            this.wbsByCode = wbsCodes;
            this.categoriesByCode = costCategories;
            this.costHeadsByCode = costHeads;
            this.costCodesByKey = costCodes;
            this.allowEdit = allowEdit;
        }
    }

    public static class PurchaseOrderDataLoader extends AsyncDataLoader {
        public final BaseDataFragment owner;
        public final int companyCode;
        public final String poHeaderCode;
        public final long requisitionId;

        /**
         * The owner runs the lookup operations through executeOperation and supplies the context.
         */
        public PurchaseOrderDataLoader(BaseDataFragment owner, int companyCode, String
                poHeaderCode, long requisitionId) {
            super(owner.getContext(), MaterialRequisitionColumns.LINES_DATA_URI);
            this.owner = owner;
            this.companyCode = companyCode;
            this.poHeaderCode = poHeaderCode;
            this.requisitionId = requisitionId;
        }

        @Override
        public Object loadInBackground() {
            // Each lookup keeps an empty ArrayMap when its result is null or reports an error, so
            // one failure does not stop the others.
            ConfigResult result = owner.executeOperation(23, this.companyCode);
            Map<String, UnitOfMeasure> unitsOfMeasure = new ArrayMap<>();
            if (result != null && !result.hasError()) {
                //noinspection unchecked
                unitsOfMeasure = (Map<String, UnitOfMeasure>) result.data;
            }
            // This lookup is scoped by the header code instead of the company.
            result = owner.executeOperation(26, poHeaderCode);
            Map<String, Wbs> wbsCodes = new ArrayMap<>();
            if (result != null && !result.hasError()) {
                //noinspection unchecked
                wbsCodes = (Map<String, Wbs>) result.data;
            }
            result = owner.executeOperation(24, companyCode);
            Map<String, CostCategory> costCategories = new ArrayMap<>();
            if (result != null && !result.hasError()) {
                //noinspection unchecked
                costCategories = (Map<String, CostCategory>) result.data;
            }
            result = owner.executeOperation(25, companyCode);
            Map<String, CostHead> costHeads = new ArrayMap<>();
            if (result != null && !result.hasError()) {
                //noinspection unchecked
                costHeads = (Map<String, CostHead>) result.data;
            }
            // Cost codes need both the company and the header code.
            result = owner.executeOperation(29, companyCode, poHeaderCode);
            Map<CostCode.Key, CostCode> costCodes = new ArrayMap<>();
            if (result != null && !result.hasError()) {
                //noinspection unchecked
                costCodes = (Map<CostCode.Key, CostCode>) result.data;
            }
            MgrnApplication app = (MgrnApplication) getContext().getApplicationContext();
            CacheHelper cache = (CacheHelper) app.communicationHelper.cache;
            // multi-dimension entry is allowed for this requisition, or by requisition type and config
            boolean allowEdit = cache.isAllowMDim(requisitionId) || (cache
                    .isRequisitionTypeAllowMDim(companyCode, "N") && app
                    .getConfigBoolean("PO/MDIM", null));

            return new PurchaseOrderData(unitsOfMeasure, wbsCodes, costCategories, costHeads, costCodes, allowEdit);
        }
    }

}
