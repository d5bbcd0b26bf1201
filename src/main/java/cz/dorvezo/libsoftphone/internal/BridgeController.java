package cz.dorvezo.libsoftphone.internal;

/** The engine's audio bridge; its modes decide which audio focus is requested. */
public final class BridgeController {
    private BridgeController() {
    }

    public enum Mode {
        /**
         * Only the modes; the enclosing class cannot be instantiated.
         */
        Record, Call, Ringtone, Playback, DTMF
    }
}
