/*
 * Each dialog is a ManagedDialogFragment whose type and subtype live in its arguments. A builder
 * for each type fills in the rest, and the fragment builds its Dialog from these arguments in
 * onCreateDialog, so a dialog recreated after a configuration change rebuilds the same content.
 * Answers pass through answer and sendAnswer, which look up the receiver by type in the static
 * receivers map and fall back to the hosting activity when that receiver is missing or inactive.
 * The per-instance dialogs map holds the dialog shown for each type; dismiss removes an entry, and
 * so does onDismiss when the user closes a dialog, but only if the stored entry is still that
 * fragment. tagTypes maps fragment tags back to types.
 */
package app.auth.ui;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.belroren.mcommons.activity.dialog.ListWithSearchDialog;
import com.belroren.mcommons.model.ListDialogElem;
import com.belroren.mcommons.widget.DrawPreview;
import com.coinsglobal.poreceipts.R;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.log.AppLogger;

/**
 * Shows the app's dialogs as fragments, at most one per dialog type, and sends each dialog's answer to
 * the receiver that asked for it: receiver.onDialogAction(type, subType, value). BaseActivity builds
 * the dialogs through the nested builders, which take the arguments of each type.
 */
public class DialogFragmentManager implements DialogManager {

    /** Who asked for the dialog of each type; progress dialogs (-2) have none. */
    public static final Map<Integer, BaseDataFragment> receivers = new HashMap<>();

    /** Dialog type of each fragment tag, to find the type of a dialog restored with its activity. */
    public static final Map<String, Integer> tagTypes = new HashMap<>();

    static {
        // Each type has exactly one tag, so a new dialog type needs an entry here as well as a
        // builder.
        tagTypes.put("mcm:listDialog", -1);
        tagTypes.put("mcm:progressDialog", -2);
        tagTypes.put("mcm:exceptionDialog", -3);
        tagTypes.put("mcm:spinnerDialog", -4);
        tagTypes.put("mcm:dateTimeDialog", -5);
        tagTypes.put("mcm:editDialog", -6);
        tagTypes.put("mcm:alertDialog", -7);
        tagTypes.put("mcm:editDialogEx", -11);
        tagTypes.put("mcm:signatureDialog", -12);
        tagTypes.put("mcm:multiSelectionDialog", -13);
        tagTypes.put("mcm:singleSelectionDialog", -14);
        tagTypes.put("mcm:listWithSearchDialog", -15);
    }

    public final FragmentManager fragmentManager;
    /**
     * Per instance, unlike receivers: each activity's manager tracks its own shown dialogs, while
     * the receiver of a type is shared app-wide.
     */
    public final Map<Integer, AppDialogFragment> dialogs = new HashMap<>();

    public DialogFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    @Override
    public void dismiss(int type) {
        // The entry is removed first, so the next show of this type starts fresh even if the
        // fragment itself is already gone.
        AppDialogFragment dialog = dialogs.remove(type);
        if (dialog != null) {
            // The answer of a task may arrive while the activity is stopped.
            ((ManagedDialogFragment) dialog).dismissAllowingStateLoss();
        }
    }

    /**
     * Sends a dialog's answer to its receiver, or to the hosting activity when the receiver is gone.
     */
    public static void sendAnswer(ManagedDialogFragment dialog, Object value) {
        int type = dialog.getType();
        BaseDataFragment receiver = receivers.get(type);
        FragmentActivity activity = dialog.getActivity();
        // Fallback example: a fragment asked for an alert and was destroyed while it was showing,
        // so its answer goes to the activity that now hosts the dialog.
        if ((receiver == null || !receiver.isActive()) && activity instanceof BaseDataFragment) {
            receiver = (BaseDataFragment) activity;
        }
        if (receiver != null) {
            // The subtype passes through unchanged, so a receiver can tell apart several uses of
            // one type, as BackgroundTaskHelper does with task ids for -3.
            receiver.onDialogAction(type, dialog.getSubType(), value);
        } else {
            AppLogger.warn("DialogFragments", "No receiver for dialog type " + type);
        }
    }

    /**
     * Base of the app's dialogs: type and subtype live in the arguments, so a dialog recreated with
     * its activity still knows where its answer goes.
     */
    public abstract static class ManagedDialogFragment extends AppCompatDialogFragment implements AppDialogFragment {

        /** Arguments holding the type and subtype; the builders add the dialog's own values. */
        public ManagedDialogFragment withType(int type, int subType) {
            // This replaces any arguments set earlier, so withType must be called first and the
            // builders add their values after it.
            Bundle args = new Bundle();
            args.putInt("type", type);
            args.putInt("subType", subType);
            setArguments(args);
            return this;
        }

