package app.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A validation result: holds the error and warning entries added while validating.
 */
public class ValidationResult implements Parcelable, Iterable<ValidationResult.ValidationEntry> {

    /*
     * Every entry added carries this source and timestamp.
     */
    public final String source;
    /**
     * The no-arg constructor sets this to -1 and source to null, so every entry added through that
     * instance carries those two values.
     */
    public final long timestamp;
    public final ArrayList<ValidationEntry> entries;
    /**
     * Only the add methods increment this, and nothing decrements it. Warnings are counted
     * separately, so hasErrors ignores them.
     */
    public int errorCount;
    public int warningCount;

    /**
     * Builds one line per entry, each starting with prefix. The platform line separator goes
     * between lines but not after the last. Example: prefix "- " and texts A, B give "- A",
     * separator, "- B". An empty list gives "". messageText is never read here.
     */
    public static String joinMessages(Context context, List<ValidationEntry> entries, String prefix) {
        StringBuilder sb = new StringBuilder();
        String linesep = System.getProperty("line.separator");
        for (int i = 0, C = entries.size(); i < C; i++) {
            ValidationEntry entry = entries.get(i);
            sb.append(prefix);

            String message;
            // A non-empty literalText wins. Otherwise the resource is formatted with formatArgs
            // when there are any, else shown as is. An empty literalText falls through just like
            // null.
            if (! TextUtils.isEmpty(entry.literalText)) {
                message = entry.literalText;
            } else if (entry.formatArgs == null || entry.formatArgs.length == 0) {
                message = context.getString(entry.messageResId);
            } else {
                message = context.getString(entry.messageResId, entry.formatArgs);
            }
            sb.append(message);

            if (i != C - 1) {
                sb.append(linesep);
            }
        }

        return sb.toString();
    }

    /**
     * Initialize a new instance of a validation result.
     */
    public ValidationResult() {
        this.entries = new ArrayList<ValidationEntry>();
        this.source = null;
        this.timestamp = -1;
    }

    /**
     * Adds a new validation error entry to this result.
     *
     * @param messageResId the id of the string to show.
     */
    public void addError(int messageResId){
        // Error entries carry warning=false, messageText "" and a null literalText, so
        // joinMessages renders the plain resource string.
        entries.add(new ValidationEntry(messageResId, source, timestamp, false, "", null, null));
        errorCount++;
    }

    /**
     * Adds a new validation error entry to this result.
     *
     * @param messageResId the id of the string to show.
     */
    public void addErrorLiteral(int messageResId,String literalText){
        entries.add(new ValidationEntry(messageResId, source, timestamp, false, "", null, literalText));
        errorCount++;
    }

    /**
     * Adds a new validation error entry to this result.
     *
     * @param messageResId the id of the string to show.
     */
    public void addErrorWithArgs(int messageResId, String...formatArgs){
        entries.add(new ValidationEntry(messageResId, source, timestamp, false, "", formatArgs, null));
        errorCount++;
    }

    /**
     * Adds a new validation error entry to this result.
     *
     * @param messageResId the id of the string to show.
     */
    public void addErrorMessage(int messageResId, String messageText){
        // messageText is stored and parcelled but joinMessages ignores it, so this entry renders
        // as the plain resource string.
        entries.add(new ValidationEntry(messageResId, source, timestamp, false, messageText, null, null));
        errorCount++;
    }

    public void addWarning(int messageResId) {
        entries.add(new ValidationEntry(messageResId, source, timestamp, true, "", null, null));
        warningCount++;
    }

    public boolean hasErrors(){
        return errorCount > 0;
    }

    @Override public Iterator<ValidationEntry> iterator(){
        return entries.iterator();
    }

    /**
     * Equality depends only on the entries. Counts, source and timestamp are not compared.
     */
    @Override public boolean equals(Object o){
        if (this == o) {
            return true;
        }
        if (! (o instanceof ValidationResult)) {
            return false;
        }
        ValidationResult other = (ValidationResult) o;
        android.support.v4.util.ArraySet<ValidationEntry> entriesX = new android.support.v4.util.ArraySet<ValidationEntry>(entries);
        android.support.v4.util.ArraySet<ValidationEntry> entriesY = new android.support.v4.util.ArraySet<ValidationEntry>(other.entries);
        return entriesX.equals(entriesY);
    }

