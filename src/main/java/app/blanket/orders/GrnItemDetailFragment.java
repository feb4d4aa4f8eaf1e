/*
 * Shows and checks one goods-receipt line of the selected purchase order, including splits of its
 * quantity across WBS entries, each with a cost head and a cost category. onCreate builds a
 * GoodsReceiptItemState around this fragment's own empty collections and starts a loader.
 * CostDataLoader fetches rejection reasons and WBS entries through owner operations, and cost
 * categories, heads and codes from the local cache database; onLoadFinished hands the result to
 * bindData, which refills those shared collections and installs the card adapter. The fragment
 * registers itself with the adapter for split and picker callbacks. The pickers store the target
 * split in position, handleEvent writes the chosen code back, and validateItem reports errors in a
 * dialog or warnings in a toast.
 */
package app.blanket.orders;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;

import app.adapters.SplitWbsCardsAdapter;
import app.auth.ui.BaseDataFragment;
import app.cache.CacheHelper;
import app.cache.JobClassColumns;
import app.cache.JobCodeColumns;
import app.cache.JobCostColumns;
import app.grn.model.GoodsReceiptItemState;
import app.grn.receipt.GrnReceiptActivity;
import app.model.ValidationResult;
import app.ui.support.LoadingIndicator;
import app.util.AsyncDataLoader;
import app.util.CommonUtils;
import app.util.ConfigResult;

