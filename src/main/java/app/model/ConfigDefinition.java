/*
 * Immutable holder of a code, data type and default value whose equality and hash depend on the
 * code alone.
 */
package app.model;

/**
 * For reading out data definitions.
 */
public class ConfigDefinition {
    /** Code */
    public final String code;
    /** Type */
    public final String dataType;
    /** Default value */
    public final String defaultValue;

    public ConfigDefinition(String code, String dataType, String defaultValue) {
        this.code = code;
        this.dataType = dataType;
        this.defaultValue = defaultValue;
    }

    @Override
    public boolean equals(Object rhs) {

        if (this == rhs) {
            return true;
        }

        // An exact class match is required, so an instance of a subclass never equals a
        // ConfigDefinition.
        if (rhs == null || ConfigDefinition.class != rhs.getClass()) {
            return false;
        }

        ConfigDefinition that = (ConfigDefinition) rhs;
        // Two definitions with the same code but different dataType or defaultValue are equal, so
        // a HashSet keeps only the first one added.
        return code.equals(that.code);
    }

    @Override
    public int hashCode() {
        return code.hashCode();
    }

    @Override
    public String toString() {
        return "ConfigDefinition{" +
                "code='" + code + '\'' +
                ", dataType='" + dataType + '\'' +
                ", defaultValue='" + defaultValue + '\'' +
                '}';
    }
}