    @Override public int hashCode(){
        return entries.hashCode();
    }

    @Override public String toString(){
        final StringBuilder sb = new StringBuilder("ValidationResult {");
        // Example: two errors and one warning print "ValidationResult {2E 1W}".
        sb.append(errorCount).append("E ").append(warningCount).append("W");
        sb.append('}');
        return sb.toString();
    }

    @Override public int describeContents(){
        return 0;
    }

    /**
     * The field order here must match the Parcel constructor exactly, because the parcel carries
     * values without names.
     */
    @Override public void writeToParcel(Parcel dest, int flags){
        dest.writeTypedList(entries);
        dest.writeInt(errorCount);
        dest.writeInt(warningCount);
        dest.writeString(source);
        dest.writeLong(timestamp);
    }

    public static final Creator<ValidationResult> CREATOR = new Creator<ValidationResult>() {
        public ValidationResult createFromParcel(Parcel source) {
            return new ValidationResult(source);
        }

        public ValidationResult[] newArray(int size) {
            return new ValidationResult[size];
        }
    };

    public ValidationResult(Parcel in) {
        entries = in.createTypedArrayList(ValidationEntry.CREATOR);
        errorCount = in.readInt();
        warningCount = in.readInt();
        source = in.readString();
        timestamp = in.readLong();
    }

    /**
     * One validation entry: the message string id, with an optional message text and format arguments.
     */
    public static class ValidationEntry implements Parcelable {

        public final int messageResId;
        public final boolean warning;

        public final String messageText;
        public final String source;
        public final long timestamp;
        public final String[] formatArgs;
        public final String literalText;

        /**
         * Initialize a new instance of a validation entry.
         *
         * @param messageResId the id of the error message string
         * @param source the source object class
         * @param timestamp the timestamp it goes with
         * @param warning whether this is a light error that does not affect the overall validation state
         */
        public ValidationEntry(int messageResId, String source, long timestamp, boolean warning, String messageText, String[] formatArgs, String literalText) {
            this.messageResId = messageResId;
            this.warning = warning;
            this.messageText=messageText;
            this.source = source;
            this.timestamp = timestamp;
            this.formatArgs = formatArgs;
            this.literalText = literalText;
        }

        /**
         * Entries are equal when their resource ids match. The warning flag, texts, args, source
         * and timestamp are ignored, and hashCode follows the same rule.
         */
        @Override public boolean equals(Object o){
            if (this == o) {
                return true;
            }
            if (! (o instanceof ValidationEntry)) {
                return false;
            }
            ValidationEntry other = (ValidationEntry) o;
            return messageResId == other.messageResId;
        }

        @Override public int hashCode(){
            return messageResId;
        }

        @Override public String toString(){
            final StringBuilder sb = new StringBuilder("Entry{");

            // Example: id 255 prints "Entry{messageResId=ff}".
            sb.append("messageResId=").append(Integer.toHexString(messageResId));
            sb.append('}');

            return sb.toString();
        }

        @Override public int describeContents(){
            return 0;
        }

        /**
         * This must stay in the order createFromParcel reads: messageText, id, args, literalText,
         * warning byte, source, timestamp.
         */
        @Override public void writeToParcel(Parcel dest, int flags){
            dest.writeString(messageText);
            dest.writeInt(messageResId);
            dest.writeStringArray(formatArgs);
            dest.writeString(literalText);
            // The flag is written as 1 or 0, and the reader treats any non-zero byte as true.
            dest.writeByte((byte) (warning ? 1 : 0));
            dest.writeString(source);
            dest.writeLong(timestamp);
        }

        public static final Creator<ValidationEntry> CREATOR = new Creator<ValidationEntry>() {
            public ValidationEntry createFromParcel(Parcel in) {
                String messageText = in.readString();
                int messageResId = in.readInt();
                String[] formatArgs = in.createStringArray();
                String literalText = in.readString();
                boolean warning = in.readByte() != 0;
                String source = in.readString();
                long timestamp = in.readLong();
                return new ValidationEntry(messageResId, source, timestamp, warning, messageText, formatArgs, literalText);
            }

            public ValidationEntry[] newArray(int size) {
                return new ValidationEntry[size];
            }
        };
    }
}
