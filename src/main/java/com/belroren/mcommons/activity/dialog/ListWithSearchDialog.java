/*
 * Builds the dialog's view and feeds it through loader 0. The first load lists every row, and each
 * edit of the search box restarts the loader with the new text. Loaded cursors are kept in a
 * field, so a recreated view can show them at once. A tapped row is turned into its model by
 * reading that cursor at the row's position.
 */
package com.belroren.mcommons.activity.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.auth.ui.DialogFragmentManager;
import app.mobile.commons.list.BaseCodeAdapter;

import com.coinsglobal.poreceipts.R;

/**
 * Dialog -15: a searchable list whose rows come from a {@link Factory} (adapter, loader for the search
 * text, and the model of a row). Tapping a row answers a {@link DialogResult} with that model; the
 * optional third button ("Clear", "Switch to ...") answers one with {@code cleared} set.
 * The factory is not parcelable, so the dialog is retained across configuration changes; a dialog
 * restored without it (after the process was gone) closes itself.
 */
public class ListWithSearchDialog extends DialogFragmentManager.ManagedDialogFragment
    implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Supplies the dialog's rows.
     */
    public abstract static class Factory {
        /** The class of the models createItem makes. */
        public final Class<?> itemClass;

        public Factory(Class<?> itemClass) {
            this.itemClass = itemClass;
        }

        /** The row adapter; a BaseCodeAdapter, which gets the loaded cursor. */
        public abstract RecyclerView.Adapter createAdapter(Context context);

        /** A loader of the rows matching searchText ("" for all). */
        public abstract Loader<Cursor> createLoader(Context context, String searchText);

        /** The model of the row the cursor is on. */
        public abstract Object createItem(Cursor cursor);
    }

    /** The answer: the chosen model, or cleared when the third button was pressed. */
    public static class DialogResult {
        public final Object value;
        public final boolean cleared;

        public DialogResult(Object value, boolean cleared) {
            this.value = value;
            this.cleared = cleared;
        }
    }

    /**
     * The factory lives only in this field, since the arguments hold just the title and the button
     * label; it lasts only as long as the retained instance does.
     */
    public Factory factory;
    public RecyclerView.Adapter adapter;
    /**
     * The last cursor the loader delivered; onLoaderReset drops it so rows never read a cursor the
     * loader has let go.
     */
    public Cursor cursor;
    public RecyclerView listView;
    public TextView emptyView;

    /** args: Factory, title, third-button label (optional). */
    public static ListWithSearchDialog newInstance(int subType, Object... args) {
        // args must hold at least the factory and the title, in that order and of those types; a
        // third element, if present, becomes the neutral button's label.
        ListWithSearchDialog dialog = new ListWithSearchDialog();
        dialog.withType(-15, subType);
        dialog.factory = (Factory) args[0];
        dialog.getArguments().putCharSequence("title", (CharSequence) args[1]);
        if (args.length > 2) {
            dialog.getArguments().putCharSequence("button", (CharSequence) args[2]);
        }
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        if (factory == null) {
            // Turning off showsDialog keeps onCreateDialog from running, where a missing factory
            // would fail at createAdapter.
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = requireContext();
        // The view is inflated with no parent because the AlertDialog places it itself.
        View view = LayoutInflater.from(context).inflate(R.layout.mcm_dialog_list_with_search, null);
        EditText searchView = view.findViewById(R.id.mcm_dialog_search);
        listView = view.findViewById(R.id.mcm_dialog_list);
        emptyView = view.findViewById(R.id.mcm_dialog_empty);
        adapter = factory.createAdapter(context);
        listView.setLayoutManager(new LinearLayoutManager(context));
        listView.setAdapter(adapter);
        // After a configuration change, the retained cursor goes to the new adapter straight away,
        // before any loader callback arrives.
        if (cursor != null) {
            ((BaseCodeAdapter) adapter).swapCursor(cursor);
        }
        final View.OnClickListener rowClick = new View.OnClickListener() {
            @Override
            public void onClick(View row) {
                // The row's adapter position is used as its cursor position. NO_POSITION covers a
                // row that is being removed, and a tap with a null or too-short cursor is ignored.
                int position = listView.getChildAdapterPosition(row);
                if (position != RecyclerView.NO_POSITION && cursor != null && cursor.moveToPosition(position)) {
                    // The model is built while the cursor is on the tapped row, and the dialog
                    // closes only after answering.
                    answer(new DialogResult(factory.createItem(cursor), false));
                    dismiss();
                }
            }
        };
        // Click listeners are set on rows as they attach and cleared as they detach, so the
        // adapter needs no click handling of its own.
        listView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View row) {
                row.setOnClickListener(rowClick);
            }

            @Override
            public void onChildViewDetachedFromWindow(View row) {
                row.setOnClickListener(null);
            }
        });
        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit restarts loader 0 with the full text under "search", so the newest
                // text replaces the query that was running.
                Bundle args = new Bundle(1);
                args.putString("search", s.toString());
                getLoaderManager().restartLoader(0, args, ListWithSearchDialog.this);
            }
        });

        Bundle args = getArguments();
        // Cancel has no listener, so it closes the dialog without any answer. The neutral button
        // is added only when a label was given.
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
            .setTitle(args.getCharSequence("title"))
            .setView(view)
            .setNegativeButton(android.R.string.cancel, null);
        if (args.getCharSequence("button") != null) {
            builder.setNeutralButton(args.getCharSequence("button"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // This answer carries no value; the AlertDialog closes itself after the button
                    // is pressed.
                    answer(new DialogResult(null, true));
                }
            });
        }
        return builder.create();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (factory != null) {
            // After a configuration change, initLoader reuses the existing loader, so the last
            // search stays in effect.
            getLoaderManager().initLoader(0, null, this);
        }
    }

    @Override
    public void onDestroyView() {
        // A retained dialog would otherwise be dismissed with its old view.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Null args come only from the first load through initLoader, and they turn into "" so
        // every row is listed.
        String searchText = args != null ? args.getString("search") : "";
        return factory.createLoader(requireContext(), searchText);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The cursor is kept even when no view exists yet, so onCreateDialog can attach it later.
        cursor = data;
        if (adapter != null) {
            ((BaseCodeAdapter) adapter).swapCursor(data);
            // The empty text shows for a null cursor as well as for zero rows.
            boolean empty = data == null || data.getCount() == 0;
            emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Both references are cleared so that neither the adapter nor a row tap uses the cursor
        // after the loader lets it go.
        cursor = null;
        if (adapter != null) {
            ((BaseCodeAdapter) adapter).swapCursor(null);
        }
    }
}
