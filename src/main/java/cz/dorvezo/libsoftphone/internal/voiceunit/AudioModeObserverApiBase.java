/*
 * Shared timing and lifecycle for audio mode observers. waitForModeSwitch arms a timeout on
 * AndroidUtil.handler and starts the subclass's listening, and subclasses call onAudioModeChanged
 * on each change. The Listener decides whether a change ends the wait; on that, or on timeout,
 * tearDown cancels the timeout and stops listening. isListening keeps startListening and
 * stopListening from running twice in a row.
 */
package cz.dorvezo.libsoftphone.internal.voiceunit;

import android.media.AudioManager;

import cz.dorvezo.ali.AndroidUtil;

public abstract class AudioModeObserverApiBase {
    private final Listener mListener;
    private final Runnable mModeSwitchTimeoutRunnable = this::onModeSwitchTimeout;
    private final AudioManager mAudioManager;
    private boolean isListening = false;

    public interface Listener {
        /**
         * @return true if the observer should stop listening.
         */
        boolean onAudioModeSwitchDetected();

        void onAudioModeSwitchTimeout();
    }

    public AudioModeObserverApiBase(Listener listener, AudioManager audioManager) {
        mListener = listener;
        mAudioManager = audioManager;
    }

    public AudioManager getAudioManager() {
        return mAudioManager;
    }

    /**
     * A repeat call restarts the timeout without restarting listening, e.g. calls 300 ms apart
     * with 500 ms time out 500 ms after the second.
     */
    public void waitForModeSwitch(long timeoutMillis) {
        AndroidUtil.handler.removeCallbacks(mModeSwitchTimeoutRunnable);
        AndroidUtil.handler.postDelayed(mModeSwitchTimeoutRunnable, timeoutMillis);

        if (!isListening) {
            startListening();
        }

        isListening = true;
    }

    /**
     * Tears down before notifying, so the listener can call waitForModeSwitch again, as the forced
     * retry does, and observe afresh.
     */
    private void onModeSwitchTimeout() {
        tearDown();
        mListener.onAudioModeSwitchTimeout();
    }

    /**
     * A false answer keeps listening and keeps the timeout armed.
     */
    protected void onAudioModeChanged() {
        if (mListener.onAudioModeSwitchDetected()) {
            tearDown();
        }
    }

    /**
     * When not listening, only the timeout is cancelled.
     */
    protected void tearDown() {
        AndroidUtil.handler.removeCallbacks(mModeSwitchTimeoutRunnable);
        if (isListening) {
            stopListening();
        }
        isListening = false;
    }

    protected abstract void startListening();

    protected abstract void stopListening();
}
