/*
 * Edits one material requisition line in an Android screen, for both a new line and an existing
 * one, and works on a copy so the starting line stays available for comparison. onCreate binds the
 * views and adds text watchers that write straight into requisitionLine, each gated by a config
 * permission, then calls loadData. When onLoadFinished delivers the loaded maps, the unit, WBS,
 * cost head and cost category spinners are filled, and each choice cascades: a WBS rebuilds the
 * cost heads, and a cost head rebuilds the categories. The code is chosen from search dialogs over
 * commodities or material resources, and save validates the line before posting a SaveLineAction
 * that writes it to the local cache.
 */
package com.belroren.mgrn.activity;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import android.support.v4.content.Loader;
import android.support.v4.util.ArrayMap;

import app.util.AppHelpers;

import app.auth.ui.BaseApplication;
import app.mobile.commons.list.BaseCodeAdapter;
import app.util.BaseCursorLoader;
import app.util.CommonUtils;
import app.util.Event;
import app.mobile.commons.text.BaseTextWatcher;
import app.model.ValidationResult;
import app.grn.receipt.GrnReceiptActivity;
import app.grn.receipt.PurchaseOrderDataActivity;
import app.adapters.CommodityCodeAdapter;
import app.adapters.MaterialResourceAdapter;
import app.cache.CacheHelper;
import app.cache.CostCodeColumns;
import app.cache.MaterialRequisitionColumns;
import app.cache.MaterialRequisitionLineColumns;
import app.cache.PurchaseOrderSync;
import app.grn.model.CostDimension;
import app.grn.model.DimensionInfo;
import app.grn.model.JobLine;
import app.grn.model.ReceiptPermissions;
import app.grn.model.RequisitionLine;
import app.grn.model.UnitOfMeasure;

import com.coinsglobal.poreceipts.R;
import com.belroren.mcommons.activity.dialog.ListWithSearchDialog;
import com.belroren.mgrn.MgrnApplication;
import com.belroren.mgrn.model.CostCategory;
import com.belroren.mgrn.model.CostCode;
import com.belroren.mgrn.model.CostHead;
import com.belroren.mgrn.model.Wbs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.threeten.bp.LocalDate;
import org.threeten.bp.format.DateTimeFormatter;

/**
 * The activity is its own click and spinner listener, and onClick and onItemSelected tell the
 * sources apart by view id.
 */
