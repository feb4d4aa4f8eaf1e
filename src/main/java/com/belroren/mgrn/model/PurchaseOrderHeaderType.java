/*
 * Lists the kinds of purchase order header, each tying together the type value stored in the DB
 * column, the single-letter order type codes it covers, those codes joined with commas, and a menu
 * icon resource. fromTypeCode maps one order type code back to a kind. getTypeLabel builds the
 * display label from the application's capitalized terms and string resources.
 */
package com.belroren.mgrn.model;

import android.content.res.Resources;

import app.auth.ui.BaseApplication;
import app.util.CommonUtils;

import com.coinsglobal.poreceipts.R;

public enum PurchaseOrderHeaderType {
    /**
     * CONTRACT and BLANKET share the codes M and P, and BLANKET has no icon (0).
     */
    CONTRACT("contracts", 0, new String[]{"M", "P"}, R.drawable.ic_menu_contracts),
    STOCK_LOCATION("stockLocations", 1, new String[]{"I"}, R.drawable.ic_menu_stock_locations),
    OVERHEAD_DEPARTMENT("overHeadDepartments", 2, new String[]{"O"}, R.drawable.ic_menu_overhead_departments),
    BLANKET("blanket", 3, new String[]{"M", "P"}, 0);

    public final String name;
    public final int iconResId;

    /**
     * This is the value set in the DB column.
     */
    public final int typeValue;

    /**
     * Contains MPO types that are part of this receipt types
     */
    public final String[] orderTypes;

    /**
     * The order types joined with commas
     */
    public final String mpos;

    PurchaseOrderHeaderType(String name,int typeValue,String[] orderTypes,int iconResId) {
        this.name = name;
        this.typeValue = typeValue;
        this.orderTypes = orderTypes;
        // For CONTRACT, with codes M and P, this is expected to be "M,P".
        this.mpos = CommonUtils.joinNonEmpty(",", orderTypes);
        this.iconResId = iconResId;
    }

    /**
     * M and P resolve to CONTRACT, so this never returns BLANKET; any other code throws
     * IllegalArgumentException, and a null code makes the string switch throw
     * NullPointerException.
     */
    public static PurchaseOrderHeaderType fromTypeCode(String orderType) {
        PurchaseOrderHeaderType type = null;
        switch (orderType) {
            case "M":
            case "P":
                type = CONTRACT;
                break;
            case "O":
                type = OVERHEAD_DEPARTMENT;
                break;
            case "I":
                type = STOCK_LOCATION;
                break;
        }

        if (type == null) {
            throw new IllegalArgumentException("'" + orderType + "' is not valid type");
        }
        return type;
    }

    /**
     * CONTRACT and BLANKET both fall through to the default branch and get the capitalized
     * contract term.
     */
    public String getTypeLabel(BaseApplication app) {
        Resources res = app.getResources();
        String label;
        switch (this) {
            case STOCK_LOCATION:
                // The stock term is inserted into the stock location label's format argument.
                String stockTerm = app.getCapitalizedString("st stock", R.string.stock);
                label = res.getString(R.string.stock_location_label, stockTerm);
                break;
            case OVERHEAD_DEPARTMENT:
                label = res.getString(R.string.overhead_department_label);
                break;
            default:
                label = app.getCapitalizedString("jc contract", R.string.contract);
        }
        return label;
    }
}
