/*
 * Static helpers that turn the raw objects kept for config values into typed results. Strings and
 * collections pass through by an instanceof check, numbers are parsed from Strings with the boxed
 * valueOf methods, booleans are matched by word and enum constants by name. Each returns null
 * rather than throwing when the value is null or of another kind, so callers can fall back to a
 * default.
 */
package amazon.platform.config;

import java.util.List;
import java.util.Map;

/**
 * Converts config values to the types asked for. Values are Strings, Maps or Vectors, or already
 * of the asked type. Null, and a value of another kind, give null. A String that is not a
 * well-formed number throws AppConfigException.
 */
public final class Conversions {

    private Conversions() {
    }

    /**
     * @return value if it is a String, else null
     */
    public static String getString(Object value) {
        return (value instanceof String) ? (String) value : null;
    }

    /**
     * @return value if it is a Map, else null
     */
    public static Map getMap(Object value) {
        return (value instanceof Map) ? (Map) value : null;
    }

    /**
     * @return value if it is a List, else null
     */
    public static List getList(Object value) {
        return (value instanceof List) ? (List) value : null;
    }

    /**
     * @return value as an Integer, or null if it is neither an Integer nor a String
     * @throws AppConfigException if the String is not a well-formed integer
     */
    public static Integer getInteger(Object value) {
        if (value instanceof Integer) {
            return (Integer) value;
        }
        if (!(value instanceof String)) {
            return null;
        }
        try {
            // Integer.valueOf takes only an optional sign and decimal digits: "42" gives 42, while
            // "2.5", " 42" or "9000000000" fail and become AppConfigException.
            return Integer.valueOf((String) value);
        } catch (NumberFormatException e) {
            throw new AppConfigException("Not an integer: " + value, e);
        }
    }

    /**
     * @return value as a Long, or null if it is neither a Long nor a String
     * @throws AppConfigException if the String is not a well-formed long
     */
    public static Long getLong(Object value) {
        if (value instanceof Long) {
            return (Long) value;
        }
        if (!(value instanceof String)) {
            return null;
        }
        try {
            // Long.valueOf accepts "9000000000", which overflows an int.
            return Long.valueOf((String) value);
        } catch (NumberFormatException e) {
            throw new AppConfigException("Not a long: " + value, e);
        }
    }

    /**
     * @return value as a Double, or null if it is neither a Double nor a String
     * @throws AppConfigException if the String is not a well-formed double
     */
    public static Double getDouble(Object value) {
        if (value instanceof Double) {
            return (Double) value;
        }
        if (!(value instanceof String)) {
            return null;
        }
        try {
            // Double.valueOf also accepts forms such as "1e3" and "NaN", and ignores leading and
            // trailing white space.
            return Double.valueOf((String) value);
        } catch (NumberFormatException e) {
            throw new AppConfigException("Not a double: " + value, e);
        }
    }

    /**
     * @return value as a Boolean: a Boolean as it is, the Strings "true" and "false" in any case,
     *         and null for anything else
     */
    public static Boolean getBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // getString gives null for a non-String, and equalsIgnoreCase(null) is false, so a Map or
        // an Integer falls through to null; "TRUE" gives TRUE and "yes" gives null.
        if ("true".equalsIgnoreCase(getString(value))) {
            return Boolean.TRUE;
        }
        if ("false".equalsIgnoreCase(getString(value))) {
            return Boolean.FALSE;
        }
        return null;
    }

    /**
     * @param value a constant of enumClass, or the name of one
     * @param enumClass a Java enum class
     * @return the constant, or null if value names none of enumClass's constants
     */
    public static Object getEnum(Object value, Class enumClass) {
        if (enumClass.isInstance(value)) {
            return value;
        }
        // getEnumConstants gives null when enumClass is not an enum, which the loop guards
        // against, so such a class yields null unless value is already an instance of it.
        Object[] constants = enumClass.getEnumConstants();
        for (int i = 0; constants != null && i < constants.length; i++) {
            if (((java.lang.Enum) constants[i]).name().equals(value)) {
                return constants[i];
            }
        }
        return null;
    }
}
