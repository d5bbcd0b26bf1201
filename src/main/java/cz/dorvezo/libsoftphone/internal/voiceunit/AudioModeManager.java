/*
 * Switches the AudioManager mode when native code asks and reports success or failure back through
 * native callbacks. setMode records the target, arms the observer with a 500 ms timeout, and then
 * either sets the mode itself or leaves it to Telecom or to an ongoing in-call mode. The observer
 * answers through the Listener methods; on timeout with the target unmet, a MODE_IN_COMMUNICATION
 * target is retried once with enforcement. Every report ends in deinitialize. mObserver must be
 * created by initialize or reinitialize before a switch reaches it.
 */
package cz.dorvezo.libsoftphone.internal.voiceunit;

import android.media.AudioManager;
import android.os.Build;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.JNI;
import cz.dorvezo.libsoftphone.telecom.ConnectionService;
import cz.dorvezo.libsoftphone.telecom.TelecomUtil;

/**
 * Switches the audio mode of the system AudioManager and reports the result.
 */
public class AudioModeManager extends VoiceUnitManager implements AudioModeObserverApiBase.Listener {

    private static final long MODE_SWITCH_TIMEOUT_MILLIS = 500;

    private final AudioManager mAudioManager;
    private AudioModeObserverApiBase mObserver;
    /**
     * True only during the forced retry, which stops a second timeout from retrying again.
     */
    private boolean mEnforcing = false;
    private int mTargetMode = AudioManager.MODE_NORMAL;

    @JNI
    public AudioModeManager() {
        mAudioManager = AndroidUtil.getSystemService(AudioManager.class);
    }

    @Override
    @JNI
    protected boolean needsInitialization() {
        return false;
    }

    @JNI
    protected void setMode(int mode) {
        setMode(mode, false);
    }

    private void setMode(int mode, boolean enforce) {
        mTargetMode = mode;
        mEnforcing = enforce;

        // Target and enforcement are stored first, so the posted report names the requested mode.
        if (getMode() == mode) {
            // Report an asynchronous success
            AndroidUtil.handler.post(() -> reportResult(true));
            return;
        } else {
            if (mode == AudioManager.MODE_NORMAL && TelecomUtil.hasExternalCall()) {
                LOG.info("Not switching audio mode to normal, because external call was detected...");
                // Not calling reportResult(), so the callbacks are not fired.
                return;
            }
        }

        // Start observing before the mode is switched, so that an early change is not missed.
        mObserver.waitForModeSwitch(MODE_SWITCH_TIMEOUT_MILLIS);

        // Returning here still leaves the timeout armed, e.g. target MODE_IN_COMMUNICATION while
        // in MODE_IN_CALL: after 500 ms the mode still differs, forceSetMode runs, and this check
        // then only warns.
        if (isModeSwitchForbidden()) {
            if (enforce) {
                LOG.warning("Audio mode switch is forbidden, forcing audio mode switch.");
            } else {
                LOG.warning("Audio mode switch is forbidden. Will not change mode.");
                return;
            }
        }

        // The same timeout path applies here: a MODE_IN_COMMUNICATION target that Telecom does not
        // reach in time is later set directly.
        if (ConnectionService.hasInstance()) {
            if (enforce) {
                LOG.warning("Telecom API failed to switch audio mode, forcing audio mode switch.");
            } else {
                // With ConnectionService, the mode is set by Telecom
                LOG.info("Audio mode switch is Telecom API responsibility. Will not change mode.");
                return;
            }
        }

        // set mode via AudioManager
        mAudioManager.setMode(mode);
    }

    private void forceSetMode() {
        setMode(mTargetMode, true);
    }

    @JNI
    protected int getMode() {
        return mAudioManager.getMode();
    }

    private boolean isModeSwitchForbidden() {
        // Only MODE_IN_CALL blocks a switch.
        return mAudioManager.getMode() == AudioManager.MODE_IN_CALL;
    }

    private boolean shouldEnforceTargetMode() {
        // Only a MODE_IN_COMMUNICATION target gets a forced retry after a timeout.
        return mTargetMode == AudioManager.MODE_IN_COMMUNICATION;
    }

    @Override
    public boolean onAudioModeSwitchDetected() {
        // Reads the live mode rather than the value the observer saw, so a change to a different
        // mode keeps the wait going.
        if (mAudioManager.getMode() == mTargetMode) {
            reportResult(true);
            return true; // Unregister the listener.
        }
        return false; // The mode is not correct yet, stay subscribed.
    }

    @Override
    public void onAudioModeSwitchTimeout() {
        // Success if the target was reached late; otherwise one forced retry; otherwise failure,
        // which is also what a second timeout after the retry gives.
        if (mAudioManager.getMode() == mTargetMode) {
            reportResult(true);
        } else {
            if (!mEnforcing && shouldEnforceTargetMode()) {
                forceSetMode();
            } else {
                reportResult(false);
            }
        }
    }

    @JNI
    @Override
    protected void reinitialize() {
        // Only create the observer if there is none yet.
        if (mObserver == null) {
            initialize();
        }
    }

    @JNI
    @Override
    protected void initialize() {
        boolean hasConnectionService = ConnectionService.hasInstance();

        // S and newer get the listener-based observer; older levels poll.
        mObserver = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new AudioModeObserverApi31Impl(this, mAudioManager)
                : new AudioModeObserverApi21Impl(this, mAudioManager);

        LOG.info("Using %s (connection service use: %b)", mObserver.getClass().getSimpleName(), hasConnectionService);
    }

    @JNI
    @Override
    protected void deinitialize() {
        // Clears the target and the retry flag and stops the observer; the observer object itself
        // is kept, so reinitialize won't replace it.
        mTargetMode = AudioManager.MODE_INVALID;
        mEnforcing = false;
        mObserver.tearDown();
    }

    private void reportResult(boolean success) {
        if (success) {
            LOG.info("Mode switch successful, new mode: %s", AudioUtil.formatMode(mTargetMode));
            // The native callback gets mTargetMode before deinitialize resets it to MODE_INVALID;
            // reversing these steps would report MODE_INVALID.
            onModeSwitchSuccess(mTargetMode);
        } else {
            LOG.warning(
                    "Mode switch failed, current mode: %s, desired mode: %s",
                    AudioUtil.formatMode(getMode()),
                    AudioUtil.formatMode(mTargetMode)
            );
            onModeSwitchFailed(mTargetMode);
        }
        deinitialize();
    }

    @JNI
    private native void onModeSwitchFailed(int mode);

    @JNI
    private native void onModeSwitchSuccess(int mode);
}
