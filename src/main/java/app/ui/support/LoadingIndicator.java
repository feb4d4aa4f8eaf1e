/*
 * Wraps a content view so it can show a loading state and an empty-list message, using either
 * pull-to-refresh or a spinner centred at the top. wrap builds the extra views and inserts them
 * into the layout. showLoading, setEmpty and onRefresh then change the loading and empty flags,
 * and the update methods map those flags onto the visibility of the content, the spinner and the
 * empty text. restoreState only sets the flags, so it belongs before wrap; the callback must also
 * be set before wrap for the swipe gesture to be enabled.
 */
package app.ui.support;

import android.animation.LayoutTransition;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import android.support.v4.widget.SwipeRefreshLayout;

import com.coinsglobal.poreceipts.R;

import app.blanket.orders.PurchaseOrderListFragment;

public final class LoadingIndicator implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Has no methods. onRefresh casts the callback to PurchaseOrderListFragment, so any other
     * implementer fails with ClassCastException on a pull to refresh.
     */
    public interface Callback {
    }

    /**
     * These views are made by wrap and stay null until then, and each update method skips the null
     * ones. Only one of swipeRefresh and progressBar is made, depending on useSwipeRefresh.
     */
    public SwipeRefreshLayout swipeRefresh;
    public View contentView;
    public ProgressBar progressBar;
    public TextView emptyText;

    public boolean loading;
    public boolean empty;

    public boolean showEmptyText;
    public boolean useSwipeRefresh;

    public Callback callback;

    public LoadingIndicator(boolean showEmptyText, boolean useSwipeRefresh) {
        this.showEmptyText = showEmptyText;
        this.useSwipeRefresh = useSwipeRefresh;
    }

    public static LoadingIndicator create(boolean showEmptyText) {
        return new LoadingIndicator(showEmptyText, false);
    }

    @Override
    public void onRefresh() {
        // With a callback, the gesture marks the state as loading and asks the fragment for data,
        // while the gesture itself already shows the spinner. Without one, the spinner is stopped
        // at once.
        if (callback != null) {
            loading = true;

            PurchaseOrderListFragment fragment = (PurchaseOrderListFragment) callback;
            fragment.fetchData(false);
        } else if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Ends a load. The spinner is hidden only if loading was set, and then the empty text and the
     * content follow the new value.
     */
    public void setEmpty(boolean empty) {
        if (loading) {
            loading = false;
            updateProgress();
        }

        this.empty = empty;
        updateEmptyView();
        updateContentVisibility();
    }

    public void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState == null) return;

        // Missing keys read as false. Views are not touched here; wrap or a later update applies
        // the flags.
        loading = savedInstanceState.getBoolean("loading");
        empty = savedInstanceState.getBoolean("empty");
    }

    public void showLoading() {
        // Repeated calls while loading do nothing.
        if (loading) return;

        loading = true;
        empty = false;

        updateProgress();
        updateEmptyView();
        updateContentVisibility();
    }

    public final void updateContentVisibility() {
        if (contentView == null) return;

        // INVISIBLE rather than GONE, so the content keeps its space in the layout while hidden.
        contentView.setVisibility(empty || loading ? View.INVISIBLE : View.VISIBLE);
    }

    public final void updateEmptyView() {
        if (emptyText == null) return;

        emptyText.setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    public final void updateProgress() {
        if (progressBar != null)
            progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);

        if (swipeRefresh != null) {
            // setRefreshing is posted to the view's queue, and loading is read when the Runnable
            // runs, not when it is posted.
            swipeRefresh.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefresh.setRefreshing(loading);
                }
            });
        }
    }

    /**
     * If parent differs from contentView, contentView is swapped out of its own parent, at the
     * same index, for a new FrameLayout that holds it with the spinner or swipe layout, and the
     * returned wrapper holds parent. If they are the same view, the wrapper holds it, and in swipe
     * mode the swipe layout holding the wrapper is returned.
     */
    public View wrap(View parent, View contentView) {
        Context context = parent.getContext();
        this.contentView = contentView;

        boolean createdNewContentView = parent != contentView;

        if (useSwipeRefresh) {
            swipeRefresh = new SwipeRefreshLayout(context);
            swipeRefresh.setOnRefreshListener(this);
            swipeRefresh.setColorSchemeResources(R.color.coins_flat_blue, R.color.coins_flat_orange, R.color.coins_flat_purple, R.color.coins_flat_light_blue);
        } else {
            int padding = contentView.getResources().getDimensionPixelSize(R.dimen.mcm_activity_vertical_margin) * 2;
            progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyle);
            progressBar.setPadding(padding, padding, padding, padding);
            progressBar.setIndeterminate(true);
        }

        FrameLayout wrapper = new FrameLayout(context);
        // The wrapper takes parent's layout params, or match-parent on both sides when parent has
        // none.
        ViewGroup.LayoutParams parentLayoutParams = parent.getLayoutParams();
        if (parentLayoutParams == null)
            wrapper.setLayoutParams(
                    new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
                    )
            );
        else
            wrapper.setLayoutParams(parentLayoutParams);

        wrapper.addView(parent, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
        ));

        // When parent differs from contentView, contentView must already sit in a ViewGroup,
        // because its index there is used.
        ViewGroup parentOfContent = (ViewGroup) contentView.getParent();

        // The view that receives the progress bar and the empty text
        ViewGroup container;
        if (createdNewContentView) {
            ViewGroup.LayoutParams oldLayout = contentView.getLayoutParams();
            int indexOfContentView = parentOfContent.indexOfChild(contentView);

            // Any layout transition is paused so that the remove and re-add are not animated, and
            // it is put back afterwards.
            LayoutTransition prevLayoutTransition = parentOfContent.getLayoutTransition();
            if (prevLayoutTransition != null) {
                parentOfContent.setLayoutTransition(null);
            }
            parentOfContent.removeViewAt(indexOfContentView);

            container = new FrameLayout(context);
            // The container takes over contentView's old layout params, so it fills the slot the
            // content had.
            container.setLayoutParams(oldLayout);

            if (useSwipeRefresh) {
                swipeRefresh.addView(contentView, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
                ));
                container.addView(swipeRefresh, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
                ));
            } else {
                container.addView(contentView, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
                ));
                container.addView(progressBar, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        Gravity.TOP | Gravity.CENTER_HORIZONTAL));
            }

            parentOfContent.addView(container, indexOfContentView);
            if (prevLayoutTransition != null)
                parentOfContent.setLayoutTransition(prevLayoutTransition);
        } else {
            if (useSwipeRefresh) {
                swipeRefresh.addView(wrapper, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
                ));
                container = swipeRefresh;
            } else {
                wrapper.addView(progressBar, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        Gravity.TOP | Gravity.CENTER_HORIZONTAL));
                container = wrapper;
            }
        }

        if (showEmptyText) {
            // Pushes the empty text down by twice the vertical margin and centres it at the top.
            int padding = contentView.getResources().getDimensionPixelSize(R.dimen.mcm_activity_vertical_margin) * 2;
            TextView emptyText = new TextView(context);
            emptyText.setText(R.string.no_items_to_display);
            emptyText.setPadding(0, padding, 0, 0);
            container.addView(emptyText, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.TOP | Gravity.CENTER_HORIZONTAL));
            this.emptyText = emptyText;

            updateEmptyView();
        }

        updateProgress();
        updateContentVisibility();

        // The swipe gesture is enabled only if a callback is set at this point; setting one later
        // leaves it disabled.
        if (swipeRefresh != null) {
            if (callback == null) {
                swipeRefresh.setEnabled(false);
            } else {
                swipeRefresh.setEnabled(true);
            }
        }


        // When parent is the content, the swipe layout holds the wrapper and stands in its place.
        return createdNewContentView ? wrapper : container;
    }
}
