package cz.dorvezo.libsoftphone.internal.voiceunit;

import cz.dorvezo.ali.Log;

/**
 * Base of the audio managers the native engine creates. The engine asks {@link #needsInitialization()}
 * and drives the (re/de)initialise lifecycle.
 */
public abstract class VoiceUnitManager {
    static final Log LOG = new Log(VoiceUnitManager.class);

    private boolean mInitialized;

    /**
     * Asked by the native engine before it drives initialize.
     */
    protected abstract boolean needsInitialization();

    /**
     * Subclasses that override this or deinitialize must call super, because reinitialize depends
     * on the flag.
     */
    protected void initialize() {
        mInitialized = true;
    }

    protected void deinitialize() {
        mInitialized = false;
    }

    /** Starts over when initialised; does nothing otherwise. */
    protected void reinitialize() {
        if (mInitialized) {
            // Deinitialize clears the flag before initialize sets it again.
            deinitialize();
            initialize();
        }
    }
}
