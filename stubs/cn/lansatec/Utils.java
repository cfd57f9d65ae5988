/*
 * Stand-in for the lansatec bank-card library's helper (cn.lansatec.Utils), which can't be had here.
 */
package cn.lansatec;

public class Utils {
    /** value as an int (a number or a numeric string), else defaultValue. */
    public static int getIntVal(Object value, int defaultValue) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                return Integer.parseInt(((String) value).trim());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }
}
