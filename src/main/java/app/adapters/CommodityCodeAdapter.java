/*
 * Lists commodity codes by inflating a commodity_code_item row for each entry; the base adapter
 * gets the "code" and "description" column names and does the binding.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import android.support.v7.widget.RecyclerView;

import app.mobile.commons.list.BaseCodeAdapter;

import com.coinsglobal.poreceipts.R;

public class CommodityCodeAdapter extends BaseCodeAdapter {

    public CommodityCodeAdapter(Context context) {
        super(context, "code", "description");
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // With attachToRoot false the row takes the parent's layout params, but RecyclerView does
        // the attaching.
        View view = LayoutInflater.from(context).inflate(R.layout.commodity_code_item, parent, false);
        return new CursorViewHolder(view);
    }
}
