/*
 * Wraps android.util.Log behind a per-class tag, and every public method funnels into write. write
 * formats the message with String.format when arguments are given, and appends the stack trace
 * when the last argument is a Throwable. scopedFor derives a child logger whose tag joins both
 * class names with a slash.
 */
package cz.dorvezo.ali;

import java.util.IllegalFormatException;

/** Logs to android.util.Log, tag = class name; String.format patterns, a trailing Throwable adds its stack trace. */
public class Log {

    private final String mTag;

    public Log(Class<?> cls) {
        this(cls.getSimpleName());
    }

    private Log(String tag) {
        mTag = tag;
    }

    /** @return a logger whose tag names this logger's class and the given one */
    public Log scopedFor(Class<?> cls) {
        // A logger tagged "A", scoped for a class whose simple name is "B", logs under "A/B".
        return new Log(mTag + "/" + cls.getSimpleName());
    }

    public void debug(String format, Object... args) {
        write(android.util.Log.DEBUG, format, args);
    }

    public void info(String format, Object... args) {
        write(android.util.Log.INFO, format, args);
    }

    public void warning(String format, Object... args) {
        write(android.util.Log.WARN, format, args);
    }

    public void error(String format, Object... args) {
        write(android.util.Log.ERROR, format, args);
    }

    public void error(Throwable t) {
        // The Throwable is both the %s argument and the last argument, so write prints its
        // toString and then appends its stack trace.
        write(android.util.Log.ERROR, "%s", new Object[]{t});
    }

    /** Logs something that must not happen. */
    public void fail(String format, Object... args) {
        write(android.util.Log.ERROR, "FAIL: " + format, args);
    }

    public void fail(Location location, Throwable t) {
        write(android.util.Log.ERROR, "FAIL at %s: %s", new Object[]{location, t});
    }

    private void write(int priority, String format, Object[] args) {
        String message = format;
        // With no arguments the format is logged as it is, so a literal % in it is never
        // interpreted.
        if (args.length > 0) {
            try {
                message = String.format(format, args);
            } catch (IllegalFormatException e) {
                // A pattern that does not fit its arguments still logs, as the raw pattern
                // followed by the bracketed arguments; e.g. "%d x" with "a" gives "%d x [a]".
                message = format + " " + java.util.Arrays.toString(args);
            }
            // Only the last argument is checked, so a Throwable earlier in the list gets no stack
            // trace.
            if (args[args.length - 1] instanceof Throwable) {
                message += "\n" + android.util.Log.getStackTraceString((Throwable) args[args.length - 1]);
            }
        }
        android.util.Log.println(priority, mTag, message);
    }
}
