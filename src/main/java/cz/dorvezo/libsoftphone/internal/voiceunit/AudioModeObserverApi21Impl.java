/*
 * Detects audio mode changes on older API levels by polling AudioManager.getMode every 150 ms on
 * AndroidUtil.handler while listening. mRunning gates rescheduling, and mScheduled keeps at most
 * one poll pending. Each poll compares the read mode with the last one and tells the base class
 * when they differ.
 */
package cz.dorvezo.libsoftphone.internal.voiceunit;

import android.media.AudioManager;

import cz.dorvezo.ali.AndroidUtil;

public class AudioModeObserverApi21Impl extends AudioModeObserverApiBase {
    private static final int POLLING_INTERVAL_MILLIS = 150;

    private boolean mRunning = false;
    private boolean mScheduled = false;
    /**
     * Starts at MODE_INVALID and is not reset on stop, so after a restart the first poll compares
     * against the last mode seen before stopping.
     */
    private int mCurrentAudioMode = AudioManager.MODE_INVALID;

    public AudioModeObserverApi21Impl(Listener listener, AudioManager audioManager) {
        super(listener, audioManager);
    }

    @Override
    protected void startListening() {
        VoiceUnitManager.LOG.info("Starting audio mode observer");

        mRunning = true;
        schedule();
    }

    @Override
    protected void stopListening() {
        VoiceUnitManager.LOG.info("Stopping audio mode observer");

        mRunning = false;
        // Removing the pending poll means no callback runs after stopping, and clearing mScheduled
        // lets the next start post again.
        AndroidUtil.handler.removeCallbacks(mUpdateCallback);
        mScheduled = false;
    }

    private void schedule() {
        if (!mRunning)
            return;

        if (mScheduled)
            return; // effectively limits to one callback being scheduled.

        AndroidUtil.handler.postDelayed(mUpdateCallback, POLLING_INTERVAL_MILLIS);
        mScheduled = true;
    }

    private final Runnable mUpdateCallback = () -> {
        // Cleared first so the schedule call at the end can post the next poll.
        mScheduled = false;
        int newMode = mCurrentAudioMode;
        try {
            newMode = getAudioManager().getMode();
            VoiceUnitManager.LOG.debug("Audio mode: " + AudioUtil.formatMode(newMode));
        } catch (Exception e) {
            VoiceUnitManager.LOG.warning("Failed to get audio mode %s", e);
            // A failed read counts as MODE_INVALID, which itself registers as a change if the last
            // mode was valid.
            newMode = AudioManager.MODE_INVALID;
        }

        if (newMode != mCurrentAudioMode) {
            VoiceUnitManager.LOG.debug("Audio mode changed from %s to %s", AudioUtil.formatMode(mCurrentAudioMode), AudioUtil.formatMode(newMode));
            // This may tear the observer down and clear mRunning, in which case the schedule call
            // below posts nothing.
            onAudioModeChanged();
        }
        mCurrentAudioMode = newMode;

        schedule();
    };
}
