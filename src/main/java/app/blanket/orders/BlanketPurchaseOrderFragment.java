/*
 * Shows the blanket purchase orders of the selected order header in a swipe-refresh list, filled
 * by a cursor loader that queries the PurchaseOrderSync repository with the current search
 * criteria. A SearchHelper built in onAttach holds the search state. Filter changes restart loader
 * 0 through refreshSearch, while resume and restored state only init it. Operation results come
 * back through handleEvent: result 17 records whether WBS is enabled, result 6 opens the order
 * items, and everything else goes to the SearchHelper. The saved loadingPending flag keeps the
 * spinner on until performFollowUpTask sees a search.
 */
package app.blanket.orders;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.support.v4.widget.SwipeRefreshLayout;

import app.util.BaseCursorLoader;
import app.util.CommonUtils;
import app.util.ConfigResult;
import app.model.SearchConfig;
import app.model.SearchCriteria;
import app.search.SearchHelper;
import app.search.SearchListener;
import app.auth.ui.BaseActivity;
import app.auth.ui.BaseFragment;
import app.auth.ui.SearchFragmentHolder;
import app.search.SearchHost;
import app.grn.receipt.GrnReceiptActivity;
import app.adapters.PurchaseOrderAdapter;
import app.cache.PurchaseOrderColumns;
import app.cache.PurchaseOrderSync;

import com.coinsglobal.poreceipts.R;
import com.belroren.mcommons.model.User;
import com.belroren.mgrn.MgrnApplication;
import com.belroren.mgrn.activity.GrnOrderItemListActivity;
import com.belroren.mgrn.activity.PurchaseOrderActivity;
import com.belroren.mgrn.model.PurchaseOrder;
import com.belroren.mgrn.model.PurchaseOrderHeader;
import com.belroren.mgrn.model.PurchaseOrderHeaderType;

import java.util.ArrayList;

