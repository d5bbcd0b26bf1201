package cz.dorvezo.libsoftphone.internal;

import android.os.Build;

/** Workarounds for particular device makers. */
public final class OEMUtil {
    private OEMUtil() {
    }

    /** Samsung devices report a communication device as set before it takes effect. */
    public static boolean probablyNeedsDelayedAudioRouteRegistration() {
        // Matches only by manufacturer and ignores case, so every model of that maker returns
        // true.
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
