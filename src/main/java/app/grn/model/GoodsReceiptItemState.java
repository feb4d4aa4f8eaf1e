/*
 * Gathers the state used with one goods receipt item: the item and its purchase order line, the
 * lookup lists for WBS, rejection reasons, cost heads and cost categories, and the edit flags. The
 * constructor derives purchaseOrderItem and plant from the given GrnItem, so that item and its
 * purchaseOrderItem must be non-null. The two describe methods turn a code held as text into a
 * label by searching the cost lists.
 */
package app.grn.model;

import android.content.Context;

import com.coinsglobal.poreceipts.R;
import com.belroren.mgrn.model.CostCategory;
import com.belroren.mgrn.model.CostHead;
import com.belroren.mgrn.model.GrnItem;
import com.belroren.mgrn.model.PurchaseOrder;
import com.belroren.mgrn.model.PurchaseOrderHeaderType;
import com.belroren.mgrn.model.PurchaseOrderItem;
import com.belroren.mgrn.model.RejectionReason;
import com.belroren.mgrn.model.Wbs;

import java.util.List;
import java.util.Set;

public class GoodsReceiptItemState
{
    public final boolean allowEdit;
    public final List<Wbs> wbsList;
    public final List<RejectionReason> rejectionReasons;
    public final GrnItem grnItem;
    public final PurchaseOrderItem purchaseOrderItem;
    public final PurchaseOrderHeaderType headerType;
    public final boolean plant;
    public final int quantityDims;
    public final List<CostHead> costHeads;
    public final List<CostCategory> costCategories;
    public final boolean jobSectionAtTheEnd;
    public final PurchaseOrder purchaseOrder;
    public Set<String> costCodes;

    public GoodsReceiptItemState(boolean allowEdit, List<Wbs> wbsList, List<RejectionReason> rejectionReasons, List<CostHead> costHeads, List<CostCategory> costCategories, GrnItem grnItem, PurchaseOrder purchaseOrder, int quantityDims, boolean jobSectionAtTheEnd, Set<String> costCodes, PurchaseOrderHeaderType headerType)
    {
        this.allowEdit = allowEdit;
        this.wbsList = wbsList;
        this.rejectionReasons = rejectionReasons;
        this.purchaseOrder = purchaseOrder;
        this.grnItem = grnItem;
        // Both derived values are read once, at construction, so later changes to grnItem's
        // purchaseOrderItem are not reflected here.
        this.purchaseOrderItem = grnItem.purchaseOrderItem;
        this.headerType = headerType;
        this.plant = this.purchaseOrderItem.plant;
        this.quantityDims = quantityDims;
        this.costHeads = costHeads;
        this.costCategories = costCategories;
        this.jobSectionAtTheEnd = jobSectionAtTheEnd;
        // costCodes is the only non-final field. The caller's set is kept, not copied.
        this.costCodes= costCodes;
    }

    /**
     * Matches text to a category code, ignoring case, and returns the caller's text, a colon and
     * the description. For example, "ab" against code "AB" described "Steel" gives "ab:Steel". The
     * first match wins. No match or an empty list gives the please_select string.
     */
    public String describeCostCategory(Context context, String text) {
        for (CostCategory costCategory : costCategories) {
            if (costCategory.code.toLowerCase().equals(text.toLowerCase()))
                return new StringBuilder().append(text).append(":").append(costCategory.description).toString();
        }
        return context.getResources().getString(R.string.please_select);
    }
    /**
     * Works the same way, searching costHeads.
     */
    public String describeCostHead(Context context, String text) {
        for (CostHead costHead : costHeads) {
            if (costHead.code.toLowerCase().equals(text.toLowerCase()))
                return new StringBuilder().append(text).append(":").append(costHead.description).toString();
        }
        return context.getResources().getString(R.string.please_select);
    }

}
