/*
 * Immutable configuration record with seven fields, of which equals and hashCode compare only seq,
 * desc, dp_code and label.
 */
package app.model;

public class ConfigRecord {
    public final int seq;
    public final String desc;
    public final String dp_code;
    public final String dp_type;
    public final String dp_size;
    public final String label;
    public final String unit;

    /**
     * In this short form, name becomes dp_code and value becomes label, while dp_type, dp_size and
     * unit stay null.
     */
    public ConfigRecord(int seq, String desc, String name, String value) {
        this.seq = seq;
        this.desc = desc;
        this.dp_code = name;
        this.dp_type = null;
        this.dp_size = null;
        this.label = value;
        this.unit = null;
    }

    /** Complete constructor  */
    public ConfigRecord(int seq, String desc, String dp_code, String dp_type, String dp_size, String label, String unit) {
        this.seq = seq;
        this.desc = desc;
        this.dp_code = dp_code;
        this.dp_type = dp_type;
        this.dp_size = dp_size;
        this.label = label;
        this.unit = unit;
    }

    @Override
    public boolean equals(Object rhs) {
        if (this == rhs) {
            return true;
        }
        // Because this uses instanceof, an instance of a subclass can still compare equal.
        if (!(rhs instanceof ConfigRecord)) {
            return false;
        }

        // dp_type, dp_size and unit are not compared, so a record from the short constructor
        // equals a full one with the same seq, desc, dp_code and label.
        ConfigRecord other = (ConfigRecord) rhs;
        if (seq != other.seq) {
            return false;
        }
        if (!desc.equals(other.desc)) {
            return false;
        }
        if (!dp_code.equals(other.dp_code)) {
            return false;
        }
        if (!label.equals(other.label)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, which keeps the hash consistent with it.
        int result = seq;
        result = 31 * result + desc.hashCode();
        result = 31 * result + dp_code.hashCode();
        result = 31 * result + label.hashCode();
        return result;
    }
}
