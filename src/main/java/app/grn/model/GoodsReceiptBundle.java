/*
 * Groups everything loaded for one goods receipt: the order header, purchase order, receipt
 * header, photos, items and signature, all in final fields. EMPTY has every field null, so code
 * that receives a bundle must null-check a field before using it. The six-argument constructor
 * stores each argument as given and does not copy the lists.
 */
package app.grn.model;

import com.belroren.mgrn.model.GrnItem;
import com.belroren.mgrn.model.GrnPhoto;
import com.belroren.mgrn.model.GrnSignature;
import com.belroren.mgrn.model.PurchaseOrder;
import com.belroren.mgrn.model.PurchaseOrderHeader;

import java.util.List;

public class GoodsReceiptBundle
{
    public static final GoodsReceiptBundle EMPTY = new GoodsReceiptBundle(null, null);

    public final PurchaseOrderHeader header;
    public final PurchaseOrder purchaseOrder;
    public final GoodsReceiptHeader receiptHeader;
    public final List<GrnPhoto> photos;
    public final List<GrnItem> items;
    public final GrnSignature signature;

    public GoodsReceiptBundle(PurchaseOrderHeader header, GoodsReceiptHeader receiptHeader)
    {
        this.header = null;
        this.purchaseOrder = null;
        this.receiptHeader = null;
        this.photos = null;
        this.items = null;
        this.signature = null;
    }

    public GoodsReceiptBundle(PurchaseOrderHeader header, PurchaseOrder purchaseOrder, GoodsReceiptHeader receiptHeader, List<GrnPhoto> photos, List<GrnItem> items, GrnSignature signature)
    {
        this.header = header;
        this.purchaseOrder = purchaseOrder;
        this.receiptHeader = receiptHeader;
        this.photos = photos;
        this.items = items;
        this.signature = signature;
    }
}
