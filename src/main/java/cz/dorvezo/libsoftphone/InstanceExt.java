package cz.dorvezo.libsoftphone;

import cz.dorvezo.libsoftphone.event.CallEvent;

/** Helpers over {@link Instance}. */
public final class InstanceExt {
    public static final class Calls {
        /** @return true when the call is on hold on this side or the remote side */
        public static boolean isLocallyOrRemotelyHeld(CallEvent call) {
            // Asks isHeld with both flag values, so a hold on either side counts.
            return Instance.Calls.isHeld(call, false) || Instance.Calls.isHeld(call, true);
        }
    }
}
