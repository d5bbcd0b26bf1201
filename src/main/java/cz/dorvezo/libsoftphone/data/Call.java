/*
 * Holds the engine's call state enum and sorts its states into live and ended ones.
 */
package cz.dorvezo.libsoftphone.data;

/** Call states as the engine reports them. */
public final class Call {
    private Call() {
    }

    public enum State {
        Trying, Ringing, Established, Terminated, Error, Unauthorized, Busy,
        IncomingTrying, IncomingRinging, IncomingIgnored, IncomingAnswered, IncomingForwarded,
        IncomingAnsweredElsewhere, IncomingMissed, IncomingRejected;

        /** @return true when the call has ended */
        public boolean isTerminal() {
            // Only the outgoing trying, ringing and established states and the incoming trying,
            // ringing, ignored and answered states count as live; every other state, errors, busy,
            // missed and forwarded included, falls to the default and counts as ended.
            switch (this) {
                case Trying:
                case Ringing:
                case Established:
                case IncomingTrying:
                case IncomingRinging:
                case IncomingIgnored:
                case IncomingAnswered:
                    return false;
                default:
                    return true;
            }
        }
    }
}
