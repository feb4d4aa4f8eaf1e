/*
 * Lists the current user's submitted GRNs from the local cache as cards, with a loading and empty
 * indicator. onCreate builds the adapter and indicator, and onActivityCreated shows loading and
 * starts loader 0. Each loaded cursor is swapped into the adapter, after which the empty flag
 * follows the item count. Any action re-reads the flag that decides whether the adapter shows
 * status, and the list redraws only when that flag changed.
 */
package app.blanket.orders;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;

import app.util.BaseCursorLoader;
import app.util.ServerApi;
import app.auth.ui.BaseFragment;
import app.ui.support.LoadingIndicator;
import app.grn.receipt.GrnReceiptActivity;
import app.adapters.SummaryAdapter;
import app.cache.CacheHelper;
import app.cache.SubmittedGrnColumns;

import com.coinsglobal.poreceipts.R;
import com.belroren.mcommons.model.User;
import com.belroren.mgrn.MgrnApplication;

public class SummaryFragment extends BaseFragment<GrnReceiptActivity> implements LoaderManager.LoaderCallbacks<Cursor>,
        SummaryAdapter.SummaryClickListener {

    public MgrnApplication application;
    public SummaryAdapter adapter;
    public RecyclerView cardsList;
    public LoadingIndicator swipeHelper;

    @Override
    public boolean handleEvent(int type, int key, Object data) {
        return false;
    }

    public void showSummary(Cursor cursor) {
        // The previous cursor from swapCursor is closed here. The adapter is attached on the first
        // result only, and the empty flag is then set from its item count; for example, 0 rows
        // gives empty.
        Cursor oldCursor = adapter.swapCursor(cursor);
        if (oldCursor != null) {
            oldCursor.close();
        }
        if (cardsList.getAdapter() == null) {
            cardsList.setAdapter(adapter);
        }

        int itemCount = adapter.getItemCount();
        swipeHelper.setEmpty(itemCount == 0);
    }

    @Override
    public boolean handleAction(int action, boolean toggled) {
        boolean showStatus = application.getConfigBoolean("GRNSHOWUNTRANSMITTEDGRN", null);
        if (adapter.showStatus != showStatus) {
            adapter.showStatus = showStatus;
            adapter.notifyDataSetChanged();
        }
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loading is shown before the loader starts; initLoader keeps an existing loader with id 0
        // after recreation.
        swipeHelper.showLoading();
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = (MgrnApplication) host.getApplication();
        boolean showStatus = application.getConfigBoolean("GRNSHOWUNTRANSMITTEDGRN", null);
        adapter = new SummaryAdapter(host, showStatus);
        adapter.listener = this;
        // The indicator is created here and takes back any saved state; savedInstanceState is null
        // on first creation.
        swipeHelper = LoadingIndicator.create(true);
        swipeHelper.restoreState(savedInstanceState);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The loader is bound to the session user at the time it is created.
        return new SummaryLoader(host, application.getSessionUser());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.summary, container, false);
        cardsList = view.findViewById(R.id.summary_cards);
        cardsList.setHasFixedSize(true);
        return swipeHelper.wrap(view, cardsList);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The indicator's loading and empty flags are saved for the next creation.
        outState.putBoolean("loading", swipeHelper.loading);
        outState.putBoolean("empty", swipeHelper.empty);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        showSummary(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // When the loader resets, the adapter drops its cursor by taking a null one.
        adapter.changeCursor(null);
    }

    public static class SummaryLoader extends BaseCursorLoader {
        public final User user;

        public SummaryLoader(Context context, User user) {
            // The base loader is given the submitted GRN content URI; the user is kept for the
            // query's selection.
            super(context, SubmittedGrnColumns.CONTENT_URI);
            this.user = user;
        }

        @Override
        public Cursor loadInBackground() {
            ServerApi cacheHelper = CacheHelper.getInstance(getContext());
            // The left join grouped by GRN_History._id gives one row per GRN even when it has no
            // items. Rows are limited to the user's domain, kco and id, skip held and deleted
            // GRNs, and come newest first.
            return cacheHelper.db.query("GRN_History LEFT JOIN GRN_History_Items ON (GRN_History._id = GRN_History_Items.grn_history_id)",
                    SubmittedGrnColumns.COLUMNS, "domain=? AND kco =? AND user_id =? AND on_hold =0 AND deleted =0",
                    new String[]{user.domain, Integer.toString(user.kco), user.id}, "GRN_History._id", null, "creation_date_time DESC");
        }
    }
}
