package cz.dorvezo.libsoftphone.call;

/** Progress of a transfer: nothing going on, or its target chosen. */
public enum RedirectState {
    /**
     * TargetAssigned holds while neither the source call nor the target call is terminal.
     */
    Idle, TargetAssigned
}
