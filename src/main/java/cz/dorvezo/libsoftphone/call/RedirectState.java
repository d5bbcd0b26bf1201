package cz.dorvezo.libsoftphone.call;

/**
 * Progress of a transfer: nothing going on, the call to transfer chosen, the target chosen too.
 */
public enum RedirectState {
    Idle, SourceAssigned, TargetAssigned
}
