/*
 * Shows one submitted GRN: header texts taken from the fragment arguments, and its items read from
 * the local database. onCreate copies the arguments and builds the adapter, onCreateView fills the
 * text fields, and onActivityCreated starts loader 0. That loader, a SubmittedGrnItemsLoader,
 * queries the items for submittedGrnId in item number order. Loaded cursors are swapped into the
 * adapter, and the list gets the adapter with the first result.
 */
package app.blanket.orders;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;

import app.util.BaseCursorLoader;
import app.util.ServerApi;
import app.auth.ui.BaseFragment;
import app.adapters.SubmittedGrnAdapter;
import app.cache.CacheHelper;
import app.cache.GrnHistoryItemColumns;
import app.cache.SubmittedGrnColumns;

import com.coinsglobal.poreceipts.R;
import com.belroren.mcommons.model.User;
import com.belroren.mgrn.MgrnApplication;
import com.belroren.mgrn.activity.SubmittedGrnActivity;

public class SubmittedGrnFragment extends BaseFragment<SubmittedGrnActivity> implements LoaderManager.LoaderCallbacks<Cursor> {

    public SubmittedGrnAdapter itemsAdapter;
    public MgrnApplication application;
    public long submittedGrnId;
    public String purchaseOrderHeaderLabel;
    public String purchaseOrderHeader;
    public String purchaseOrder;
    public String sdn;

    public RecyclerView itemsList;

    @Override
    public boolean handleEvent(int type, int key, Object data) {
        return false;
    }

    /**
     * swapCursor returns the previous cursor, which is closed here; the list gets its adapter only
     * with the first result.
     */
    public void showItems(Cursor cursor) {
        Cursor oldCursor = itemsAdapter.swapCursor(cursor);
        if (oldCursor != null) {
            oldCursor.close();
        }
        if (itemsList.getAdapter() == null) {
            itemsList.setAdapter(itemsAdapter);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader keeps an existing loader with id 0 after recreation instead of building a new
        // one.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = (MgrnApplication) host.getApplication();
        Bundle arguments = getArguments();
        // Arguments must be present; a missing key gives 0 for the id and contract type and null
        // for the strings, as Bundle getters default.
        submittedGrnId = arguments.getLong("submittedGrnId");
        purchaseOrderHeader = arguments.getString("purchaseOrderHeader");
        purchaseOrderHeaderLabel = arguments.getString("purchaseOrderHeaderLabel");
        purchaseOrder = arguments.getString("purchaseOrder");
        sdn = arguments.getString("sdn");
        int contractType = arguments.getInt("contractType");
        itemsAdapter = new SubmittedGrnAdapter(host, contractType);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Each loader is built for submittedGrnId, which onCreate reads before the loader starts.
        return new SubmittedGrnItemsLoader(host, application.getSessionUser(), submittedGrnId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.submitted_grn, container, false);
        TextView textView = view.findViewById(R.id.submitted_grn_contract);
        textView.setText(purchaseOrderHeader);

        textView = view.findViewById(R.id.purchase_order_header_label);
        textView.setText(purchaseOrderHeaderLabel);

        textView = view.findViewById(R.id.submitted_grn_po);
        textView.setText(purchaseOrder);

        textView = view.findViewById(R.id.submitted_grn_sdn);
        textView.setText(sdn);

        itemsList = view.findViewById(R.id.submitted_grn_items_cards);
        itemsList.setHasFixedSize(true);

        return view;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        showItems(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // On reset, the adapter is given a null cursor so it no longer uses the old one.
        itemsAdapter.changeCursor(null);
    }

    public static class SubmittedGrnItemsLoader extends BaseCursorLoader {
        public final long grnId;

        public SubmittedGrnItemsLoader(Context context, User user, long grnId) {
            // The URI is the content URI with the GRN id and an items segment appended; for
            // example, id 42 gives the content URI followed by /42/items.
            super(context, Uri.withAppendedPath(ContentUris.withAppendedId(SubmittedGrnColumns.CONTENT_URI, grnId), "items"));
            this.grnId = grnId;
        }

        @Override
        public Cursor loadInBackground() {
            ServerApi cacheHelper = CacheHelper.getInstance(getContext());
            // The query goes to the cache database directly: GRN_History_Items rows whose
            // grn_history_id equals the id, bound as a string, sorted by item_number.
            return cacheHelper.db.query("GRN_History_Items", GrnHistoryItemColumns.COLUMNS,
                    "grn_history_id=?", new String[]{String.valueOf(grnId)}, null, null, "item_number");
        }
    }
}