public class MaterialRequisitionLineEditActivity extends PurchaseOrderDataActivity
    implements View.OnClickListener, AdapterView.OnItemSelectedListener {

  /**
   * Dialog ids passed to showDialogInternal and matched again in handleEvent to route each
   * dialog's result.
   */
  private static final int DIALOG_EDIT_QUIT = -7;
  private static final int DIALOG_DATE_PICKER = -5;
  private static final int DIALOG_COMMODITIES = -15;

  /**
   * Request codes for SetFeetActivity, matched in onActivityResult to decide which dimension the
   * returned value belongs to.
   */
  private static final int DIM1_REQUEST_CODE = 7;
  private static final int DIM2_REQUEST_CODE = 8;

  /**
   * Lookup maps filled by onDataLoaded; refreshUnits, refreshCostCategories and buildCostHeadList
   * read them to build spinner contents.
   */
  public Map<String, UnitOfMeasure> units;
  public Map<String, Wbs> wbsMap;
  public Map<String, CostHead> costHeads;
  public Map<String, CostCategory> costCategories;
  public Map<CostCode.Key, CostCode> costCodes;

  /**
   * The line as passed in the intent, which is never edited; onBackPressed compares it with
   * requisitionLine to decide whether to ask before leaving.
   */
  public RequisitionLine originalLine;
  public TextView codeView;
  public EditText descriptionEdit;
  public EditText quantityEdit;
  public EditText allowanceEdit;
  public TextView dateRequiredView;
  public Spinner unitSpinner;
  public Spinner wbsSpinner;
  public Spinner costCategorySpinner;
  public Spinner costHeadSpinner;
  /**
   * Series number passed to populateFrom when a commodity or material resource is picked.
   */
  public int costHeadSeries;
  public String costHeadLabel;
  public int contractType;
  /**
   * Set from the loaded data's allowEdit; it lets updateDimensionVisibility show dimension rows
   * even when the item has no dimension values.
   */
  public boolean dimensionsEnabled;
  public ReceiptPermissions config;
  public View dim1Row;
  public View dim2Row;
  public TextView dim1LabelView;
  public TextView dim2LabelView;
  public TextView dim1ValueView;
  public TextView dim2ValueView;
  public EditText dim1Edit;
  public EditText dim2Edit;
  public View dim1MeterView;
  public View dim2MeterView;

  /**
   * Opens the screen in edit mode; it differs from startAdd only in the "edit" extra, which
   * onCreate uses solely to pick the title.
   */
  public static void startEdit(Context context, RequisitionLine line, ReceiptPermissions config) {
    Intent intent = new Intent(context, MaterialRequisitionLineEditActivity.class);
    intent.putExtra("edit", true);
    intent.putExtra("material_requisition_line", line);
    intent.putExtra("material_requisition_config", config);
    context.startActivity(intent);
  }

  /**
   * Opens the screen in add mode with the given line as the starting state.
   */
  public static void startAdd(Context context, RequisitionLine line, ReceiptPermissions config) {
    Intent intent = new Intent(context, MaterialRequisitionLineEditActivity.class);
    intent.putExtra("edit", false);
    intent.putExtra("material_requisition_line", line);
    intent.putExtra("material_requisition_config", config);
    context.startActivity(intent);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentLayout(R.layout.material_requisition_line_edit_activity);

    Intent intent = getIntent();
    boolean isEditing = intent.getBooleanExtra("edit", false);
    originalLine = intent.getParcelableExtra("material_requisition_line");
    config = intent.getParcelableExtra("material_requisition_config");
    // The first creation copies originalLine so edits never touch it. After recreation, the edited
    // line saved by onSaveInstanceState is restored, while originalLine is read from the intent
    // again, so the back-press comparison is still against the starting state.
    if (savedInstanceState == null) {
      requisitionLine = new RequisitionLine(originalLine);
    } else {
      requisitionLine = savedInstanceState.getParcelable("material_requisition_line");
    }

    setTitle(isEditing
        ? R.string.edit_requisition_line
        : R.string.add_requisition_line);

    codeView = (TextView) findViewById(R.id.requisition_line_code);
    codeView.setText(requisitionLine.code);
    // Tapping the code opens the commodity search only when lines may be updated; otherwise the
    // code is display-only.
    if (config.canUpdateLines) {
      codeView.setOnClickListener(this);
    }

    descriptionEdit = (EditText) findViewById(R.id.requisition_line_description);
    descriptionEdit.setText(requisitionLine.description);
    if (config.canUpdateDescription) {
      // Each keystroke writes the description into the line, so the line always matches the field.
      descriptionEdit.addTextChangedListener(new BaseTextWatcher() {
        @Override
        public void onTextChanged(String value) {
          requisitionLine.description = value;
        }
      });
    } else {
      descriptionEdit.setEnabled(false);
    }

    quantityEdit = (EditText) findViewById(R.id.requisition_line_quantity);
    // The double is shown through String.valueOf, so a quantity of 5 appears as "5.0".
    quantityEdit.setText(String.valueOf(requisitionLine.quantity));
    if (config.canUpdateLines) {
      quantityEdit.addTextChangedListener(new BaseTextWatcher() {
        @Override
        public void onTextChanged(String value) {
          // The parsed value goes straight into the line; a 0.0 result is caught later by the
          // zero-quantity check on save.
          double quantity = CommonUtils.parseDoubleOrZero(value);
          requisitionLine.quantity = quantity;
        }
      });
    } else {
      quantityEdit.setEnabled(false);
    }

    unitSpinner = (Spinner) findViewById(R.id.requisition_line_unit);
    if (!config.canUpdateUnit) {
      unitSpinner.setEnabled(false);
    }

    dateRequiredView = (TextView) findViewById(R.id.requisition_line_date_required);
    dateRequiredView.setText(requisitionLine.formatDateRequired());
    if (config.canUpdateLines) {
      dateRequiredView.setOnClickListener(this);
    }

    // contractType selects the WBS label and placeholder text used here and in save validation.
    contractType = header.contractType;
    // A header without a cost head series (job_chseries null) takes the first series.
    costHeadSeries = header.costHeadSeries != null ? header.costHeadSeries : 1;

    wbsSpinner = (Spinner) findViewById(R.id.requisition_line_wbs_code);
    if (!config.canUpdateLines) {
      wbsSpinner.setEnabled(false);
    }

    // The WBS row is shown only for headers that use WBS, and save requires a WBS code only in
    // that same case.
    if (header.useWbs) {
      ViewGroup wbsRow = (ViewGroup) findViewById(R.id.requisition_line_wbs_code_row);
      wbsRow.setVisibility(View.VISIBLE);
      TextView wbsLabel = (TextView) findViewById(R.id.requisition_line_wbs_code_label);
      wbsLabel.setText(Wbs.getWbsLabel(this, contractType));
    }

    // The cost head and cost category spinners are only looked up when allowChangeOver is set. Every
    // later use of them is guarded by the same flag.
    if (config.allowChangeOver) {
      View costHeadRow = findViewById(R.id.requisition_line_cost_head_row);
      costHeadRow.setVisibility(View.VISIBLE);
      View costCategoryRow = findViewById(R.id.requisition_line_cost_category_row);
      costCategoryRow.setVisibility(View.VISIBLE);
      TextView costHeadLabel = (TextView) findViewById(R.id.requisition_line_cost_head_label);
      this.costHeadLabel = app.getCapitalizedString("cost head", R.string.cost_head);
      costHeadLabel.setText(this.costHeadLabel);

      costHeadSpinner = (Spinner) findViewById(R.id.requisition_line_cost_head);
      if (!config.canUpdateLines) {
        costHeadSpinner.setEnabled(false);
      }

      costCategorySpinner = (Spinner) findViewById(R.id.requisition_line_cost_category);
      if (!config.canUpdateLines) {
        costCategorySpinner.setEnabled(false);
      }

      // Touching either cost spinner first drops focus from any text field, through touchListener.
      costCategorySpinner.setOnTouchListener(touchListener);
      costHeadSpinner.setOnTouchListener(touchListener);
    }

    allowanceEdit = (EditText) findViewById(R.id.requisition_line_allowance);
    // The allowance row appears only when the "PO/RQALLWCE" config flag is set. Otherwise
    // allowanceEdit keeps no text and no watcher, though touchListener still checks it for focus.
    if (app.getConfigBoolean("PO/RQALLWCE", null)) {
      ViewGroup allowanceRow = (ViewGroup) findViewById(R.id.requisition_line_allowance_row);
      allowanceRow.setVisibility(View.VISIBLE);
      allowanceEdit.setText(String.valueOf(requisitionLine.allowance));
      if (config.canUpdateLines) {
        allowanceEdit.addTextChangedListener(new BaseTextWatcher() {
          @Override
          public void onTextChanged(String value) {
            double allowance = CommonUtils.parseDoubleOrZero(value);
            requisitionLine.allowance = allowance;
          }
        });
      } else {
        allowanceEdit.setEnabled(false);
      }
    }

    // The unit and WBS spinners always get the focus-clearing touch listener, whatever the
    // permissions.
    unitSpinner.setOnTouchListener(touchListener);
    wbsSpinner.setOnTouchListener(touchListener);
    // The dimension views are looked up unconditionally; updateDimensionVisibility later decides
    // which of them are shown.
    dim1Row = CommonUtils.requireActivityView(this, R.id.dim1Row);
    dim2Row = CommonUtils.requireActivityView(this, R.id.dim2Row);
    dim1LabelView = (TextView) CommonUtils.requireActivityView(this, R.id.dim1LabelTexView);
    dim2LabelView = (TextView) CommonUtils.requireActivityView(this, R.id.dim2LabelTexView);
    dim1ValueView = (TextView) CommonUtils.requireActivityView(this, R.id.dim1TexView);
    dim2ValueView = (TextView) CommonUtils.requireActivityView(this, R.id.dim2TexView);
    dim1Edit = (EditText) CommonUtils.requireActivityView(this, R.id.dim1EditText);
    dim2Edit = (EditText) CommonUtils.requireActivityView(this, R.id.dim2EditText);
    dim1MeterView = CommonUtils.requireActivityView(this, R.id.dim1MeterView);
    dim2MeterView = CommonUtils.requireActivityView(this, R.id.dim2MeterView);
    // In feet mode the value view is tapped to open SetFeetActivity with the row label and current
    // value. The result comes back in onActivityResult under DIM1_REQUEST_CODE.
    dim1ValueView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent intent = SetFeetActivity.createIntent(
            MaterialRequisitionLineEditActivity.this, dim1LabelView.getText().toString(),
            requisitionLine.dimension1);
        MaterialRequisitionLineEditActivity.this.startActivityForResult(intent, DIM1_REQUEST_CODE);
      }
    });
    dim2ValueView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent intent = SetFeetActivity.createIntent(
            MaterialRequisitionLineEditActivity.this, dim2LabelView.getText().toString(),
            requisitionLine.dimension2);
        MaterialRequisitionLineEditActivity.this.startActivityForResult(intent, DIM2_REQUEST_CODE);
      }
    });
    // Fills the dimension views from the line itself before any data has loaded.
    updateDimensionValues(requisitionLine);
    if (config.canUpdateLines) {
      // Metre-mode dimension fields write their parsed values into the line only when lines may be
      // updated.
      dim1Edit.addTextChangedListener(new BaseTextWatcher() {
        @Override
        public void onTextChanged(String value) {
          double dimension1 = CommonUtils.parseDoubleOrZero(value);
          requisitionLine.dimension1 = dimension1;
        }
      });
    } else {
      dim1Edit.setEnabled(false);
    }
    if (config.canUpdateLines) {
      dim2Edit.addTextChangedListener(new BaseTextWatcher() {
        @Override
        public void onTextChanged(String value) {
          double dimension2 = CommonUtils.parseDoubleOrZero(value);
          requisitionLine.dimension2 = dimension2;
        }
      });
    } else {
      dim2Edit.setEnabled(false);
    }

    // Starts loading the lookup data; the spinners get no adapters until onDataLoaded runs.
    loadData();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // A cancelled or failed result goes to the superclass and leaves both dimensions unchanged.
    if (RESULT_OK != resultCode) {
      super.onActivityResult(requestCode, resultCode, data);
      return;
    }
    switch (requestCode) {
      case DIM1_REQUEST_CODE:
        // The value is read from the "dimension" extra, defaulting to 0. It is shown as raw text
        // plus a feet form at the "PO/MDPREC" precision, which defaults to 0.
        requisitionLine.dimension1 = data.getDoubleExtra("dimension", 0d);
        dim1ValueView.setText(getString(R.string.requisition_dim_value,
            requisitionLine.dimension1Text(),
            requisitionLine.formatDimension1Feet(
                app.getConfigInt("PO/MDPREC", null, 0),
                getString(R.string.no_fraction)
            )));
        return;
      case DIM2_REQUEST_CODE:
        requisitionLine.dimension2 = data.getDoubleExtra("dimension", 0d);
        dim2ValueView.setText(getString(R.string.requisition_dim_value,
            requisitionLine.dimension2Text(),
            requisitionLine.formatDimension2Feet(
                app.getConfigInt("PO/MDPREC", null, 0),
                getString(R.string.no_fraction)
            )));
        return;
      default:
        super.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  public void onLoadFinished(Loader<PurchaseOrderDataActivity.PurchaseOrderData> loader, PurchaseOrderDataActivity.PurchaseOrderData data) {
    // Hands the loaded data to onDataLoaded.
    onDataLoaded(data);
  }

  @Override
  public void onLoaderReset(Loader<PurchaseOrderDataActivity.PurchaseOrderData> loader) {}

  /**
   * Stores the loaded maps, then builds the spinners. Item-selected listeners are attached only
   * after each adapter and its initial selection are set.
   */
  public void onDataLoaded(PurchaseOrderDataActivity.PurchaseOrderData data) {
    this.units = data.unitsByCode;
    this.wbsMap = data.wbsByCode;
    this.costCategories = data.categoriesByCode;
    this.costHeads = data.costHeadsByCode;
    this.costCodes = data.costCodesByKey;
    dimensionsEnabled = data.allowEdit;

    refreshUnits();

    List<Wbs> wbsBoxes = new ArrayList<>();
    // The placeholder sits at index 0, so each real WBS is one place after its position in
    // wbsMap.values().
    wbsBoxes.add(Wbs.createPlaceholder(this, contractType, false));
    wbsBoxes.addAll(wbsMap.values());

    ArrayAdapter<Wbs> wbsAdapter = new ArrayAdapter<>(this, R.layout.mcm_simple_spinner_item, wbsBoxes);
    wbsSpinner.setAdapter(wbsAdapter);

    // A wbsCode that is not in wbsMap leaves the spinner on the placeholder.
    if (requisitionLine.hasWbsCode()) {
      Wbs wbs = wbsMap.get(requisitionLine.wbsCode);
      if (wbs != null) {
        int index = wbsBoxes.indexOf(wbs);
        wbsSpinner.setSelection(index);
      }
    }

    unitSpinner.setOnItemSelectedListener(this);
    wbsSpinner.setOnItemSelectedListener(this);

    // The cost spinners exist only under allowChangeOver, so they are filled only under that flag.
    if (config.allowChangeOver) {
      refreshCostCategories();
      costCategorySpinner.setOnItemSelectedListener(this);

      List<CostHead> costHeads = buildCostHeadList();
      ArrayAdapter<CostHead> costHeadAdapter = new ArrayAdapter<>(this, R.layout.mcm_simple_spinner_item, costHeads);
      costHeadSpinner.setAdapter(costHeadAdapter);
      selectCostHead();
      costHeadSpinner.setOnItemSelectedListener(this);
    }

    // Lines whose rowId is -1 skip the dimension-visibility update here.
    if (requisitionLine.rowId != -1L) {
      updateDimensionVisibility(requisitionLine);
    }
  }

  /**
   * Rebuilds the category spinner for the current cost head. The allowed list comes from the cost
   * code keyed by (cost head, WBS section, WBS activity), or by (cost head, "", "") when there is
   * no WBS, and falls back to the cost head's own validCategories when no such cost code exists.
   * For example, a cost code whose validCategories is "A,B", with only A in costCategories, gives
   * the list [placeholder, A].
   */
  public final void refreshCostCategories() {
    CostHead costHead = requisitionLine.hasCostHead() ? costHeads.get(requisitionLine.costHead) : null;
    String validCategories = "";
    // With no cost head chosen, or an unknown one, the list is empty, so every category is
    // offered.
    if (costHead == null) {
      validCategories = "";
    } else {
      Wbs wbs = requisitionLine.hasWbsCode() ? wbsMap.get(requisitionLine.wbsCode) : null;
      CostCode costCode =
          (wbs == null)
              ? costCodes.get(new CostCode.Key(costHead.code, "", ""))
              : costCodes.get(new CostCode.Key(costHead.code, wbs.section, wbs.activity));

      validCategories = (costCode == null) ? costHead.validCategories : costCode.validCategories;
    }

    List<CostCategory> list = new ArrayList<>();
    CostCategory selectCategoryPlaceholder = new CostCategory(
        "",
        getString(R.string.select_cost_category)
    );
    list.add(selectCategoryPlaceholder);

    // An empty allowed list offers every loaded category in the map's iteration order.
    if (TextUtils.isEmpty(validCategories)) {
      for (Map.Entry<String, CostCategory> entry : costCategories.entrySet()) {
        list.add(entry.getValue());
      }
    } else {
      // The list is split on commas with no trimming. "A,B" gives codes A and B; a code that is
      // not a key of costCategories is not offered.
      String[] categories = validCategories.split(",");
      for (String category : categories) {
        if (this.costCategories.containsKey(category)) list.add(this.costCategories.get(category));
      }
    }

    ArrayAdapter<CostCategory> adapter = new ArrayAdapter<>(this, R.layout.mcm_simple_spinner_item, list);
    costCategorySpinner.setAdapter(adapter);

    // Reselects the line's category only when its code is a known category.
    if (requisitionLine.hasCategory()) {
      CostCategory selectedCategory = costCategories.get(requisitionLine.category);
      if (selectedCategory != null) {
        int index = list.indexOf(selectedCategory);
        costCategorySpinner.setSelection(index);
      }
    }
  }

  /**
   * Moves the cost head spinner to the line's cost head. It finds the index in a freshly built
   * list, so the adapter must already hold a list built by buildCostHeadList from the same WBS and
   * data, or the positions will not match.
   */
  public final void selectCostHead() {
    List<CostHead> costHeads = buildCostHeadList();
    if (requisitionLine.hasCostHead()) {
      CostHead costHead = this.costHeads.get(requisitionLine.costHead);
      if (costHead != null) {
        int costHeadIndex = costHeads.indexOf(costHead);
        costHeadSpinner.setSelection(costHeadIndex);
      }
    }
  }

  /**
   * Builds the cost head choices, with a placeholder always first. With "JC/AUTOCH" set, every
   * loaded cost head follows. Otherwise a head is included only when a cost code exists for its
   * code with the selected WBS's section and activity; with no WBS, or an unknown one, only the
   * placeholder remains.
   */
  public final List<CostHead> buildCostHeadList() {
    List<CostHead> combinedCostHeads = new ArrayList<>();
    String costHeadsCapitalized = app.getCapitalizedString("cost head", R.string.cost_head);
    String placeholderName = getString(R.string.select_smth, costHeadsCapitalized);
    CostHead placeholderCostHead = new CostHead("", placeholderName);
    combinedCostHeads.add(placeholderCostHead);

    boolean isAutoCreateCostHeads = app.getConfigBoolean("JC/AUTOCH", null);
    if (isAutoCreateCostHeads) {
      combinedCostHeads.addAll(costHeads.values());
    } else {
      // Only cost heads that have a cost code for the selected WBS
      List<CostHead> wbsCostHeads = new ArrayList<>();
      if (requisitionLine.hasWbsCode()) {
        Wbs selectedWbs = wbsMap.get(requisitionLine.wbsCode);
        if (selectedWbs != null) {
          for (CostHead costHead : costHeads.values()) {
            CostCode.Key costKey = new CostCode.Key(costHead.code, selectedWbs.section, selectedWbs.activity);
            CostCode costCode = costCodes.get(costKey);
            if (costCode != null) {
              wbsCostHeads.add(costHead);
            }
          }
        }
      }
      combinedCostHeads.addAll(wbsCostHeads);
    }
    return combinedCostHeads;
  }

  // Clears focus from the text fields when a spinner is touched
  public View.OnTouchListener touchListener = new View.OnTouchListener() {
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
      if (descriptionEdit.hasFocus()) {
        descriptionEdit.clearFocus();
        return false;
      }
      if (quantityEdit.hasFocus()) {
        quantityEdit.clearFocus();
        return false;
      }
      if (allowanceEdit.hasFocus()) {
        allowanceEdit.clearFocus();
        return false;
      }
      if (dim1Edit.hasFocus()) {
        dim1Edit.clearFocus();
        return false;
      }
      if (dim2Edit.hasFocus()) {
        dim2Edit.clearFocus();
        return false;
      }
      return false;
    }
  };

  @Override
  public void onClick(View view) {
    // Only the code and date views register this listener, so other ids are ignored.
    switch (view.getId()) {
      case R.id.requisition_line_code: {
        // The 1 here matches the which == 1 branch in handleEvent, which reads CostDimension items
        // from the commodity list.
        showDialogInternal(this, DIALOG_COMMODITIES, 1,
            new CommodityCodesFactory(app.getSessionUser().kco),
            getString(R.string.select_comodity),
            getString(R.string.switch_to_material_resource));
        return;
      }
      case R.id.requisition_line_date_required: {
        // The current required date is formatted and passed to the date picker as its starting
        // value.
        String dateString = GrnReceiptActivity.formatDate(requisitionLine.dateRequired);
        showDialogInternal(this, DIALOG_DATE_PICKER, 1, dateString, 1);
        return;
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    // The menu supplies the save item handled in onOptionsItemSelected.
    inflater.inflate(R.menu.mcm_dialog, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Save runs every check and collects all failures into one ValidationResult, so the user sees
    // every problem at once rather than only the first.
    int itemId = item.getItemId();
    if (itemId == R.id.mcm_menu_dialog_save) {
      RequisitionLine line = requisitionLine;
      String wbsLabel = Wbs.getWbsLabel(this, this.contractType);

      ValidationResult validation = new ValidationResult();
      if (TextUtils.isEmpty(line.code)) {
        validation.addError(R.string.please_enter_code);
      }
      if (TextUtils.isEmpty(line.description)) {
        validation.addError(R.string.please_enter_description);
      }
      if (TextUtils.isEmpty(line.unit)) {
        validation.addError(R.string.please_enter_unit);
      }
      if (header.useWbs && TextUtils.isEmpty(line.wbsCode)) {
        validation.addErrorWithArgs(R.string.please_enter_wbs, wbsLabel);
      }
      if (!line.hasDateRequired()) {
        validation.addError(R.string.date_required_must_be_entered);
      }
      // Both sides are epoch days. If today is 19000, a required day of 18999 fails, while 19000
      // itself passes.
      long today = CommonUtils.getTodayEpochDay();
      if (line.hasDateRequired() && today > line.dateRequired) {
        validation.addError(R.string.date_required_must_be_future);
      }
      if (line.quantity == 0.0) {
        validation.addError(R.string.zero_quantity);
      }
      // Cost head and category are required only when allowChangeOver shows their spinners.
      if (!line.hasCostHead() && config.allowChangeOver) {
        validation.addErrorWithArgs(R.string.please_enter_cost_head, costHeadLabel);
      }
      if (!line.hasCategory() && config.allowChangeOver) {
        validation.addError(R.string.please_enter_category);
      }

      if (!validation.hasErrors()) {
        // The item is disabled before finishing so a second tap cannot post another save event.
        item.setEnabled(false);
        postEvent(new SaveLineAction(line, app.getSessionUser().kco));
        finish();
      } else {
        // The failures are joined into one message, each prefixed with a bullet.
        showDialogInternal(this, DIALOG_EDIT_QUIT, -1,
            ValidationResult.joinMessages(this, Collections.unmodifiableList(validation.entries), "• "),
            Boolean.TRUE);
      }
      return true;
    } else {
      return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void onBackPressed() {
    // Uses RequisitionLine.equals. An unchanged line closes at once; otherwise a confirmation
    // dialog opens, and its which == 2 result is handled under DIALOG_EDIT_QUIT.
    if (originalLine.equals(this.requisitionLine)) {
      finish();
    } else {
      showDialogInternal(this, DIALOG_EDIT_QUIT, 2,
          getString(R.string.cancel_confirmation_message),
          Boolean.FALSE, Boolean.TRUE);
    }
  }

  @Override
  public boolean shouldTrackActivity() {
    // Opts this screen out of activity tracking.
    return false;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Only the edited line is saved; originalLine and config are read from the intent again on
    // recreation.
    outState.putParcelable("material_requisition_line", requisitionLine);
  }

  /**
   * Handles the results of the dialogs shown by this activity.
   *
   * @return true when the dialog result was handled
   */
  @Override
  public boolean handleEvent(int dialogId, int which, Object data) {
    switch (dialogId) {
      case DIALOG_COMMODITIES: {
        if (which == 1) {
          ListWithSearchDialog.DialogResult result = (ListWithSearchDialog.DialogResult) data;
          // A cleared result swaps to the material resource list, whose which == 2 result is
          // handled below.
          if (result.cleared) {
            showDialogInternal(this, DIALOG_COMMODITIES, 2,
                new MaterialResourcesFactory(),
                getString(R.string.select_material_resource),
                getString(R.string.switch_to_commodities));
          } else {
            CostDimension dimension = (CostDimension) result.value;
            // Copies the chosen commodity into the line, then refreshes every view that shows the
            // copied values.
            requisitionLine.populateFrom(dimension, costHeadSeries);

            // The cost head and category selections are re-synced to the values the line now
            // holds.
            if (config.allowChangeOver) {
              selectCostHead();
              refreshCostCategories();
            }

            updateDimensionVisibility(dimension);
            // For a feet commodity, only the displayed texts are reset to 0; the line's own
            // dimension fields are not changed here.
            if (dimension.inFeet) {
              dim1ValueView.setText(getString(R.string.requisition_dim_value, String.valueOf(0), String.valueOf(0)));
              dim2ValueView.setText(getString(R.string.requisition_dim_value, String.valueOf(0), String.valueOf(0)));
            }
            codeView.setText(requisitionLine.code);
            descriptionEdit.setText(requisitionLine.description);
            // Rebuilds the unit list from the line as now populated.
            refreshUnits();
          }
          return true;
        }
        if (which == 2) {
          ListWithSearchDialog.DialogResult result = (ListWithSearchDialog.DialogResult) data;
          // A cleared result swaps back to the commodity list.
          if (result.cleared) {
            showDialogInternal(this, DIALOG_COMMODITIES, 1,
                new CommodityCodesFactory(app.getSessionUser().kco),
                getString(R.string.select_comodity),
                getString(R.string.switch_to_material_resource));
          } else {
            JobLine jobLine = (JobLine) result.value;
            requisitionLine.populateFrom(jobLine, costHeadSeries);

            if (config.allowChangeOver) {
              selectCostHead();
              refreshCostCategories();
            }
            updateDimensionVisibility(jobLine);
            // Unlike the commodity path, this path also fills the dimension values from the chosen
            // resource.
            updateDimensionValues(jobLine);
            codeView.setText(requisitionLine.code);
            descriptionEdit.setText(requisitionLine.description);
            refreshUnits();
          }
          return true;
        }
        return false;
      }
      case DIALOG_DATE_PICKER: {
        String dateString = (String) data;
        // The pattern needs a literal "T00:00:00" time, and any other time text makes
        // LocalDate.parse throw. Parsing happens before the which check, so every result from this
        // dialog must carry such a string.
        String parseDateFormat = "yyyy-MM-dd'T'00:00:00";
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(parseDateFormat);
        LocalDate localDate = LocalDate.parse(dateString, formatter);
        // toEpochDay gives the same day count that the save check compares with getTodayEpochDay.
        long dateRequired = localDate.toEpochDay();
        if (which == 1) {
          requisitionLine.dateRequired = dateRequired;
          dateRequiredView.setText(requisitionLine.formatDateRequired());
          return true;
        }
        return false;
      }
      case DIALOG_EDIT_QUIT: {
        if (which == 2) {
          // The dialog closes on every which == 2 result, but the screen finishes only when the
          // data is "OK".
          if (data.equals("OK")) {
            finish();
          }
          return true;
        }
        return false;
      }
    }

    return false;
  }

  /**
   * Set visibility of dimension value rows to represent the given dimension info.
   */
  public final void updateDimensionVisibility(DimensionInfo info) {

    // Dimensions show when the item has dimension values, or when the loaded data allows
    // editing. With neither, both rows are hidden whatever the dimension count.
    boolean showDimensions =
        info.hasDimensionValues() || (!info.hasDimensionValues() && dimensionsEnabled);

    if (!showDimensions) {
      dim1Row.setVisibility(View.GONE);
      dim2Row.setVisibility(View.GONE);
      return;
    }

    // A count of 0 hides both rows, 1 shows only the first, and 2 shows both. Both labels are set
    // even when the second row is hidden.
    int dimensionCount = info.getDimensionCount();
    if (dimensionCount == 0) {
      dim1Row.setVisibility(View.GONE);
      dim2Row.setVisibility(View.GONE);
    } else {
      dim1Row.setVisibility(View.VISIBLE);

      if (dimensionCount == 2) {
        dim2Row.setVisibility(View.VISIBLE);
      } else {
        dim2Row.setVisibility(View.GONE);
      }
      dim1LabelView.setText(info.getDimensionLabel1());
      dim2LabelView.setText(info.getDimensionLabel2());
      // Feet items show the tappable value views that open SetFeetActivity; other items show the
      // metre views instead.
      if (info.isInFeet()) {
        dim1ValueView.setVisibility(View.VISIBLE);
        dim2ValueView.setVisibility(View.VISIBLE);
        dim1MeterView.setVisibility(View.GONE);
        dim2MeterView.setVisibility(View.GONE);
      } else {
        dim1ValueView.setVisibility(View.GONE);
        dim2ValueView.setVisibility(View.GONE);
        dim1MeterView.setVisibility(View.VISIBLE);
        dim2MeterView.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Feet texts are formatted from requisitionLine's own dimension values, not from info, at the
   * "PO/MDPREC" precision. Only the metre branch reads info's values.
   */
  public final void updateDimensionValues(DimensionInfo info) {
    if (info.isInFeet()) {
      int feetPrecision = app.getConfigInt("PO/MDPREC", null, 0);
      dim1ValueView.setText(
          getString(R.string.requisition_dim_value,
              requisitionLine.dimension1Text(),
              requisitionLine.formatDimension1Feet(
                  feetPrecision, getString(R.string.no_fraction))));
      dim2ValueView.setText(
          getString(R.string.requisition_dim_value,
              requisitionLine.dimension2Text(),
              requisitionLine.formatDimension2Feet(
                  feetPrecision, getString(R.string.no_fraction))));
    } else {
      // In metres the fields take the item's two dimension values. When canUpdateLines is set, the
      // dimension watchers copy these into requisitionLine.dimension1 and dimension2.
      dim1Edit.setText(String.valueOf(info.getDimension1()));
      dim2Edit.setText(String.valueOf(info.getDimension2()));
    }
  }

  public final void refreshUnits() {
    Map<String, UnitOfMeasure> validUnits;
    // With unitWarningIsError, units are limited to the line's comma-separated validUnits. Codes missing
    // from the loaded units are dropped, and an empty list leaves only the placeholder.
    if (config.unitWarningIsError) {
      // Restrict to the units listed on the line
      RequisitionLine line = this.requisitionLine;
      Map<String, UnitOfMeasure> allUnits = this.units;
      // An ArrayMap keeps the filtered units keyed by code, so the later lookup of the line's unit
      // uses the same filter.
      ArrayMap<String, UnitOfMeasure> filteredUnits = new ArrayMap<>();
      validUnits = filteredUnits;
      String[] unitCodes = new String[0];
      if (!TextUtils.isEmpty(line.validUnits)) {
        unitCodes = line.validUnits.split(",");
      }
      for (String unitCode : unitCodes) {
        UnitOfMeasure unit = allUnits.get(unitCode);
        if (unit != null) {
          filteredUnits.put(unitCode, unit);
        }
      }
    } else {
      validUnits = units;
    }
    // The placeholder carries the unit code "", so choosing it clears the line's unit, and save
    // then reports a missing unit.
    List<UnitOfMeasure> units = new ArrayList<>();
    UnitOfMeasure noUnit = new UnitOfMeasure("", getString(R.string.select_unit));
    units.add(noUnit);
    units.addAll(validUnits.values());

    ArrayAdapter<UnitOfMeasure> adapter =
        new ArrayAdapter<>(this, R.layout.mcm_simple_spinner_item, units);
    unitSpinner.setAdapter(adapter);

    // The current unit is reselected only if it survives the filter; otherwise the spinner stays
    // on the placeholder.
    if (!TextUtils.isEmpty(requisitionLine.unit)) {
      UnitOfMeasure unit = validUnits.get(requisitionLine.unit);
      if (unit != null) {
        int unitIndex = units.indexOf(unit);
        unitSpinner.setSelection(unitIndex);
      }
    }
  }

  @Override
  public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
    // Each spinner writes the code of its chosen item into the line. The unit, cost head and
    // category placeholders carry the code "", so choosing one of them clears that field.
    switch (adapterView.getId()) {
      case R.id.requisition_line_unit: {
        UnitOfMeasure uom = (UnitOfMeasure) adapterView.getAdapter().getItem(position);
        requisitionLine.unit = uom.unit;
        break;
      }
      case R.id.requisition_line_wbs_code: {
        Wbs wbs = (Wbs) adapterView.getAdapter().getItem(position);
        requisitionLine.wbsCode = wbs.code;
        // A WBS change rebuilds the cost heads, because their filter depends on the WBS. It then
        // refreshes the categories, because the cost code key also includes the WBS section and
        // activity.
        if (config.allowChangeOver) {
          final List<CostHead> costHeads = buildCostHeadList();

          ArrayAdapter<CostHead> adapter = new ArrayAdapter<>(this, R.layout.mcm_simple_spinner_item, costHeads);
          costHeadSpinner.setAdapter(adapter);
          selectCostHead();
          refreshCostCategories();
        }
        break;
      }
      case R.id.requisition_line_cost_head: {
        CostHead costHead = (CostHead) adapterView.getAdapter().getItem(position);
        requisitionLine.costHead = costHead.code;
        // A cost head change refreshes only the categories, since the WBS is unchanged.
        refreshCostCategories();
        break;
      }
      case R.id.requisition_line_cost_category: {
        CostCategory category = (CostCategory) adapterView.getAdapter().getItem(position);
        requisitionLine.category = category.code;
        break;
      }
    }
  }

  @Override
  public void onNothingSelected(AdapterView<?> adapterView) {
  }

  // Commodities

  public static class CommodityCodesFactory extends ListWithSearchDialog.Factory {

    public final int kco;

    public CommodityCodesFactory(int kco) {
      super(CostDimension.class);
      this.kco = kco;
    }

    @Override
    public BaseCodeAdapter<BaseCodeAdapter.CursorViewHolder> createAdapter(Context context) {
      return new CommodityCodeAdapter(context);
    }

    @Override
    public Loader<Cursor> createLoader(Context context, String searchTerm) {
      return new CommodityCodesLoader(context, searchTerm, kco);
    }

    @Override
    public Object createItem(Cursor cursor) {
      return new CostDimension(cursor);
    }

  }

  public static class CommodityCodesLoader extends BaseCursorLoader {

    public String searchText;

    public int companyCode;

    public PurchaseOrderSync dataSource;

    public CommodityCodesLoader(Context context, String searchText, int companyCode) {
      super(context);
      this.searchText = searchText;
      this.companyCode = companyCode;
      // The data source is taken from the application object, so the context must belong to an
      // MgrnApplication.
      dataSource = (PurchaseOrderSync) ((MgrnApplication) context.getApplicationContext()).communicationHelper;
    }

    @Override
    public Cursor loadInBackground() {
      CacheHelper cache = dataSource.cache;
      Cursor cursor;
      // An empty search lists every commodity code of the company, sorted by code.
      if (TextUtils.isEmpty(searchText)) {
        cursor = cache.db.query("CommodityCodes", CostCodeColumns.COLUMNS, "kco=? ",
            new String[] {String.valueOf(companyCode)}, null, null, "code");
      } else {
        // Escape LIKE wildcards in the search text
        String pattern = "%"
            + searchText.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")
            + "%";
        cursor = cache.db.query("CommodityCodes", CostCodeColumns.COLUMNS,
            "kco=?  AND (code LIKE ? ESCAPE ? OR description LIKE ? ESCAPE ?)",
            new String[] {String.valueOf(companyCode), pattern, "\\", pattern, "\\"}, null, null, "code");
      }
      return cursor;
    }

  }

  /** Material resources */

  public static class MaterialResourcesFactory extends ListWithSearchDialog.Factory {

    public MaterialResourcesFactory() {
      super(JobLine.class);
    }

    @Override
    public BaseCodeAdapter<MaterialResourceAdapter.MaterialResourceViewHolder> createAdapter(Context context) {
      return new MaterialResourceAdapter(context);
    }

    @Override
    public Loader<Cursor> createLoader(Context context, String searchTerm) {
      return new MaterialResourcesLoader(context, searchTerm);
    }

    @Override
    public Object createItem(Cursor cursor) {
      return new JobLine(cursor);
    }
  }

  /**
   * Saves the edited line and, when the line has dimensions, allows multiple dimensions on its
   * requisition.
   */
  public static class SaveLineAction extends Event {

    public final RequisitionLine requisitionLine;
    public final int kcoId;

    public SaveLineAction(RequisitionLine requisitionLine, int kcoId) {
      this.requisitionLine = requisitionLine;
      this.kcoId = kcoId;
    }

    @Override
    public void execute(Context context) {
      // The context must be the application itself, since it is cast to both BaseApplication and
      // MgrnApplication.
      BaseApplication application = (BaseApplication) context;
      PurchaseOrderSync dataSource = ((PurchaseOrderSync) application.communicationHelper);
      // The line is saved and its requisition marked updated, then observers of both line and
      // requisition URIs are notified so lists reload.
      dataSource.cache.saveMaterialRequisitionLine(requisitionLine);
      dataSource.cache.markRequisitionUpdated(requisitionLine.requisitionId);
      AppHelpers.notifyDataChanged(dataSource.application, MaterialRequisitionLineColumns.CONTENT_URI);
      AppHelpers.notifyDataChanged(dataSource.application, MaterialRequisitionColumns.CONTENT_URI);

      CacheHelper cache = dataSource.cache;
      MgrnApplication mgrnApplication = (MgrnApplication) context;
      // Multiple dimensions count as allowed when the requisition already allows them, or when
      // type "N" allows them and the "PO/MDIM" config flag is set.
      boolean allowMDim =
          cache.isAllowMDim(this.requisitionLine.requisitionId)
              || (cache.isRequisitionTypeAllowMDim(this.kcoId, "N")
                  && mgrnApplication.getConfigBoolean("PO/MDIM", null));
      // Only when they are not allowed and the line has dimensions is the requisition row updated,
      // with the "PO/MDDFRTYP" type and allowMDim set.
      if (!allowMDim) {
        if (this.requisitionLine.numberOfDimensions > 0) {
          long requisitionRowId = this.requisitionLine.requisitionId;
          String requisitionType =
              mgrnApplication.getConfigString("PO/MDDFRTYP", null);
          ContentValues allowValues = new ContentValues();
          allowValues.put("requsitionType", requisitionType);
          allowValues.put("allowMDim", Boolean.TRUE);
          cache.db.update(
              "MaterialRequisitions",
              allowValues,
              "MaterialRequisitions._id=?",
              new String[] {String.valueOf(requisitionRowId)});
        }
      }
    }
  }

  /**
   * Loads material resources for the session user's company code, not one passed in by the caller.
   */
  public static class MaterialResourcesLoader extends BaseCursorLoader {

    public String searchText;

    public PurchaseOrderSync dataSource;

    public int companyCode;

    public MaterialResourcesLoader(Context context, String searchText) {
      super(context);
      this.searchText = searchText;
      MgrnApplication application = (MgrnApplication) context.getApplicationContext();
      dataSource = (PurchaseOrderSync) application.communicationHelper;
      companyCode = dataSource.user.kco;
    }

    @Override
    public Cursor loadInBackground() {
      // queryMaterialResources returns a wrapper whose data field is cast to the Cursor handed
      // back to the dialog.
      return (Cursor) dataSource.queryMaterialResources(companyCode, searchText).data;
    }

  }
}