import com.coinsglobal.poreceipts.R;
import com.belroren.mcommons.activity.dialog.ListWithSearchDialog.DialogResult;
import com.belroren.mgrn.MgrnApplication;
import com.belroren.mgrn.factories.CostCategoryFactory;
import com.belroren.mgrn.factories.CostHeadFactory;
import com.belroren.mgrn.model.CostCategory;
import com.belroren.mgrn.model.CostCode;
import com.belroren.mgrn.model.CostHead;
import com.belroren.mgrn.model.GrnItem;
import com.belroren.mgrn.model.PurchaseOrderHeader;
import com.belroren.mgrn.model.PurchaseOrderHeaderType;
import com.belroren.mgrn.model.PurchaseOrderItem;
import com.belroren.mgrn.model.RejectionReason;
import com.belroren.mgrn.model.SplitWbs;
import com.belroren.mgrn.model.Wbs;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@SuppressWarnings("WeakerAccess")
public class GrnItemDetailFragment extends ScannerBaseFragment<GrnReceiptActivity>
  implements SplitWbsCardsAdapter.SplitAddedListener, LoaderManager.LoaderCallbacks<GrnItemDetailFragment.CostData>,
  SplitWbsCardsAdapter.CostHeadClickListener, SplitWbsCardsAdapter.CostCategoryClickListener {
  /**
   * One request code serves both pickers; handleEvent tells them apart by the result code passed
   * to showDialog, 1 for cost head and 2 for cost category.
   */
  private static final int REQUEST_COST_PICKER = -15;

  public List<RejectionReason> rejectionReasons = new ArrayList<>();

  public List<Wbs> wbsList = new ArrayList<>();

  public List<CostCategory> costCategories = new ArrayList<>();

  public List<CostHead> costHeads = new ArrayList<>();

  /**
   * Valid cost codes for the purchase order's job. validateItem reads them through
   * itemState.costCodes, which is this same set handed over in onCreate.
   */
  public Set<String> costCodes = new HashSet<>();

  public SplitWbsCardsAdapter.ItemNavigationListener listener;

  public LoadingIndicator loadingState;
  public GoodsReceiptItemState itemState;

  public SplitWbsCardsAdapter splitCardsAdapter;
  public RecyclerView splitCardsList;

  /**
   * Index of the split whose picker is open, or -1 to target the item's own cost head and
   * category. It is saved and restored so that a picker result arriving after recreation still
   * reaches the same split.
   */
  public int position;

  /**
   * Index into the application's list of GRN items, taken from the arguments in onCreate.
   */
  public int itemPosition;

  public GrnItemDetailFragment() {
  }

  @NonNull
  public static GrnItemDetailFragment newInstance(@NonNull MgrnApplication app, int itemPosition) {
    final PurchaseOrderHeader header = app.getSelectedPurchaseOrderHeader();

    final Bundle args = new Bundle();
    args.putInt("position", itemPosition);
    args.putBoolean("useWbs", header.useWbs);

    final GrnItemDetailFragment result = new GrnItemDetailFragment();
    result.setArguments(args);

    return result;
  }

  @Override
  public boolean handleEvent(int requestCode, int resultCode, @Nullable Object param) {
    // Handled only for the picker request code with result 1 or 2, which returns true. Any other
    // request or result code falls through to false.
    switch (requestCode) {
      case REQUEST_COST_PICKER: {
        switch (resultCode) {
          case 1: {
            final DialogResult dialogResult = (DialogResult) param;

            // Clearing a cost head also clears the category, because a category is only meaningful
            // under its head.
            if (dialogResult.cleared) {
              if (this.position == -1) {
                itemState.grnItem.costHead = "";
                itemState.grnItem.costCategory = "";
              } else {
                final ArrayList<SplitWbs> splitWbsArrayList = itemState.grnItem.splitWbsArrayList;

                // A null split list leaves the head unchanged but still passes the category to
                // setSplitCostCategory.
                if (splitWbsArrayList != null) {
                  splitWbsArrayList.get(this.position).costHead = "";
                }


                itemState.grnItem.setSplitCostCategory(position, "");
              }
              splitCardsAdapter.notifyDataSetChanged();
            } else {
              // Picking a head also takes its defaultCategory. For example, choosing a head whose
              // defaultCategory is "L" on split 2 sets that split's head to the head's code and
              // its category to "L", replacing any category picked before.
              final CostHead item = (CostHead) dialogResult.value;

              final String code = item.code;

              if (this.position == -1) {
                itemState.grnItem.costHead = code;
                itemState.grnItem.costCategory = item.defaultCategory;
              } else {
                final ArrayList<SplitWbs> splitWbsArrayList = itemState.grnItem.splitWbsArrayList;

                if (splitWbsArrayList != null) {
                  splitWbsArrayList.get(this.position).costHead = code;
                }

                itemState.grnItem.setSplitCostCategory(position, item.defaultCategory);
              }
              // The adapter exists only after bindData, so this path assumes the loader has
              // already delivered its data.
              splitCardsAdapter.notifyDataSetChanged();
            }

            return true;
          }
          case 2: {
            final DialogResult dialogResult = (DialogResult) param;

            if (dialogResult.cleared) {
              if (position == -1) {
                itemState.grnItem.costCategory = "";
              } else {
                itemState.grnItem.setSplitCostCategory(position, "");
              }
              splitCardsAdapter.notifyDataSetChanged();
            } else {
              final CostCategory item = (CostCategory) dialogResult.value;

              if (position == -1) {
                itemState.grnItem.costCategory = item.code;
              } else {
                itemState.grnItem.setSplitCostCategory(position, item.code);
              }
              splitCardsAdapter.notifyDataSetChanged();
            }
            return true;
          }
        }
      }
      // Reached when the picker returns a result code other than 1 or 2, so the event is reported
      // as unhandled.
      break;
    }

    return false;
  }

  @Override
  public void showCostCategoryPicker(int position) {
    // Stored before the dialog opens because the dialog result carries only the chosen value, not
    // the split it belongs to.
    this.position = position;
    showDialog(REQUEST_COST_PICKER,
            2,
      new CostCategoryFactory(costCategories),
            getString(R.string.select_cost_category),
      getString(R.string.clear));
  }

  @Override
  public void showCostHeadPicker(int position) {
    this.position = position;
    String headTerm = ((MgrnApplication) getContext().getApplicationContext()).getCapitalizedString("cost head", R.string.cost_head);
    showDialog(REQUEST_COST_PICKER,
            1,
      new CostHeadFactory(costHeads),
            getString(R.string.select_cost_head, headTerm),
      getString(R.string.clear));
  }

  public void bindData(@NonNull CostData data) {
    // wbsList, rejectionReasons, costCategories, costHeads and costCodes are the same instances
    // handed to itemState in onCreate, so they are refilled in place. Assigning new
    // collections would leave itemState reading the old ones.
    wbsList.clear();
    // The placeholder goes first, ahead of the loaded entries, so the first WBS choice is always
    // the placeholder. Its text depends on the quantity dimensions and on whether the PO item's
    // costToSection is "O".
    wbsList.add(0, Wbs.createPlaceholder(getContext(),
            itemState.quantityDims, "O".equals(itemState.grnItem.purchaseOrderItem.costToSection)));
    costCodes.clear();
    costCodes.addAll(data.costCodes);
    wbsList.addAll(data.wbsList);

    rejectionReasons.clear();
    // A placeholder reason heads the list, ahead of the loaded reasons.
    rejectionReasons.add(0, new RejectionReason("", getContext().getString(R.string.rejected_reason_placeholder)));
    rejectionReasons.addAll(data.rejectionReasons);

    costCategories.clear();
    costCategories.addAll(data.costCategories);

    costHeads.clear();
    costHeads.addAll(data.costHeads);

    loadingState.setEmpty(false);

    // A new adapter is built on every delivery, so a reload replaces the cards instead of only
    // refreshing them.
    splitCardsAdapter = new SplitWbsCardsAdapter(getContext(), itemState, this,
      this, listener, this, this);
    splitCardsList.setAdapter(splitCardsAdapter);
  }

  /**
   * Returns false when there is any error and shows only the errors. Warnings alone still return
   * true and appear in a short toast.
   */
  public boolean validateItem() {
    boolean success = true;
    boolean costObjectsRequired;
    Context context = getContext();

    // Cost objects are needed when the purchase order allows them or the config flag is set.
    // Overhead-department and stock-location headers are exempt in every case.
    if (!itemState.purchaseOrder.allowsCostObjects() && !((MgrnApplication) context.getApplicationContext()).getConfigBoolean("PO/ALWCHOV2", null)) {
      costObjectsRequired = false;
    } else {
      costObjectsRequired = itemState.headerType != PurchaseOrderHeaderType.OVERHEAD_DEPARTMENT &&
              itemState.headerType != PurchaseOrderHeaderType.STOCK_LOCATION;
    }

    // 1 reports quantity overruns as errors, 2 as warnings
    int quantityError = itemState.purchaseOrder.quantityError;
    GrnItem item = itemState.grnItem;

    ValidationResult result = new ValidationResult();
    String wbsLabel = Wbs.getWbsLabel(context, itemState.quantityDims);

    if (item.quantityRejected > item.quantityDelivered) {
      result.addError(R.string.alert_qty_rej_more_than_qty_del_msg);
    }

    if (item.quantityRejected > 0.0 && "".equals(item.exception)) {
      result.addError(R.string.alert_no_rejection_reason_msg);
    }

    // The ordered quantity is converted into the unit used on the receipt before it is compared
    // with the delivered quantity.
    double expectedQuantity = item.purchaseOrderItem.getConvertedQuantity(context);

    if (expectedQuantity < item.quantityDelivered) {
      if (quantityError == 1) {
        result.addError(R.string.alert_qty_rej_more_than_qty_exp_e_msg);
      } else if (quantityError == 2) {
        result.addWarning(R.string.alert_qty_rej_more_than_qty_exp_w_msg);
      }
    }

    // With splits, the accepted quantity (delivered minus rejected) must be fully allocated. For
    // example, 10 delivered and 2 rejected requires splits totalling 8: a total of 7 gives the
    // "less" error, and 9 gives the "more" error unless the item is plant.
    if (!item.splitWbsArrayList.isEmpty()) {
      double splitTotal = item.getSplitQuantityDelivered();

      if (expectedQuantity < splitTotal) {
        if (quantityError == 1) {
          result.addError(R.string.alert_split_qty_more_than_qty_exp_e_msg);
        } else if (quantityError == 2) {
          result.addWarning(R.string.alert_split_qty_more_than_qty_exp_w_msg);
        }
      }

      if (!item.purchaseOrderItem.plant && splitTotal > item.quantityDelivered - item.quantityRejected) {
        result.addError(R.string.alert_split_total_qty_more_qty_delivered_e_msg);
      }

      if (splitTotal < item.quantityDelivered - item.quantityRejected) {
        result.addError(R.string.alert_split_total_qty_less_qty_delivered_e_msg);
      }

      // An empty quantity or a missing WBS stops the loop at the first offending split, so each is
      // reported once. A missing head or category skips only that split's cost-code check, and
      // every such split adds its own error.
      for (SplitWbs split : item.splitWbsArrayList) {
        if (split.qtyDelivered == 0.0) {
          result.addError(R.string.alert_split_empty_value_e_msg);
          break;
        }

        if (split.wbs == null) {
          result.addErrorWithArgs(R.string.alert_split_no_wbs_e_msg, wbsLabel);
          break;
        }

        if (costObjectsRequired && (TextUtils.isEmpty(split.costHead) || TextUtils.isEmpty(split.costCategory))) {
          result.addError(R.string.alert_costhead_is_mandatotry_error);
          continue;
        }

        // The cost code joins the WBS code and the cost head, cost head first when the job section comes last
        String costCode = itemState.jobSectionAtTheEnd
                ? split.costHead + split.getWbsCode()
                : split.getWbsCode() + split.costHead;

        // For example, WBS code "1200" with head "05" forms "120005", or "051200" when the job
        // section comes last; it must appear among the loaded cost codes.
        if (costObjectsRequired && !itemState.costCodes.contains(costCode)) {
          result.addErrorMessage(R.string.alert_costcode_not_valid_error, costCode);
        }
      }
    } else {
      PurchaseOrderItem poItem = item.purchaseOrderItem;

      // Without splits, the checks form one chain, so at most one of these errors is added. A WBS
      // code is required only when the item is editable, has a delivered quantity, and is costed
      // to "M" or to no section.
      if (itemState.allowEdit
              && ("M".equalsIgnoreCase(poItem.costToSection) || TextUtils.isEmpty(poItem.costToSection))
              && item.quantityDelivered > 0.0 && "".equals(item.wbsCode)) {
        result.addErrorWithArgs(R.string.alert_no_wbs_msg, wbsLabel);
      } else if (costObjectsRequired && (TextUtils.isEmpty(item.costHead) || TextUtils.isEmpty(item.costCategory))
              && item.quantityDelivered > 0.0) {
        result.addError(R.string.alert_costhead_is_mandatotry_error);
      } else if (item.quantityDelivered > 0.0) {
        // The same joining rule as for splits, using the item's own WBS code and cost head.
        String costCode = itemState.jobSectionAtTheEnd
                ? item.costHead + item.wbsCode
                : item.wbsCode + item.costHead;

        if (costObjectsRequired && !itemState.costCodes.contains(costCode)) {
          result.addErrorMessage(R.string.alert_costcode_not_valid_error, costCode);
        }
      }
    }

    // Errors are filtered out of the mixed entries, so a warning never appears in the blocking
    // dialog.
    if (result.hasErrors()) {
      StringBuilder message = new StringBuilder();

      message.append(getString(R.string.error_this_item_reference))
              .append("\n");

      Activity ctx = getActivity();

      List<ValidationResult.ValidationEntry> errors = new ArrayList<>();

      for (ValidationResult.ValidationEntry entry : result.entries) {
        if (!entry.warning) {
          errors.add(entry);
        }
      }

      message.append("\n")
        .append(ValidationResult.joinMessages(ctx, errors, "\u2022 "));

      showDialog(-7, -1, message.toString(), true);

      success = false;
    } else if (result.warningCount > 0) {
      Activity ctx = getActivity();

      List<ValidationResult.ValidationEntry> warnings = new ArrayList<>();

      for (ValidationResult.ValidationEntry entry : result.entries) {
        if (entry.warning) {
          warnings.add(entry);
        }
      }

      Toast.makeText(getContext(),
        ValidationResult.joinMessages(ctx, warnings, "\u2022 "),
        Toast.LENGTH_SHORT).show();
    }

    return success;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    // When the activity does not implement the interface, listener stays null and is passed to the
    // adapter as null.
    if (activity instanceof SplitWbsCardsAdapter.ItemNavigationListener) {
      listener = (SplitWbsCardsAdapter.ItemNavigationListener) activity;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    MgrnApplication app = (MgrnApplication) host.getApplication();

    PurchaseOrderHeader poHeader = app.getSelectedPurchaseOrderHeader();
    int contractType = poHeader.contractType;

    Bundle args = getArguments();
    itemPosition = args.getInt("position");

    // The item is looked up by index, so the application's item list must still hold the same
    // order as when newInstance ran.
    GrnItem grnItem = app.getGrnActions().grnItems.get(itemPosition);

    PurchaseOrderItem poItem = grnItem.purchaseOrderItem;

    loadingState = LoadingIndicator.create(false);
    loadingState.restoreState(savedInstanceState);

    Bundle dataArgs = new Bundle();
    dataArgs.putInt("kco", app.getSessionUser().kco);
    dataArgs.putString("po_header_code_key", poHeader.code);
    dataArgs.putString("cost_head_key", poItem.costHead);
    dataArgs.putBoolean("job_section_at_the_end_key", poHeader.jobSectionAtTheEnd);

    // initLoader with a fixed id reuses a loader that survived recreation, so cost data is not
    // fetched again after rotation.
    LoaderManager.getInstance(this)
      .initLoader(1, dataArgs, this);

    if (savedInstanceState != null) {
      // The key is absent when position was -1 at save time, so the default restores -1.
      position = savedInstanceState.getInt("current_split_wbs_key", -1);
    }

    loadingState.showLoading();

    // The fragment's collections go in by reference; bindData later fills them in place, and
    // validation and the adapter read them through itemState.
    itemState = new GoodsReceiptItemState(args.getBoolean("useWbs"),
      wbsList, rejectionReasons, costHeads, costCategories, grnItem, app.getSelectedPurchaseOrder(), contractType,
            poHeader.jobSectionAtTheEnd, costCodes, poHeader.type);
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.grn_order_item_detail, container, false);

    splitCardsList = (RecyclerView) CommonUtils.requireChildView(rootView, R.id.split_cards);

    TextView poNameView = rootView.findViewById(R.id.po_name);

    if (poNameView != null) {
      poNameView.setText(itemState.purchaseOrder.number);
    }

    // The wrapper lets the loading indicator stand in for the card list until bindData marks the
    // state as not empty.
    return loadingState.wrap(rootView, splitCardsList);
  }

  @Override
  public void onDetach() {
    super.onDetach();

    listener = null;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (position != -1) {
      outState.putInt("current_split_wbs_key", position);
    }

    // Saved under the keys that loadingState.restoreState reads back in onCreate.
    outState.putBoolean("loading", loadingState.loading);
    outState.putBoolean("empty", loadingState.empty);
  }

  @NonNull
  @Override
  public Loader<CostData> onCreateLoader(int id, Bundle args) {
    // Unpacks the bundle built in onCreate; the PO header code is also the job number used to
    // filter cost codes.
    int kco = args.getInt("kco");
    String jobNumber = args.getString("po_header_code_key");
    String costHead = args.getString("cost_head_key");
    boolean jobSectionAtEnd = args.getBoolean("job_section_at_the_end_key");

    return new CostDataLoader(this, kco, jobNumber, costHead,
      jobSectionAtEnd);
  }

  @Override
  public void onLoadFinished(@NonNull Loader<CostData> loader, CostData data) {
    bindData(data);
  }

  @Override
  public void onLoaderReset(@NonNull Loader<CostData> loader) {

  }

  /**
   * Runs loadInBackground off the main thread and returns every list the detail screen needs in
   * one CostData.
   */
  public static class CostDataLoader extends AsyncDataLoader<CostData> {
    public final BaseDataFragment owner;
    public final int kco;
    public final String poHeaderCode;
    public final String costHeadCode;
    public final boolean jobSectionAtEnd;

    public CostDataLoader(BaseDataFragment owner, int kco, String poHeaderCode,
                          String costHeadCode, boolean jobSectionAtEnd) {
      super(owner.getContext());

      this.owner = owner;
      this.kco = kco;
      this.poHeaderCode = poHeaderCode;
      this.costHeadCode = costHeadCode;
      this.jobSectionAtEnd = jobSectionAtEnd;
    }

    @SuppressWarnings("unchecked")
    @Override
    public CostData loadInBackground() {
      // A null or empty result leaves a fresh empty list, so bindData never receives a null list
      // from this step.
      ConfigResult result = owner.executeOperation(4, true);

      List<RejectionReason> rejectionReasons = new ArrayList<>();

      if (result != null && !result.isEmpty()) {
        rejectionReasons = (List<RejectionReason>) result.data;
      }

      result = owner.executeOperation(7, poHeaderCode, costHeadCode);

      List<Wbs> wbsList = new ArrayList<>();

      if (result != null && !result.isEmpty()) {
        wbsList = (List<Wbs>) result.data;
      }

      MgrnApplication app = (MgrnApplication) getContext().getApplicationContext();
      CacheHelper cache = (CacheHelper) app.communicationHelper.cache;

      List<CostCategory> costCategories = new ArrayList<>();
      // Categories are filtered only by company key; the projection used is JobCodeColumns.
      Cursor categoryCursor = cache.db.query("CostCategories", JobCodeColumns.COLUMNS, "kco=?",
        new String[]{String.valueOf(kco)}, null, null, null);
      while (categoryCursor.moveToNext()) {
        costCategories.add(new CostCategory(categoryCursor));
      }
      cache.closeCursor(categoryCursor);

      List<CostHead> costHeads = new ArrayList<>();
      // Only open cost heads are offered.
      Cursor headCursor = cache.db.query("CostHeads", JobClassColumns.COLUMNS, "kco=? AND open=1",
        new String[]{String.valueOf(kco)}, null, null, null);
      while (headCursor.moveToNext()) {
        costHeads.add(new CostHead(headCursor));
      }
      cache.closeCursor(headCursor);

      Set<String> costCodes = new HashSet<>();
      // Cost codes are restricted to both the company and the purchase order's job.
      Cursor codeCursor = cache.db.query("CostCodes", JobCostColumns.COLUMNS, "kco=? AND job_num=?",
        new String[]{String.valueOf(kco), poHeaderCode}, null, null, null);
      try {
        while (codeCursor.moveToNext()) {
          // Only the code strings are kept in a set, so duplicates collapse and validation matches
          // exact strings.
          costCodes.add(new CostCode(codeCursor).code);
        }
      } finally {
        cache.closeCursor(codeCursor);
      }

      return new CostData(rejectionReasons, wbsList, costCategories, costHeads, costCodes);
    }
  }

  /**
   * Carries the loader's results to the main thread; bindData copies the contents into the
   * fragment's own collections rather than keeping these references.
   */
  public static class CostData {
    public final List<RejectionReason> rejectionReasons;
    public final List<Wbs> wbsList;
    public final List<CostCategory> costCategories;
    public final List<CostHead> costHeads;
    public final Set<String> costCodes;

    public CostData(List<RejectionReason> rejectionReasons, List<Wbs> wbsList, List<CostCategory> costCategories,
                    List<CostHead> costHeads, Set<String> costCodes) {
      this.rejectionReasons = rejectionReasons;
      this.wbsList = wbsList;
      this.costCategories = costCategories;
      this.costHeads = costHeads;
      this.costCodes = costCodes;
    }
  }
}
