/*
 * Immutable pair of flags telling which transfer kinds a call allows; both are fixed at
 * construction and only read back.
 */
package cz.dorvezo.libsoftphone.call;

/** Which transfers a call allows. */
public class RedirectCapabilities {
    private final boolean mBlind;
    private final boolean mAttended;

    public RedirectCapabilities(boolean blind, boolean attended) {
        mBlind = blind;
        mAttended = attended;
    }

    public boolean canBlindTransfer() {
        return mBlind;
    }

    public boolean canAttendedTransfer() {
        return mAttended;
    }
}
