package cz.dorvezo.softphone.quickdial;

/** Quick dial helpers. */
public final class QuickDialUtil {

    /**
     * Holds static helpers only, so the class is never instantiated.
     */
    private QuickDialUtil() {
    }

    /** Nothing to clear: the plain quick dial tab keeps no data (the entries are the engine's). */
    public static void reset() {
    }
}
