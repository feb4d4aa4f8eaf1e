/*
 * Runs a queue of post-login load operations one at a time, showing each as a row with a spinner
 * or a done mark, plus an overall progress bar. The first phase, with loginStarted false, queues
 * user configuration and terminology loads. When that queue runs out, loginStarted is set and the
 * second phase appends data loads chosen from configuration flags and GRN permission. Once those
 * finish, the data-load-pending flag is cleared and MainActivity starts. Each finished operation
 * reports back through handleEvent, which records its id and starts the next one. The concrete
 * class must be both a LoginLoadingActivity and a LoginWaitActivity, because the code casts this
 * to each.
 */
package app.auth.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import android.support.v7.widget.RecyclerView;

import com.coinsglobal.poreceipts.R;
import com.belroren.mgrn.MgrnApplication;
import com.belroren.mgrn.activity.LoginWaitActivity;
import com.belroren.mgrn.activity.MainActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.util.ApplicationModel;
import app.util.CommonUtils;
import app.util.ConfigResult;

/**
 * <p>
 *     Load application data on post-login.
 * </p>
 */
public abstract class LoadingActivity<T extends ApplicationModel<?>, U extends BaseApplication<?>> extends BaseActivity<T, U> {
    public RecyclerView operationList;
    public ProgressBar progressBar;

    /**
     * Holds both phases in order; nextOperationIndex indexes into this list.
     */
    public ArrayList<PendingOperation> operations = new ArrayList<>();

    public OperationAdapter operationAdapter;
    /**
     * The adapter holds this same set, so recorded ids show once notifyDataSetChanged runs.
     */
    public HashSet<Integer> doneOperations = new HashSet<>();
    /**
     * The position of the next operation to start, which is also the number started so far.
     */
    public int nextOperationIndex = 0;

    @Override
    public boolean handleEvent(int op, int subOp, Object userData) {
        switch(op) {
            case -2:
                // Comparing sizes ignores a repeated completion for the same id, so the queue
                // advances once per id. Any new id advances it, including one not in operations.
                final int count = doneOperations.size();
                doneOperations.add(subOp);
                if (count != doneOperations.size()) {
                    updateProgress();
                    runNextOperation();
                }

                return true;
        }

        return false;
    }

    /**
     * Run the next operation, or move on to the next stage once all operations are done.
     */
    public final void runNextOperation() {
        // True once every queued operation has been started, and also at once when a phase queued
        // nothing. For example, with both first-phase flags off, this moves straight into the
        // second phase.
        if (nextOperationIndex == operations.size()) {
            final LoginLoadingActivity loadingActivity = (LoginLoadingActivity) this;
            if (loadingActivity.loginStarted) {
                final BaseActivity<?, ?> waitActivity = (LoginWaitActivity) loadingActivity;
                ((MgrnApplication) waitActivity.app).setDataLoadPending(false);
                waitActivity.startActivityOfClass(MainActivity.class, true);
            } else {
                // Set before loadOperations so that the second-phase list is built.
                loadingActivity.loginStarted = true;
                loadingActivity.loadOperations();
            }
        } else {
            final PendingOperation operation = operations.get(nextOperationIndex);
            // Starts the operation by its id; its completion reaches handleEvent as event -2 with
            // that id as subOp.
            showLoadingDialog(this, false, null, operation.operationId);
            // Advanced after starting, so the progress bar counts operations started, not
            // operations finished.
            nextOperationIndex++;
        }
    }

    /**
     * Load application data.
     */
    public void loadOperations() {
        final ArrayList<PendingOperation> operations = this.operations;
        final LoginLoadingActivity loadingActivity = (LoginLoadingActivity) this;
        final ArrayList<PendingOperation> list;
        if (loadingActivity.loginStarted) {
            final BaseActivity<?, ?> waitActivity = (LoginWaitActivity) loadingActivity;
            list = new ArrayList<>();
            // With receipts hidden, requisitions shown, GRN permission and the contracts flag set,
            // this queues ids 30 to 34, 37, 38 and 36, which is eight operations.
            if (!((MgrnApplication) waitActivity.app).getConfigBoolean(MgrnApplication.KEY_GRN_HIDE_RECEIPTS, null)) {
                list.add(new LoginLoadingActivity.LoadOperation(4, R.string.rejection_reasons));
            }
            if (!((MgrnApplication) waitActivity.app).getConfigBoolean(MgrnApplication.KEY_GRN_HIDE_REQUISITIONS, null)) {
                list.add(new LoginLoadingActivity.LoadOperation(30, R.string.requisition_priorities));
                list.add(new LoginLoadingActivity.LoadOperation(31, R.string.commodity_codes));
                list.add(new LoginLoadingActivity.LoadOperation(32, R.string.cost_heads));
                list.add(new LoginLoadingActivity.LoadOperation(33, R.string.units));
                list.add(new LoginLoadingActivity.LoadOperation(34, R.string.cost_categories));
                if (((MgrnApplication) waitActivity.app).hasGrnPermission()) {
                    list.add(new LoginLoadingActivity.LoadOperation(37, R.string.requisition_types));
                    list.add(new LoginLoadingActivity.LoadOperation(38, R.string.grn_headers));
                }
            }
            if (((MgrnApplication) waitActivity.app).hasGrnPermission()
                    && ((MgrnApplication) waitActivity.app).getConfigBoolean(MgrnApplication.KEY_GRN_FOR_CONTRACTS, null)) {
                list.add(new LoginLoadingActivity.LoadOperation(36, R.string.blanket_pos_label));
            }
        } else {
            // Sized for the at most two first-phase operations.
            list = new ArrayList<>(2);
            if (BaseApplication.userConfigEnabled) {
                list.add(new LoginLoadingActivity.LoadOperation(-2130706429, R.string.mcm_loading_user_config));
            }
            if (BaseApplication.terminologyEnabled) {
                list.add(new LoginLoadingActivity.LoadOperation(-2130706427, R.string.mcm_loading_terminology));
            }
        }
        // The new operations are appended, not swapped in, so first-phase rows stay listed and
        // nextOperationIndex continues after them.
        operations.addAll(list);
        updateProgress();
        runNextOperation();
    }

