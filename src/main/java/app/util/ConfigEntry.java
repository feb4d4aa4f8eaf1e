/*
 * Pairs a setting's own value with a map of per-sub-code values, and picks one of them when asked.
 * The map is used as given, not copied, and getValue only reads it. toString prints the own value
 * followed by the map.
 */
package app.util;

import java.util.Map;

/**
 * One configuration setting: its own value, and the values it takes for particular companies or
 * other sub-codes (such as a job number).
 */
public class ConfigEntry {
    public final String value;
    public final Map<String, String> companyValues;

    public ConfigEntry(String value, Map<String, String> companyValues) {
        this.value = value;
        this.companyValues = companyValues;
    }

    /**
     * The value for the sub-code, or the setting's own value when sub is null or has none.
     */
    public String getValue(String sub) {
        if (sub != null) {
            // Example: with value "a" and companyValues {C1=b}, getValue("C1") gives "b", while
            // getValue("C2") falls through to "a".
            final String subValue = companyValues.get(sub);
            if (subValue != null) {
                return subValue;
            }
        }
        return value;
    }

    @Override
    public String toString() {
        return value + " " + companyValues;
    }
}
