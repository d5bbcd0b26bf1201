/*
 * Static factory that returns a new conferencing tab fragment on each call.
 */
package cz.dorvezo.softphone.jitsi;

import cz.dorvezo.softphone.app.ConferencingFragment;
import cz.dorvezo.softphone.app.HomeFragment;

/** Conferencing helpers. */
public final class ConferencingUtil {

    private ConferencingUtil() {
    }

    public static HomeFragment getFragment() {
        return new ConferencingFragment();
    }
}
