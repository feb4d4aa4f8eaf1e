/*
 * Immutable triple of strings that compares and hashes all three values, and any of the three may
 * be null.
 */
package app.model;

/**
 * Helper class for storing three reference values.  
 */
public class ConfigReference {
    /** First reference */
    public final String ref1;
    /** Second reference */
    public final String ref2;
    /** Third reference */
    public final String ref3;

    public ConfigReference(String ref1, String  ref2, String  ref3) {
        this.ref1 = ref1;
        this.ref2 = ref2;
        this.ref3 = ref3;
    }

    @Override
    public boolean equals(Object rhs) {
        if (this == rhs) {
            return true;
        }
        
        if (!(rhs instanceof ConfigReference)) {
            return false;
        }
        
        ConfigReference key = (ConfigReference) rhs;
        // Each pair of references must be both null or equal; for example ("a", null, "c") equals
        // ("a", null, "c") but not ("a", "", "c").
        if (ref1 != null ? !ref1.equals(key.ref1) : key.ref1 != null) {
            return false;
        }
        if (ref2 != null ? !ref2.equals(key.ref2) : key.ref2 != null) {
            return false;
        }
        return ref3 != null ? ref3.equals(key.ref3) : key.ref3 == null;
    }

    @Override
    public int hashCode() {
        // A null reference contributes 0, and each step multiplies by 31 before adding the next
        // hash, matching the null handling in equals.
        int result = ref1 != null ? ref1.hashCode() : 0;
        result = 31 * result + (ref2 != null ? ref2.hashCode() : 0);
        result = 31 * result + (ref3 != null ? ref3.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "{" +
                "ref1='" + ref1 + '\'' +
                ", ref2='" + ref2 + '\'' +
                ", ref3='" + ref3 + '\'' +
                '}';
    }
}
