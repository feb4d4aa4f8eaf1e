/*
 * Builds a form of spinners, a toggle and a checkbox from a SearchConfig and keeps it in step with
 * a SearchCriteria both ways. showCriteria writes the criteria into the controls with the
 * listeners detached, and any control change rebuilds the whole criteria from all controls in
 * readChoices. Position 0 of the group and filter spinners stands for no choice, so their
 * positions are the config's indexes plus one. The fragment arguments are rewritten with every new
 * config or criteria, so a panel recreated by the framework shows the latest ones. filterSpinners
 * holds one spinner per config filter, in the same order, for the life of the view.
 */
package app.search;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.belroren.mcommons.model.SearchConditionEntry;
import com.coinsglobal.poreceipts.R;

import java.util.ArrayList;
import java.util.List;

import app.model.SearchConfig;
import app.model.SearchFilter;
import app.model.SearchCriteria;

/**
 * The choices of an open search, shown under the action bar by a SearchFragmentHolder: sort column
 * and direction, group column, one choice per preset filter and the "available only" option. A
 * change is built on the criteria the panel was given and goes to the host (the parent fragment,
 * else the activity) as {@link SearchHost#onFilterChanged}.
 */
public class SearchPanel extends Fragment implements AdapterView.OnItemSelectedListener,
        CompoundButton.OnCheckedChangeListener {

    public static final String TAG = "mcm:search_panel";
    public static final String ARG_CONFIG = "config";
    public static final String ARG_CRITERIA = "criteria";

    public SearchConfig config;
    public SearchCriteria criteria;

    public View sortRow;
    public Spinner sortSpinner;
    public ToggleButton ascendingToggle;
    public View groupRow;
    public TextView groupLabel;
    public Spinner groupSpinner;
    public ViewGroup filtersContainer;
    public final List<Spinner> filterSpinners = new ArrayList<>();
    public CheckBox availableOnlyBox;

    /**
     * Both values go into the arguments, which onCreate reads back, also after the panel is
     * recreated.
     */
    public static SearchPanel newInstance(SearchConfig config, SearchCriteria criteria) {
        SearchPanel panel = new SearchPanel();
        Bundle args = new Bundle();
        args.putParcelable(ARG_CONFIG, config);
        args.putParcelable(ARG_CRITERIA, criteria);
        panel.setArguments(args);
        return panel;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        config = args.getParcelable(ARG_CONFIG);
        criteria = args.getParcelable(ARG_CRITERIA);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mcm_search_panel, container, false);
        sortRow = view.findViewById(R.id.mcm_search_sort_row);
        sortSpinner = view.findViewById(R.id.mcm_search_sort);
        ascendingToggle = view.findViewById(R.id.mcm_search_ascending);
        groupRow = view.findViewById(R.id.mcm_search_group_row);
        groupLabel = view.findViewById(R.id.mcm_search_group_label);
        groupSpinner = view.findViewById(R.id.mcm_search_group);
        filtersContainer = view.findViewById(R.id.mcm_search_filters);
        availableOnlyBox = view.findViewById(R.id.mcm_search_available_only);
        buildChoices();
        return view;
    }

    @Override
    public void onDestroyView() {
        // The spinners belonged to the destroyed view; a new view builds fresh ones in
        // buildChoices.
        super.onDestroyView();
        filterSpinners.clear();
    }

    /** Shows other choices or criteria (the search text changed, or another screen's search opened). */
    public void setSearchFilter(SearchConfig config, SearchCriteria criteria) {
        // Identity, not equality: an equal but different config object still rebuilds every row.
        boolean sameChoices = config == this.config;
        this.config = config;
        this.criteria = criteria;
        // The arguments recreate the panel with what it shows now.
        getArguments().putParcelable(ARG_CONFIG, config);
        getArguments().putParcelable(ARG_CRITERIA, criteria);
        // Without a view only the fields and arguments change; onCreateView builds from them
        // later.
        if (getView() != null) {
            if (sameChoices) {
                showCriteria();
            } else {
                buildChoices();
            }
        }
    }

    /** Fills the rows from the config and selects what the criteria chose. */
    public void buildChoices() {
        Context context = getContext();
        List<CharSequence> sortLabels = new ArrayList<>();
        for (String key : config.sortKeys) {
            sortLabels.add(config.getLabel(context, key));
        }
        sortSpinner.setAdapter(createAdapter(context, sortLabels));
        sortRow.setVisibility(config.sortKeys.length > 0 ? View.VISIBLE : View.GONE);

        List<CharSequence> groupLabels = new ArrayList<>();
        // The first label means no grouping, so a group key's position is its index plus one.
        groupLabels.add(getString(R.string.mcm_search_group_none));
        for (String key : config.groupKeys) {
            groupLabels.add(config.getLabel(context, key));
        }
        groupSpinner.setAdapter(createAdapter(context, groupLabels));
        // A zero groupTitle falls back to the generic label.
        groupLabel.setText(config.groupTitle != 0 ? config.groupTitle : R.string.mcm_search_group_by);
        groupRow.setVisibility(config.groupKeys.length > 0 ? View.VISIBLE : View.GONE);

        // Both cleared before rebuilding, so index i of filterSpinners stays config.filters[i].
        filtersContainer.removeAllViews();
        filterSpinners.clear();
        for (SearchFilter filter : config.filters) {
            List<CharSequence> conditionLabels = new ArrayList<>();
            // Position 0 means no condition; condition j sits at position j + 1.
            conditionLabels.add(getString(R.string.mcm_search_filter_all));
            for (SearchConditionEntry condition : filter.conditions) {
                conditionLabels.add(condition.value);
            }
            Spinner spinner = new Spinner(context);
            spinner.setAdapter(createAdapter(context, conditionLabels));
            filtersContainer.addView(spinner, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            filterSpinners.add(spinner);
        }

        // A zero optionLabel hides the box, and readChoices then reports availableOnly as false.
        if (config.optionLabel != 0) {
            availableOnlyBox.setText(config.optionLabel);
            availableOnlyBox.setVisibility(View.VISIBLE);
        } else {
            availableOnlyBox.setVisibility(View.GONE);
        }
        showCriteria();
    }

    /** Selects the criteria's choices; the listeners are off meanwhile, so nothing is reported. */
    public void showCriteria() {
        // Detached so that setting the controls here is not reported back as a user change.
        setListeners(false);
        SearchCriteria.SortKey sort = criteria.getActiveSortKeys().isEmpty()
                ? null : criteria.getActiveSortKeys().get(0);
        // Only the first active sort key is shown; a column the config lacks gives -1 and leaves
        // the spinner where it was.
        int sortIndex = sort == null ? -1 : indexOf(config.sortKeys, sort.column);
        if (sortIndex >= 0) {
            sortSpinner.setSelection(sortIndex, false);
        }
        // With no sort key the toggle shows ascending.
        ascendingToggle.setChecked(sort == null || sort.ascending);
        // A group column that is not in the config gives -1 + 1 = 0, the no-grouping entry.
        groupSpinner.setSelection(indexOf(config.groupKeys, criteria.groupKey.column) + 1, false);
        for (int i = 0; i < filterSpinners.size(); i++) {
            SearchFilter filter = config.filters[i];
            String chosen = criteria.getFilterValue(filter.key);
            int position = 0;
            // There is no break: if two conditions share the key, the last one is selected; a null
            // or unknown chosen value leaves position 0, "all".
            for (int j = 0; j < filter.conditions.size(); j++) {
                if (filter.conditions.get(j).key.equals(chosen)) {
                    position = j + 1;
                }
            }
            filterSpinners.get(i).setSelection(position, false);
        }
        availableOnlyBox.setChecked(criteria.availableOnly);
        setListeners(true);
    }

    public void setListeners(boolean on) {
        sortSpinner.setOnItemSelectedListener(on ? this : null);
        groupSpinner.setOnItemSelectedListener(on ? this : null);
        for (Spinner spinner : filterSpinners) {
            spinner.setOnItemSelectedListener(on ? this : null);
        }
        ascendingToggle.setOnCheckedChangeListener(on ? this : null);
        availableOnlyBox.setOnCheckedChangeListener(on ? this : null);
    }

    /** The criteria with the panel's current choices; the text and extras are kept. */
    public SearchCriteria readChoices() {
        SearchCriteria chosen = new SearchCriteria(criteria);
        // Cleared first, so the result holds at most one sort key, the spinner's; any further sort
        // keys of the given criteria are dropped.
        chosen.sortKeys.clear();
        int sortIndex = sortSpinner.getSelectedItemPosition();
        // A spinner with no selection gives -1 and therefore no sort key.
        if (sortIndex >= 0 && sortIndex < config.sortKeys.length) {
            chosen.sortKeys.add(new SearchCriteria.SortKey(config.sortKeys[sortIndex], ascendingToggle.isChecked()));
        }
        int groupIndex = groupSpinner.getSelectedItemPosition();
        // Example: with group keys {a, b}, position 2 gives b, ascending; position 0 gives
        // SortKey.EMPTY.
        chosen.groupKey = groupIndex > 0 && groupIndex <= config.groupKeys.length
                ? new SearchCriteria.SortKey(config.groupKeys[groupIndex - 1], true) : SearchCriteria.SortKey.EMPTY;
        for (int i = 0; i < filterSpinners.size(); i++) {
            SearchFilter filter = config.filters[i];
            int position = filterSpinners.get(i).getSelectedItemPosition();
            // Position 0 stores null for the filter's key; position p stores the key of condition
            // p - 1.
            chosen.setFilterValue(filter.key, position > 0 ? filter.conditions.get(position - 1).key : null);
        }
        // A hidden box counts as unchecked, whatever its state.
        chosen.availableOnly = availableOnlyBox.getVisibility() == View.VISIBLE && availableOnlyBox.isChecked();
        return chosen;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Every control goes through reportChoices, which reads all of them, so the selected
        // position is not needed here.
        reportChoices();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        reportChoices();
    }

    /** Sends the choices to the host when they changed the criteria. */
    public void reportChoices() {
        SearchCriteria chosen = readChoices();
        // Unchanged criteria are not sent, for example when a spinner reselects its current item.
        if (chosen.equals(criteria)) {
            return;
        }
        // Stored and written to the arguments before the host is called, so the next comparison
        // and a recreated panel use the new criteria.
        criteria = chosen;
        getArguments().putParcelable(ARG_CRITERIA, chosen);
        SearchHost host = findHost();
        // Without a host the change is kept only in the panel.
        if (host != null) {
            host.onFilterChanged(chosen);
        }
    }

    /** The parent fragment when it is a SearchHost, else the activity when it is one. */
    public SearchHost findHost() {
        // The parent fragment wins over the activity when both are hosts.
        Fragment parent = getParentFragment();
        if (parent instanceof SearchHost) {
            return (SearchHost) parent;
        }
        return getActivity() instanceof SearchHost ? (SearchHost) getActivity() : null;
    }

    public static ArrayAdapter<CharSequence> createAdapter(Context context, List<CharSequence> labels) {
        // Platform layouts are used for the closed spinner and for its drop-down rows.
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    public static int indexOf(String[] keys, String key) {
        for (int i = 0; i < keys.length; i++) {
            // Entries of keys must not be null; a null key finds no match and gives -1.
            if (keys[i].equals(key)) {
                return i;
            }
        }
        return -1;
    }
}
