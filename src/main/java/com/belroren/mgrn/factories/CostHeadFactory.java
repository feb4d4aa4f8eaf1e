/*
 * Feeds ListWithSearchDialog with cost heads. It returns an adapter, a loader that narrows the
 * list given to the constructor by the search text, and a builder that turns one cursor row into a
 * CostHead.
 */
package com.belroren.mgrn.factories;

import android.content.Context;
import android.database.Cursor;

import android.support.v4.content.Loader;

import app.mobile.commons.list.BaseCodeAdapter;

import app.cost.picker.CostHeadAdapter;
import app.cost.picker.CostHeadLoader;

import com.belroren.mcommons.activity.dialog.ListWithSearchDialog;
import com.belroren.mgrn.model.CostHead;

import java.util.List;

public class CostHeadFactory extends ListWithSearchDialog.Factory {

    public final List<CostHead> costHeadList;

    public CostHeadFactory(List<CostHead> costHeadList) {
        super(CostHead.class);
        // The list is stored by reference, so later loaders see changes made to it.
        this.costHeadList = costHeadList;
    }

    @Override
    public BaseCodeAdapter<CostHeadAdapter.CostHeadHolder> createAdapter(Context context) {
        return new CostHeadAdapter(context);
    }

    @Override
    public Object createItem(Cursor data) {
        return new CostHead(data.getInt(data.getColumnIndex("index")), data.getString(data.getColumnIndex("code")),
                data.getString(data.getColumnIndex("description")), data.getString(data.getColumnIndex("defaultCategory")));
    }

    @Override
    public Loader<Cursor> createLoader(Context context, String searchText) {
        // The search text filters the list given to the constructor.
        return new CostHeadLoader(context, costHeadList, searchText);
    }
}
