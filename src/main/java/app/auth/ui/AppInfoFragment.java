/*
 * Shows a read-only screen of installation and session details, followed by a list of
 * configuration values. onCreate captures the application and a loading indicator, and
 * onCreateView fills the fixed text fields once from the application and session user.
 * onViewCreated attaches a ConfigAdapter and starts loader 0. ConfigCursorLoader builds a
 * MatrixCursor of configuration rows off the main thread, and onLoadFinished passes it through
 * showCursor into the adapter. Debuggable builds add an options menu whose one handled item
 * empties the LogBuffer.
 */
package app.auth.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.belroren.mcommons.controller.datahandling.Session;
import com.belroren.mcommons.model.User;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.coinsglobal.poreceipts.R;

import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import app.mobile.commons.adapters.BaseCursorAdapter;
import app.ui.support.LoadingIndicator;
import app.util.AppUtils;
import app.util.ApplicationModel;
import app.util.BaseCursorLoader;
import app.util.CommonUtils;
import app.util.ConfigEntry;
import app.network.LogBuffer;

/**
 * Displays app information.
 */
@Deprecated
public class AppInfoFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Chooses between the application label and the generic title string in onCreateView.
     */
    public final boolean showAppName;

    /**
     * Constructor.
     */
    public AppInfoFragment() {
		super();
		// Set here because the framework re-creates fragments through this constructor, so a
		// recreated instance shows the application name.
		showAppName = true;
	}

    /**
     * A fragment rebuilt by the system goes through the no-argument constructor, so a false value
     * passed here does not survive recreation.
     */
    @SuppressLint("ValidFragment")
    public AppInfoFragment(boolean showAppName) {
        super();
        this.showAppName = showAppName;
    }

    /**
     * configList is bound in onCreateView, configAdapter in onViewCreated, and appContext and
     * loadingIndicator in onCreate.
     */
    public ConfigAdapter configAdapter;
	public RecyclerView configList;
	public BaseApplication appContext;
	public LoadingIndicator loadingIndicator;

	@Override
    public boolean handleEvent(int op, int subOp, Object eventData) {
		// Handles no events; returning false leaves them to other handlers.
		return false;
    }

	public void showCursor(final Cursor cursor) {
		configAdapter.changeCursor(cursor);
		// The indicator shows its empty state only when the new cursor yields no rows.
		loadingIndicator.setEmpty(configAdapter.getItemCount() == 0);
	}

	@Override
	public boolean restartLoader(final int event, final boolean force) {
		// Only this one event code re-runs the configuration query on loader 0; the force flag is
		// not consulted.
		if (event == -2147483645) {
			getLoaderManager().restartLoader(0, null, AppInfoFragment.this);
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be set here, because onCreateOptionsMenu and onCreateView both read appContext.
		appContext = (BaseApplication) host.getApplication();

		// Only debuggable builds request a menu, and onCreateOptionsMenu repeats the check before
		// inflating.
		if (appContext.isDebuggable()) {
			setHasOptionsMenu(true);
		}

		loadingIndicator = LoadingIndicator.create(true);
		// On first creation the bundle is null.
		loadingIndicator.restoreState(savedInstanceState);
	}

	@Override
	public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
		// Only loader id 0 is used, so id and args are ignored.
		return new ConfigCursorLoader(getContext());
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		if (appContext.isDebuggable()) {
			inflater.inflate(R.menu.mcm_info, menu);
		}
	}

	@SuppressLint("SetTextI18n")
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.mcm_info, container, false);

		final TextView appName = (TextView) view.findViewById(R.id.info_app_name);
		final TextView user = (TextView) view.findViewById(R.id.info_user);
		final TextView kco = (TextView) view.findViewById(R.id.info_kco);
		final TextView domain = (TextView) view.findViewById(R.id.info_domain);
		final TextView updateFrequencyLabel = (TextView) view.findViewById(R.id.info_update_frequency_label);
		final TextView updateFrequency = (TextView) view.findViewById(R.id.info_update_frequency);
		final TextView installationId = (TextView) view.findViewById(R.id.info_installation_id);
		final TextView version = (TextView) view.findViewById(R.id.info_version);
		final TextView session = (TextView) view.findViewById(R.id.info_session);
		final TextView pending = (TextView) view.findViewById(R.id.info_pending_submissions);
		configList = (RecyclerView) view.findViewById(R.id.info_configuration_recyclerview);

		// Fields are read with no null check, so a session user must already exist when the view
		// is built.
		final User sessionUser = appContext.getSessionUser();
		if (showAppName) {
			appName.setText(appContext.getAppLabel());
		} else {
			appName.setText(R.string.mcm_general);
		}
		user.setText(sessionUser.id);
		kco.setText(Integer.toString(sessionUser.kco));
		domain.setText(sessionUser.domain);
		if (BaseApplication.updatesEnabled) {
			updateFrequencyLabel.setVisibility(View.VISIBLE);
			updateFrequency.setVisibility(View.VISIBLE);
			final int timeElapsed = AppUtils.getUpdateInterval(appContext);
			final Context context = appContext;

			// Splits the interval, treated as minutes, into days, hours and minutes. For example,
			// 1530 gives 1 day (1440), leaving 90, which gives 1 hour and 30 minutes. Zero parts
			// become null, and joinNonEmpty drops them, so 60 shows only the hours text.
			int minutes = timeElapsed;
			int days = 0;
			if (minutes >= (24 * 60)) {
				days = minutes / (24 * 60);
				minutes -= days * (24 * 60);
			}

			int hours = 0;
			if (minutes >= 60) {
				hours = minutes / 60;
				minutes -= hours * 60;
			}

			final Resources resources = context.getResources();
			updateFrequency.setText(CommonUtils.joinNonEmpty(" ",
					days > 0 ? resources.getQuantityString(R.plurals.time_duration_days, days, days) : null,
					hours > 0 ? resources.getQuantityString(R.plurals.time_duration_hours, hours, hours) : null,
					minutes > 0 ? resources.getQuantityString(R.plurals.time_duration_minutes, minutes, minutes)
							: null));
		} else {
			updateFrequencyLabel.setVisibility(View.GONE);
			updateFrequency.setVisibility(View.GONE);
		}
		installationId.setText(appContext.getInstallationId());
		version.setText(appContext.getVersionName());

		final Session sessionObj = appContext.session;
		// Shows the session start time relative to now.
		session.setText(DateUtils.getRelativeTimeSpanString(new Date(sessionObj.startTime).getTime()));

		// The count is read once, when the view is built.
		pending.setText(Long.toString(LogBuffer.size()));

		return view;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == R.id.mcm_menu_clear_buffer) {
			LogBuffer.clear();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The adapter starts with no cursor, and the list stays in the loading state until the
		// loader delivers one.
		configAdapter = new AppInfoFragment.ConfigAdapter(getContext());
		final RecyclerView configList = this.configList;
		configList.setLayoutManager(new LinearLayoutManager(getContext()));
		configList.setHasFixedSize(true);
		// With nested scrolling off and auto-measure on, the list takes its full content height
		// and scrolls with its parent instead of by itself.
		configList.setNestedScrollingEnabled(false);
		configList.getLayoutManager().setAutoMeasureEnabled(true);
		configList.setAdapter(configAdapter);

		loadingIndicator.showLoading();

		// initLoader reuses an existing loader 0 across configuration changes and redelivers its
		// last cursor, instead of querying again.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	@Override
	public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
		showCursor(data);
	}

	public static class ConfigViewHolder extends RecyclerView.ViewHolder {
		public final TextView codeView;
		public final TextView companyView;
		public final TextView valueView;

		public ConfigViewHolder(View itemView) {
			super(itemView);

			codeView = (TextView) itemView.findViewById(R.id.info_configuration_code);
			companyView = (TextView) itemView.findViewById(R.id.info_configuration_company);
			valueView = (TextView) itemView.findViewById(R.id.info_configuration_value);
		}
	}

	public static class ConfigAdapter extends BaseCursorAdapter {
		/**
		 * Cached by refreshColumnIndices; they are -1 while there is no cursor.
		 */
		public int codeColumn, companyColumn, valueColumn;

		public ConfigAdapter(Context context) {
			super(context, null);
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
			final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			final View itemView = inflater.inflate(R.layout.mcm_info_config_item, parent, false);

			return new ConfigViewHolder(itemView);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int adapterPosition, Cursor cursor) {
			final ConfigViewHolder holder = (ConfigViewHolder) viewHolder;
			holder.codeView.setText(cursor.getString(codeColumn));
			holder.companyView.setText(cursor.getString(companyColumn));
			holder.valueView.setText(cursor.getString(valueColumn));
		}

		@Override
		public void refreshColumnIndices() {
			super.refreshColumnIndices();

			// The cursor field belongs to BaseCursorAdapter.
			if (cursor != null) {
				this.codeColumn = cursor.getColumnIndex("code");
				this.companyColumn = cursor.getColumnIndex("company");
				this.valueColumn = cursor.getColumnIndex("value");
			} else {
				this.codeColumn = this.companyColumn = this.valueColumn = -1;
			}
		}
	}

	public static class ConfigCursorLoader extends BaseCursorLoader {
		public ConfigCursorLoader(Context context) {
			super(context);
		}

		@Override
		public Cursor loadInBackground() {
			// Assumes the loader's context is the application object.
			final ApplicationModel<?> model = ((BaseApplication) getContext()).communicationHelper;
			final MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "code", "company", "value"});
			final Collection codes = model.application.getConfigKeys(false);
			final Map entries = Collections.unmodifiableMap(model.application.configMap);
			// The keys are copied and sorted so rows come out in code order; sorting requires
			// every key to be a String.
			final List<String> sortedCodes = new ArrayList<String>(codes);
			Collections.sort(sortedCodes);

			// One "*" row per code with its overall value, followed by one row per non-empty company value
			int rowId = 0;
			// Row ids keep counting across codes. For example, code A with company values X="1"
			// and Y="", followed by code B with no entry, gives rows (0,A,*,v), (1,A,X,1) and
			// (2,B,*,"").
			for (final String code : sortedCodes) {
				final ConfigEntry entry = (ConfigEntry) entries.get(code);
				// A code with no entry still gets a "*" row, with an empty value.
				final String value = entry == null ? "" : entry.getValue(null);
				int nextId = rowId + 1;
				cursor.addRow(new Object[]{rowId, code, "*", value});

				final Set<Map.Entry<String, String>> companyValues =
						entry == null ? null : entry.companyValues.entrySet();
				if (companyValues != null) {
					for (final Map.Entry<String, String> companyValue : companyValues) {
						final String company = companyValue.getKey();
						final String text = companyValue.getValue();
						// Blank or null company values are skipped and use no row id.
						if (text != null && !text.isEmpty()) {
							cursor.addRow(new Object[]{nextId, code, company, text});
							nextId++;
						}
					}
				}
				rowId = nextId;
			}
			return cursor;
		}
	}
}
