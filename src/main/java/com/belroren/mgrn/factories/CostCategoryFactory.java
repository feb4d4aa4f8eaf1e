/*
 * Feeds ListWithSearchDialog with cost categories. It returns an adapter, a loader that narrows
 * the list given to the constructor by the search text, and a builder that turns one cursor row
 * into a CostCategory.
 */
package com.belroren.mgrn.factories;

import android.content.Context;
import android.database.Cursor;

import android.support.v4.content.Loader;

import app.mobile.commons.list.BaseCodeAdapter;

import app.cost.picker.CostCategoryAdapter;
import app.cost.picker.CostCategoryLoader;

import com.belroren.mcommons.activity.dialog.ListWithSearchDialog;
import com.belroren.mgrn.model.CostCategory;

import java.util.List;

public class CostCategoryFactory extends ListWithSearchDialog.Factory {

    public final List<CostCategory> costCategoryList;

    public CostCategoryFactory(List<CostCategory> costCategoryList) {
        // Tells the dialog factory which model type it produces.
        super(CostCategory.class);
        // The list is stored by reference, so later loaders see changes made to it.
        this.costCategoryList = costCategoryList;
    }

    @Override
    public BaseCodeAdapter<CostCategoryAdapter.CostCategoryHolder> createAdapter(Context context) {
        return new CostCategoryAdapter(context);
    }

    @Override
    public Object createItem(Cursor data) {
        return new CostCategory(data.getInt(data.getColumnIndex("index")), data.getString(data.getColumnIndex("code")),
                data.getString(data.getColumnIndex("description")));
    }

    @Override
    public Loader<Cursor> createLoader(Context context, String searchText) {
        // The search text filters the list given to the constructor.
        return new CostCategoryLoader(context, costCategoryList, searchText);
    }

}