        public int getType() {
            // getArguments is null for a fragment made without withType, so both getters depend on
            // it.
            return getArguments().getInt("type");
        }

        public int getSubType() {
            return getArguments().getInt("subType");
        }

        public void answer(Object value) {
            sendAnswer(this, value);
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            // A dialog closed by the user leaves the manager, so the next one of its type is new.
            if (getActivity() instanceof BaseActivity) {
                // Reached through the activity because the fragment holds no link to its manager;
                // the instanceof checks skip any other DialogManager.
                DialogManager manager = ((BaseActivity<?, ?>) getActivity()).dialogManager;
                if (manager instanceof DialogFragmentManager) {
                    Map<Integer, AppDialogFragment> dialogs = ((DialogFragmentManager) manager).dialogs;
                    // Identity check: if a newer dialog of the same type has already replaced this
                    // one, the newer entry stays.
                    if (dialogs.get(getType()) == this) {
                        dialogs.remove(getType());
                    }
                }
            }
        }
    }

    /** Puts the titles, subtitles and labels of list items into the arguments. */
    public static void putItems(Bundle args, List<? extends ListDialogElem> items) {
        // Three parallel lists of the same length, with index i describing item i: titles and
        // subtitles are what the dialogs show, and labels are what they answer.
        ArrayList<String> titles = new ArrayList<>();
        ArrayList<String> subtitles = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        for (ListDialogElem item : items) {
            titles.add(item.getTitle());
            subtitles.add(item.getSubtitle());
            labels.add(item.getLabel());
        }
        args.putStringArrayList("titles", titles);
        args.putStringArrayList("subtitles", subtitles);
        args.putStringArrayList("labels", labels);
    }

    // ---- -1 list, -13 multi-selection, -14 single-selection