    @Override
    public void refresh() {}

    @Override
    public void submit(final Object... params) {}

    @Override
    public ConfigResult executeOperation(Object... params) {
        return null;
    }

    public final void updateProgress() {
        // The bar is indeterminate in the first phase. In the second it shows started operations
        // against the whole list. For example, with 2 first-phase and 8 second-phase operations,
        // starting the third second-phase operation gives 5 of 10.
        final boolean isIndeterminate = !((LoginLoadingActivity) this).loginStarted;
        progressBar.setIndeterminate(isIndeterminate);
        operationAdapter.notifyDataSetChanged();
        // Keeps the row of the next operation in view.
        operationList.scrollToPosition(nextOperationIndex);
        if (!isIndeterminate) {
            progressBar.setProgress(nextOperationIndex);
            progressBar.setMax(operations.size());
        }
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mcm_loading_progress);

        final android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
        }

        operationList = (RecyclerView) CommonUtils.requireActivityView(this, R.id.loading_progress_list);
        progressBar = (ProgressBar) CommonUtils.requireActivityView(this, R.id.loading_progress_bar);

        // Restores the queue, the done ids and the index, under the keys written in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            operations = savedInstanceState.getParcelableArrayList("operationsKey");
            doneOperations = (HashSet<Integer>) savedInstanceState.getSerializable("doneOperationsKey");
            nextOperationIndex = savedInstanceState.getInt("nextOperationIndex");
        }
        // The adapter shares the list and the set by reference.
        operationAdapter = new OperationAdapter(this, operations, doneOperations);
        operationList.setAdapter(operationAdapter);

        // A restored instance only redraws and starts no operation here; further progress comes
        // from handleEvent.
        if (savedInstanceState == null) {
            loadOperations();
        } else {
            updateProgress();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys must match the ones read in onCreate.
        outState.putParcelableArrayList("operationsKey", operations);
        outState.putSerializable("doneOperationsKey", doneOperations);
        outState.putInt("nextOperationIndex", nextOperationIndex);
    }

    /**
     * An individual operation to perform during loading.
     */
    public static class PendingOperation implements Parcelable {
        public final int operationId;
        /**
         * A string resource id, shown through setText(int).
         */
        public final int description;

        public PendingOperation(int operationId, int description) {
            this.operationId = operationId;
            this.description = description;
        }

        @Override
        public boolean equals(Object obj) {
            // Equality and hash depend only on operationId; the description is ignored.
            if (this == obj) {
                return true;
            } else if (!(obj instanceof PendingOperation)) {
                return false;
            } else {
                PendingOperation other = (PendingOperation) obj;
                return operationId == other.operationId;
            }
        }

        @Override
        public int hashCode() {
            return operationId;
        }

        public static final Creator<PendingOperation> CREATOR = new Creator<PendingOperation>() {
            @Override
            public PendingOperation createFromParcel(Parcel in) {
                // Fields are read in the same order writeToParcel writes them.
                final int operationId = in.readInt();
                final int description = in.readInt();
                return new PendingOperation(operationId, description);
            }

            @Override
            public PendingOperation[] newArray(int size) {
                return new PendingOperation[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(operationId);
            dest.writeInt(description);
        }
    }

    /**
     * Adapter for the RecyclerView that lists loading operations.
     */
    public static class OperationAdapter extends RecyclerView.Adapter {
        /**
         * The same list and set the activity mutates, so counts and done states track it after
         * each notify.
         */
        public List<PendingOperation> operationItems;
        public Context context;
        public Set<Integer> doneOperations;

        public OperationAdapter(Context context, List<PendingOperation> operationItems, Set<Integer> doneOperations) {
            this.operationItems = operationItems;
            this.context = context;
            this.doneOperations = doneOperations;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            final LayoutInflater inflater = LayoutInflater.from(context);
            final View child = inflater.inflate(R.layout.mcm_loading_item, viewGroup, false);
            return new OperationViewHolder(child);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            final OperationViewHolder holder = (OperationViewHolder) viewHolder;
            final PendingOperation operation = operationItems.get(position);
            final boolean done = doneOperations.contains(operation.operationId);
            // Finished rows show the status view, and the others show their spinner.
            holder.statusView.setVisibility(done ? View.VISIBLE : View.GONE);
            holder.progressView.setVisibility(done ? View.GONE : View.VISIBLE);
            holder.descView.setText(operation.description);
        }

        @Override
        public int getItemCount() {
            return operationItems.size();
        }

        /**
         * Holder for operation items.
         */
        public static class OperationViewHolder extends RecyclerView.ViewHolder {
            public final TextView descView;
            public final View statusView;
            public final View progressView;

            public OperationViewHolder(View itemView) {
                super(itemView);

                descView = (TextView) CommonUtils.requireChildView(itemView, R.id.loading_item_desc);
                statusView = CommonUtils.requireChildView(itemView, R.id.loading_item_status);
                progressView = CommonUtils.requireChildView(itemView, R.id.loading_item_progress_bar);
            }
        }
    }
}
