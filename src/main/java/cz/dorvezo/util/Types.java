package cz.dorvezo.util;

/** Lenient conversions of loosely typed values (settings, event attributes). */
public final class Types {

    private Types() {
    }

    /** @return Boolean, non-zero number or {@link #toBool(String)}; the default when null or unreadable */
    public static boolean toBool(Object value, boolean defaultValue) {
        if (value instanceof Boolean) return (Boolean) value;
        if (value instanceof Number) return ((Number) value).doubleValue() != 0;
        Boolean result = value != null ? toBool(value.toString()) : null;
        return result != null ? result : defaultValue;
    }

    /** @return true for "1"/"true"/"yes"/"on", false for "0"/"false"/"no"/"off" (any case), else null */
    public static Boolean toBool(String value) {
        if (value == null) return null;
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
