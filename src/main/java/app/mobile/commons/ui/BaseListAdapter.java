/*
 * Keeps the items in the public list field, set through asList. getItem and getItemCount read that
 * field, so a null collection or a position out of range throws. Subclasses supply the view
 * holders.
 */
package app.mobile.commons.ui;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A RecyclerView adapter over a list of items. A List given to it is kept itself (not copied), so
 * changes made to it show after notifyDataSetChanged.
 */
public abstract class BaseListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public List<?> list;

    public BaseListAdapter(Collection<?> items) {
        list = asList(items);
    }

    /** Shows these items; the caller notifies the change. */
    public void setItems(Collection<?> items) {
        list = asList(items);
    }

    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public static List<?> asList(Collection<?> items) {
        // Any other collection is copied once into an ArrayList in its iteration order, so later
        // changes to it are not seen.
        return items instanceof List ? (List<?>) items : new ArrayList<Object>(items);
    }
}
