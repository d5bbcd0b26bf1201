package cz.dorvezo.libsoftphone.data;

/** Answer of the push server to a push test request. */
public enum PushTestScheduleResult {
    /**
     * Two outcomes only; there is no pending or unknown value.
     */
    Success, Failed
}