    /**
     * A list of items (title and subtitle rows). -1 and -14 answer the tapped item's label; -13
     * answers the labels of the checked items on OK.
     */
    public static class ListDialogFragment extends ManagedDialogFragment {
        public boolean[] checked;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Bundle args = getArguments();
            final ArrayList<String> titles = args.getStringArrayList("titles");
            final ArrayList<String> labels = args.getStringArrayList("labels");
            String[] titleArray = titles.toArray(new String[0]);
            AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setTitle(args.getCharSequence("title"));
            // Any type other than -13 or -14 falls to the plain list, as -1 does.
            switch (getType()) {
                case -13:
                    // Saved state takes priority over the builder's initial ticks, so checks made
                    // before a rotation survive; onSaveInstanceState stores this same array.
                    checked = savedInstanceState != null ? savedInstanceState.getBooleanArray("checked")
                        : args.getBooleanArray("checked");
                    if (checked == null) {
                        // With no initial array, every item starts unchecked.
                        checked = new boolean[titles.size()];
                    }
                    // The dialog shares this array and the listener writes back each toggle, so OK
                    // reads the current ticks.
                    builder.setMultiChoiceItems(titleArray, checked, new DialogInterface.OnMultiChoiceClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                            checked[which] = isChecked;
                        }
                    });
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ArrayList<String> chosen = new ArrayList<>();
                            // Example: labels [a, b, c] with checked [true, false, true] answers
                            // [a, c]; nothing checked answers an empty list.
                            for (int i = 0; i < checked.length; i++) {
                                if (checked[i]) {
                                    chosen.add(labels.get(i));
                                }
                            }
                            answer(chosen);
                        }
                    });
                    // Cancel sends no answer, so the receiver gets no call.
                    builder.setNegativeButton(android.R.string.cancel, null);
                    break;
                case -14:
                    // A checked value of -1 means no row is preselected.
                    builder.setSingleChoiceItems(titleArray, args.getInt("checked", -1), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            answer(labels.get(which));
                            // Single-choice rows do not close an AlertDialog on their own, so the
                            // dialog is dismissed here after answering.
                            dismiss();
                        }
                    });
                    break;
                default:
                    ArrayList<String> subtitles = args.getStringArrayList("subtitles");
                    // Each row maps title and subtitle onto the two text views of
                    // simple_list_item_2.
                    List<Map<String, String>> rows = new ArrayList<>();
                    for (int i = 0; i < titles.size(); i++) {
                        Map<String, String> row = new HashMap<>();
                        row.put("title", titles.get(i));
                        row.put("subtitle", subtitles.get(i));
                        rows.add(row);
                    }
                    SimpleAdapter adapter = new SimpleAdapter(requireContext(), rows, android.R.layout.simple_list_item_2,
                        new String[] {"title", "subtitle"}, new int[] {android.R.id.text1, android.R.id.text2});
                    // Adapter rows close the dialog by themselves after a tap, unlike the
                    // single-choice list.
                    builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            answer(labels.get(which));
                        }
                    });
                    break;
            }
            return builder.create();
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // For -1 and -14 checked is null, which putBooleanArray stores as is; only -13 reads
            // it back.
            outState.putBooleanArray("checked", checked);
        }
    }

    /** -1: args items (List of ListDialogElem), title (optional). */
    public static class ListDialogBuilder {
        public AppDialogFragment create(int subType, Object... args) {
            return createList(-1, subType, args);
        }
    }

    /** -13: args items, title, boolean[] checked (optional). */
    public static class MultiSelectionDialogBuilder {
        public AppDialogFragment create(int subType, Object... args) {
            ManagedDialogFragment dialog = createList(-13, subType, args);
            // Only a third argument sets the initial ticks.
            if (args.length > 2) {
                dialog.getArguments().putBooleanArray("checked", (boolean[]) args[2]);
            }
            return dialog;
        }
    }

    /** -14: args items, title, Integer checked index (optional). */
    public static class SingleSelectionDialogBuilder {
        public AppDialogFragment create(int subType, Object... args) {
            ManagedDialogFragment dialog = createList(-14, subType, args);
            if (args.length > 2) {
                // The index is a position in the items list.
                dialog.getArguments().putInt("checked", (Integer) args[2]);
            }
            return dialog;
        }
    }

    @SuppressWarnings("unchecked")
    public static ManagedDialogFragment createList(int type, int subType, Object... args) {
        ManagedDialogFragment dialog = new ListDialogFragment().withType(type, subType);
        // args[0] must be the item list; its element type is not checked at runtime.
        putItems(dialog.getArguments(), (List<? extends ListDialogElem>) args[0]);
        if (args.length > 1) {
            // When only the items are passed, the dialog has no title.
            dialog.getArguments().putCharSequence("title", (CharSequence) args[1]);
        }
        return dialog;
    }

    // ---- -2 progress, -4 spinner

    /**
     * An indeterminate progress message. The progress dialog (-2) stays until it is dismissed; the
     * spinner (-4) may be cancelled, which answers "CANCEL".
     */
    public static class ProgressDialogFragment extends ManagedDialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ProgressDialog dialog = new ProgressDialog(requireContext());
            // Indeterminate: a spinner with no progress numbers.
            dialog.setIndeterminate(true);
            dialog.setMessage(getArguments().getCharSequence("message"));
            return dialog;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            // Only the spinner reports a cancel; createProgress makes the progress dialog
            // non-cancelable.
            if (getType() == -4) {
                answer("CANCEL");
            }
        }
    }

    /** -2: args message. */
    public static class ProgressDialogBuilder {
        public AppDialogFragment create(int subType, Object... args) {
            return createProgress(-2, subType, args);
        }
    }

    /** -4: args message. */
    public static class SpinnerDialogBuilder {
        public AppDialogFragment create(int subType, Object... args) {
            return createProgress(-4, subType, args);
        }
    }

    public static ManagedDialogFragment createProgress(int type, int subType, Object... args) {
        ManagedDialogFragment dialog = new ProgressDialogFragment().withType(type, subType);
        dialog.getArguments().putCharSequence("message", (CharSequence) args[0]);
        // Example: type -2 gives false, so the back key and outside taps do not close the progress
        // dialog; -4 gives true.
        dialog.setCancelable(type == -4);
        return dialog;
    }

    // ---- -3 exception

    /** A failed task's messages with Retry, which answers "RETRY", and Close. */
    public static class ExceptionDialogFragment extends ManagedDialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.mcm_dialog_error_title)
                .setMessage(getArguments().getCharSequence("message"))
                .setPositiveButton(R.string.mcm_dialog_retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // RETRY is the only answer; Close and outside taps send nothing, so the
                        // failed task stays in BackgroundTaskHelper's failedTasks.
                        answer("RETRY");
                    }
                })
                .setNegativeButton(R.string.mcm_dialog_close, null)
                .create();
        }
    }

    /** -3: subType is the failed task's id; args message. */
    public static class ExceptionDialogBuilder {
        public AppDialogFragment create(int subType, Object... args) {
            // The subtype carries the failed task's id, which comes back together with RETRY.
            ManagedDialogFragment dialog = new ExceptionDialogFragment().withType(-3, subType);
            dialog.getArguments().putCharSequence("message", (CharSequence) args[0]);
            return dialog;
        }
    }

    // ---- -5 date

    /** A date picker; answers the picked day as "yyyy-MM-dd'T'00:00:00". */
    public static class DateTimeDialogFragment extends ManagedDialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Calendar.getInstance uses the default time zone, the same one the parsed date was
            // read in.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(parseInitialDate(getArguments().getString("date")));
            return new DatePickerDialog(requireContext(), new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                    // DatePicker months are zero-based, so a picked month index of 2 is written as
                    // 03; Locale.US keeps the digits ASCII.
                    answer(String.format(Locale.US, "%04d-%02d-%02dT00:00:00", year, month + 1, dayOfMonth));
                }
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        }

        /**
         * The initial date as "yyyy-MM-dd'T'HH:mm:ss" or as the device's short date (the text a
         * screen shows); anything else is today.
         */
        public java.util.Date parseInitialDate(String text) {
            if (text != null) {
                // The formats are tried in order: first the form the answers use, so a date
                // answered earlier reopens on the same day, then the device's short date.
                DateFormat[] formats = {
                    new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault()),
                    android.text.format.DateFormat.getDateFormat(requireContext())};
                for (DateFormat format : formats) {
                    try {
                        // DateFormat.parse reads a match from the start of the text, so extra text
                        // after a valid date is ignored.
                        return format.parse(text);
                    } catch (ParseException e) {
                        // try the next format
                    }
                }
            }
            // Null or unparseable text opens on today.
            return new java.util.Date();
        }
    }

    /** -5: args initial date text, Integer mode (1 = date). */
    public static class DateTimeDialogBuilder {
        public AppDialogFragment create(int subType, Object... args) {
            ManagedDialogFragment dialog = new DateTimeDialogFragment().withType(-5, subType);
            // The text is parsed only later, when the dialog is built.
            dialog.getArguments().putString("date", (String) args[0]);
            return dialog;
        }
    }

    // ---- -6 edit, -11 edit-ex

    /**
     * A text field with OK, which answers the text, and Cancel. The extended one (-11) is
     * multi-line, and its text can be replaced while it shows.
     */
    public static class EditExDialogFragment extends ManagedDialogFragment {
        public String text;
        public EditText editText;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle args = getArguments();
            // Saved text comes first; otherwise a text already set on the fragment before it shows
            // wins over the argument.
            if (savedInstanceState != null) {
                text = savedInstanceState.getString("text");
            } else if (text == null) {
                text = args.getString("text");
            }
            // The null root is fine because setView attaches the view to the dialog.
            View view = LayoutInflater.from(requireContext()).inflate(R.layout.mcm_dialog_edit, null);
            editText = view.findViewById(R.id.mcm_dialog_edit_text);
            if (getType() == -11) {
                // Replaces the layout's input type with multi-line text and a minimum of three
                // lines.
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                editText.setMinLines(3);
            }
            // editText exists now, so the chosen text goes into the field.
            updateText();
            return new AlertDialog.Builder(requireContext())
                .setTitle(args.getCharSequence("title"))
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        answer(editText.getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        }

        /** Shows {@link #text}; before the view exists, onCreateDialog shows it. */
        public void updateText() {
            if (editText != null) {
                editText.setText(text);
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // The field's current content is saved, not the initial text, so typing survives
            // recreation.
            outState.putString("text", editText != null ? editText.getText().toString() : text);
        }
    }

    /** -6: args title, initial text (optional). */
    public static class EditDialogBuilder {
        public AppDialogFragment create(int subType, Object... args) {
            return createEdit(-6, subType, args);
        }
    }

    /** -11: args title, text. */
    public static class EditDialogExBuilder {
        public AppDialogFragment create(int subType, Object... args) {
            return createEdit(-11, subType, args);
        }
    }

    public static ManagedDialogFragment createEdit(int type, int subType, Object... args) {
        ManagedDialogFragment dialog = new EditExDialogFragment().withType(type, subType);
        dialog.getArguments().putCharSequence("title", (CharSequence) args[0]);
        if (args.length > 1) {
            // Without a text argument the field starts empty.
            dialog.getArguments().putString("text", (String) args[1]);
        }
        return dialog;
    }

    // ---- -7 alert

    /**
     * A message with OK (answers "OK") and, when asked, a second button (answers "CANCEL").
     * BaseActivity appends further messages to a showing alert through message and messageView,
     * which are set together when the view is created.
     */
    public static class AlertDialogFragment extends ManagedDialogFragment {
        public CharSequence message;
        public TextView messageView;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle args = getArguments();
            View view = LayoutInflater.from(requireContext()).inflate(R.layout.mcm_dialog_message, null);
            messageView = view.findViewById(R.id.mcm_dialog_message_text);
            // The saved message comes first, so lines appended while the alert showed survive
            // recreation; onSaveInstanceState stores the current message for the same reason.
            message = savedInstanceState != null ? savedInstanceState.getCharSequence("message")
                : args.getCharSequence("message");
            messageView.setText(message);
            AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setView(view)
                .setPositiveButton(args.getInt("positive", android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        answer("OK");
                    }
                });
            // AlertDialogBuilder always sets showCancel, false unless args[2] is TRUE.
            if (args.getBoolean("showCancel")) {
                builder.setNegativeButton(args.getInt("negative", android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        answer("CANCEL");
                    }
                });
            }
            return builder.create();
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putCharSequence("message", message);
        }
    }

    /**
     * -7: args message, Boolean cancelable, Boolean showCancel (optional), Integer positive label
     * (optional), Integer negative label (optional).
     */
    public static class AlertDialogBuilder {
        public AlertDialogFragment create(int subType, Object... args) {
            AlertDialogFragment dialog = new AlertDialogFragment();
            // withType returns the base type, so it is called on a line of its own to keep dialog
            // typed as AlertDialogFragment for the return value.
            dialog.withType(-7, subType);
            Bundle arguments = dialog.getArguments();
            arguments.putCharSequence("message", (CharSequence) args[0]);
            // Example: create(0, "Saved") gives a non-cancelable alert with no second button;
            // BackgroundTaskHelper passes TRUE as args[1], so its error alerts can be closed with
            // the back key.
            dialog.setCancelable(args.length > 1 && (Boolean) args[1]);
            arguments.putBoolean("showCancel", args.length > 2 && (Boolean) args[2]);
            if (args.length > 3) {
                arguments.putInt("positive", (Integer) args[3]);
            }
            if (args.length > 4) {
                arguments.putInt("negative", (Integer) args[4]);
            }
            return dialog;
        }
    }

    // ---- -12 signature

    /**
     * A pad to sign on. OK answers the path of a new PNG of the signature (or the path it was given,
     * when nothing was drawn); Clear answers null.
     */
    public static class SignatureDialogFragment extends ManagedDialogFragment {
        public DrawPreview pad;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final String path = getArguments().getString("path");
            View view = LayoutInflater.from(requireContext()).inflate(R.layout.mcm_dialog_signature, null);
            pad = view.findViewById(R.id.mcm_dialog_signature_pad);
            pad.drawingEnabled = true;
            // An existing signature file is shown as the starting image; a null or missing path
            // opens an empty pad.
            if (path != null && new File(path).exists()) {
                pad.setImageBitmap(BitmapFactory.decodeFile(path));
            }
            return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.mcm_dialog_signature_title)
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (pad.isEmpty()) {
                            // An untouched pad answers the path it was given, which may be null.
                            answer(path);
                            return;
                        }
                        // Each save gets a new name from the current time in milliseconds, so
                        // earlier signature files are not overwritten; the directory lies in the
                        // app's private files.
                        File dir = new File(requireContext().getFilesDir(), "signatures");
                        File file = new File(dir, "signature_" + System.currentTimeMillis() + ".png");
                        try {
                            pad.save(file);
                            answer(file.getPath());
                        } catch (IOException e) {
                            AppLogger.logException("DialogFragments", "Signature not saved", e);
                            Toast.makeText(requireContext(), R.string.mcm_dialog_signature_failed, Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .setNeutralButton(R.string.mcm_dialog_clear, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // null means the signature was cleared; no file is deleted here.
                        answer(null);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        }
    }

    /** -12: args current signature path or null. */
    public static class SignatureDialogBuilder {
        public AppDialogFragment create(int subType, Object... args) {
            ManagedDialogFragment dialog = new SignatureDialogFragment().withType(-12, subType);
            dialog.getArguments().putString("path", (String) args[0]);
            return dialog;
        }
    }

    // ---- -15 list with search

    /** -15: args ListWithSearchDialog.Factory, title, third-button label (optional). */
    public static class ListWithSearchDialogBuilder {
        public AppDialogFragment create(int subType, Object... args) {
            // ListWithSearchDialog.newInstance makes the dialog itself and gets subType and all
            // args unchanged.
            return ListWithSearchDialog.newInstance(subType, args);
        }
    }
}
