/*
 * Binds the items list to drawer rows inflated from the drawer item layout, with badge counts
 * keyed by each item's tag and selectedPosition marking one row. items and counts are public and
 * filled by the owner, who must notify the adapter after changing them; setSelectedPosition
 * already rebinds every row. A tap reports the row's position and the autoCollapse flag to the
 * callback.
 */
package app.mobile.commons.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.auth.ui.ActivityHost;
import app.auth.ui.PreferenceItem;

import com.coinsglobal.poreceipts.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The rows of the navigation drawer: icon, title and, when one is known, the item's count badge.
 * The selected row is shown activated; a tap goes to the host's MenuCallback.
 */
public class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.MenuViewHolder> {

    public final Context context;
    public final ActivityHost.MenuCallback callback;
    public final boolean autoCollapse;
    public final List<PreferenceItem> items = new ArrayList<PreferenceItem>();
    /**
     * Badge counts by item tag.
     */
    public final Map<String, Integer> counts = new HashMap<String, Integer>();
    /**
     * -1 selects no row, since no position equals it.
     */
    public int selectedPosition = -1;

    public MenuAdapter(Context context, ActivityHost.MenuCallback callback, boolean autoCollapse) {
        this.context = context;
        this.callback = callback;
        this.autoCollapse = autoCollapse;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
        // Every row is rebound, so the old row loses its activated state as the new row gains it.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public MenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.mcm_drawer_item, parent, false);
        return new MenuViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MenuViewHolder holder, int position) {
        PreferenceItem item = items.get(position);
        holder.icon.setImageDrawable(item.icon);
        holder.title.setText(item.title);
        Integer count = counts.get(item.tag);
        // An item with no entry in counts hides the badge; the else branch matters because a
        // recycled holder may still show another item's count.
        if (count != null) {
            holder.count.setText(String.valueOf(count));
            holder.count.setVisibility(View.VISIBLE);
        } else {
            holder.count.setVisibility(View.GONE);
        }
        holder.itemView.setEnabled(item.enabled);
        // The current row is marked with the activated state, not the selected state.
        holder.itemView.setActivated(position == selectedPosition);
    }

    public class MenuViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final ImageView icon;
        public final TextView title;
        public final TextView count;

        public MenuViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.mcm_drawer_item_icon);
            title = (TextView) itemView.findViewById(R.id.mcm_drawer_item_title);
            count = (TextView) itemView.findViewById(R.id.mcm_drawer_item_count);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // A tap can arrive while the row has no adapter position, for example during a layout
            // pass or after the row was removed; such taps are ignored.
            if (position != RecyclerView.NO_POSITION) {
                callback.onItemSelected(position, autoCollapse);
            }
        }
    }
}