public class BlanketPurchaseOrderFragment extends BaseFragment<GrnReceiptActivity> implements LoaderManager.LoaderCallbacks,
		PurchaseOrderAdapter.OnPurchaseOrderActionListener, SearchListener, SearchHost,
		SwipeRefreshLayout.OnRefreshListener {

	/**
	 * The criteria this instance last searched. It is read and written under the PurchaseOrder
	 * class lock in performFollowUpTask.
	 */
	public SearchCriteria lastCriteria;

	public SearchFragmentHolder searchFragment;

	public MgrnApplication app;

	/**
	 * These three are copied from the application's selected header in onCreate; orderType and
	 * headerCode are passed to each new loader.
	 */
	public PurchaseOrderHeaderType orderType;
	public String headerCode;
	public boolean useWbs;

	public RecyclerView orderList;
	public PurchaseOrderAdapter orderAdapter;

	public SwipeRefreshLayout refreshLayout;

	public SearchHelper searchHelper;

	/**
	 * Set by result 17 in handleEvent and checked when result 6 arrives for a header that uses
	 * WBS.
	 */
	public boolean wbsEnabled;
	/**
	 * Set on restored state so that the next onFilterChanged only stores the criteria and does not
	 * restart the loader.
	 */
	public boolean skipNextLoad;
	/**
	 * True on a fresh start until performFollowUpTask handles a search; it blocks the non-restart
	 * path of refreshSearch and sets the spinner's initial state in onCreateView.
	 */
	public boolean loadingPending;

	@Override
	public void onSearchOpened() {
		searchFragment.show();
	}

	@Override
	public void onSearchCleared() {
		searchFragment.reset();
	}

	@Override
	public boolean handleEvent(int what, int result, Object output) {
		// Only events with what -2 and result 17 or 6 are consumed here; onCreateReceipt requests
		// both operations, in that order.
		if (what == -2) {
			switch (result) {
				case 17: {
					wbsEnabled = (Boolean) output;
					return true;
				}

				case 6: {
					// A header that needs WBS cannot go on when WBS is not enabled, so a dialog is
					// shown instead of the items screen.
					if (useWbs && !wbsEnabled) {
						showDialog(-7, -1, getString(R.string.alert_wbses_not_available), Boolean.TRUE);
						return true;
					}

					ArrayList orders = (ArrayList) output;
					GrnOrderItemListActivity.startOrderItems(app, this, orders);
					return true;
				}
			}
		}

		return searchHelper.handleEvent(what, result, output);
	}

	@Override
	public void onRefresh() {
		BaseActivity activity = host;
		// The spinner turned on here stays on until onLoadFinished turns it off.
		activity.showLoadingDialog(activity, false, null, 36);
		refreshLayout.setRefreshing(true);
	}

	@Override
	public void onSearchDismissed() {
		searchHelper.setSearchVisible(false, orderList);
	}

	@Override
	public void onViewItems(PurchaseOrder purchaseOrder) {
		// Taps are ignored when no session is active.
		if (app.isSessionActive()) {
			// Remember the selected order before opening it
			app.setSelectedPurchaseOrder(purchaseOrder);
			Intent intent = new Intent(getContext(), PurchaseOrderActivity.class);
			((BaseActivity) getContext()).startActivity(intent);
		}
	}

	@Override
	public ConfigResult executeOperation(Object... params) {
		// performFollowUpTask runs only when the base class returns null.
		ConfigResult result = super.executeOperation(params);
		if (result == null) {
			result = performFollowUpTask(params);
		}

		return result;
	}

	@Override
	public void onFilterChanged(SearchCriteria newCriteria) {
		// The criteria are stored even when the reload below is skipped.
		searchHelper.setCriteria(newCriteria);

		// After a restore, onActivityCreated has already inited the loader, so the first filter
		// callback is swallowed once.
		if (skipNextLoad) {
			skipNextLoad = false;
			return;
		}

		// A fragment that is not resumed does not restart its loader here.
		if (isResumed()) {
			refreshSearch(true);
		}
	}

	@Override
	public void onSearchRefresh() {
		if (isResumed()) {
			searchHelper.setSearchVisible(true, orderList);
		}
	}

	/**
	 * With restart true this always reloads with the current criteria. With false it calls
	 * initLoader, which reuses an existing loader 0, and it does nothing while loadingPending is
	 * set.
	 */
	public final void refreshSearch(boolean restart) {
		if (!loadingPending || restart) {
			Bundle args = new Bundle();
			SearchCriteria criteria = searchHelper.criteria;
			// A new SearchCriteria is built from the helper's one for the loader args, or null
			// when there is no criteria.
			args.putParcelable("searchCriteria", criteria != null ? new SearchCriteria(criteria) : null);
			if (restart) {
				getLoaderManager().restartLoader(0, args, this);
			} else {
				getLoaderManager().initLoader(0, args, this);
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A fresh start only shows the spinner. A restore inits the loader with the restored
		// criteria and arms skipNextLoad.
		if (savedInstanceState == null) { // new load
			refreshLayout.setRefreshing(true);
		} else { // restored state
			skipNextLoad = true;
			refreshSearch(false);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The hosting application must be an MgrnApplication, or this cast throws.
		app = (MgrnApplication) activity.getApplication();

		SearchConfig.Builder config = new SearchConfig.Builder();
		// Sort keys and labels are matched by position: the supplier label goes with order_name
		// and the order number label with order_number.
		config.setSortKeys("order_name", "order_number");

		String[] choiceLabels = new String[]{
				app.getCapitalizedString("pl supplier", R.string.supplier),
				getString(R.string.order_number)
		};

		CommonUtils.checkElements(choiceLabels);
		config.config.sortLabels = choiceLabels;
		config.setDefaultSortKey("order_number");
		SearchConfig fragmentConfig = config.build();

		// The helper must exist before onCreate, which calls searchHelper.onCreate.
		searchHelper = new SearchHelper(this, 6L, fragmentConfig);
		searchHelper.listener = this;
		searchHelper.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		searchHelper.onCreate(savedInstanceState);

		// A header must already be selected; a null header throws here.
		PurchaseOrderHeader header = app.getSelectedPurchaseOrderHeader();
		headerCode = header.code;
		orderType = header.type;
		useWbs = header.useWbs;

		// loadingPending is true on a fresh start; after recreation the saved value is read back.
		if (savedInstanceState == null) { // New data load
			loadingPending = true;
		} else {
			loadingPending = savedInstanceState.getBoolean("loadingPending");
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Reads the copy that refreshSearch put in; it may be null.
		SearchCriteria criteria = args.getParcelable("searchCriteria");
		return new PurchaseOrderCursorLoader(app, orderType, headerCode, criteria);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		searchHelper.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.blanket_purchase_orders, container, false);

		orderList = (RecyclerView) rootView.findViewById(R.id.purchase_orders_list);

		refreshLayout = (SwipeRefreshLayout) CommonUtils.requireChildView(rootView, R.id.swipeRefreshLayout);
		refreshLayout.setOnRefreshListener(this);
		refreshLayout.setColorSchemeResources(R.color.coins_flat_orange);
		// A recreated view shows the spinner again if no search has finished yet.
		refreshLayout.setRefreshing(loadingPending);

		// The adapter is attached to the list only when the first result arrives in
		// onLoadFinished.
		orderAdapter = new PurchaseOrderAdapter(getContext());
		orderAdapter.actionListener = this;

		searchHelper.setupList(orderList);

		View searchPlaceholder = rootView.findViewById(R.id.search_fragment_placeholder);
		// searchFragment exists only after the view is created; onSearchOpened and onSearchCleared
		// depend on it.
		searchFragment = new SearchFragmentHolder<>(this.getChildFragmentManager(), this,
				searchPlaceholder);

		return rootView;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		searchHelper.release();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return searchHelper.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshSearch(false);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(SearchHelper.STATE_VISIBLE, searchHelper.searchVisible);
		outState.putParcelable(SearchHelper.STATE_CRITERIA, searchHelper.criteria);
		// onCreate reads loadingPending back from this key.
		outState.putBoolean("loadingPending", loadingPending);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	public ConfigResult performFollowUpTask(Object... params) {
		// params[0] holds the operation code, and for a search params[2] holds the criteria.
		switch ((Integer) params[0]) {
			case SearchHelper.OP_SEARCH: {
				SearchCriteria criteria = (SearchCriteria) params[2];
				boolean cacheChanged = false;
				// Locking on the PurchaseOrder class makes the compare and the copy of
				// lastCriteria one step for all code that locks the same class.
				synchronized (PurchaseOrder.class) {
					// Searching the same criteria twice delegates the first time only; the second
					// call returns null.
					if (!criteria.equals(lastCriteria)) {
						lastCriteria = new SearchCriteria(criteria);
						cacheChanged = true;
					}
				}

				// Cleared on every search, whether the criteria changed or not.
				loadingPending = false;

				if (cacheChanged) {
					return searchHelper.executeOperation(params);
				}
			}
		}

		return null;
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		// The cursor is null when the repository query reported an error.
		Cursor cursor = (Cursor) data;
		SearchCriteria criteria = ((PurchaseOrderCursorLoader) loader).criteria;

		orderAdapter.setCursorAndFilter(cursor, criteria);

		// The adapter is set on the first result only; later results just swap the cursor.
		if (orderList.getAdapter() == null) {
			orderList.setAdapter(orderAdapter);
		}

		orderAdapter.notifyDataSetChanged();
		refreshLayout.setRefreshing(false);
	}

	@Override
	public void onSearchConfigChanged(SearchConfig fragmentConfig, SearchCriteria searchCriteria) {
		searchFragment.setSearchFilter(fragmentConfig, searchCriteria);
	}

	@Override
	public void onCreateReceipt(PurchaseOrder po) {
		if (app.isSessionActive()) {
			// Remember the selected order before starting the receipt
			app.setSelectedPurchaseOrder(po);
			// handleEvent gets the results: 17 sets wbsEnabled, then 6 opens the order items.
			showLoading(false, 17, headerCode);
			showLoading(true, 6, po);
		}
	}

	@Override
	public void onLoaderReset(Loader loader) {
	}

	/**
	 * Loads blanket purchase orders matching the search criteria.
	 */
	public static class PurchaseOrderCursorLoader extends BaseCursorLoader {
		public final PurchaseOrderSync repository;
		public final SearchCriteria criteria;
		public final User user;

		public PurchaseOrderCursorLoader(MgrnApplication app,
				PurchaseOrderHeaderType orderType, String headerCode, SearchCriteria criteria) {
			super(app, PurchaseOrderColumns.CONTENT_URI);
			// app.communicationHelper must be a PurchaseOrderSync, or this cast throws.
			repository = (PurchaseOrderSync) app.communicationHelper;
			this.criteria = criteria;
			// The user is taken once, when the loader is built.
			this.user = repository.user;
		}

		@Override
		public Cursor loadInBackground() {
			ConfigResult result = repository.queryPurchaseOrders(user, PurchaseOrderHeaderType.BLANKET, "", criteria);

			// A query error yields a null cursor instead of an exception.
			return !result.hasError() ? (Cursor) result.data : null;
		}
	}
}
