package cz.dorvezo.util;

/** Lenient conversions of loosely typed values (settings, event attributes). */
public final class Types {

    private Types() {
    }

    /** @return the Boolean, else {@link #toBool(String)} of its text; the default when null or unreadable */
    public static boolean toBool(Object value, boolean defaultValue) {
        // Other types go through their text, e.g. Integer 1 reads true and 2 gives the default.
        Boolean result = value instanceof Boolean ? (Boolean) value : toBool(toString(value));
        return result != null ? result : defaultValue;
    }

    /** @return true for "1"/"true"/"yes"/"on", false for "0"/"false"/"no"/"off" (any case), else null */
    public static Boolean toBool(String value) {
        if (value == null) return null;
        // The root locale keeps case folding independent of the device locale, e.g. a Turkish
        // dotless i.
        switch (value.trim().toLowerCase(java.util.Locale.ROOT)) {
            case "1": case "true": case "yes": case "on": return true;
            case "0": case "false": case "no": case "off": return false;
            default: return null;
        }
    }

    public static String toString(Object value) {
        return value == null ? null : value.toString();
    }

    public static Class<?> getClass(Object value) {
        return value == null ? null : value.getClass();
    }
}
