/*
 * Observes audio mode changes on API 31 and later through AudioManager's mode-changed listener,
 * delivered on the main executor. Each change is forwarded to the base class instead of being
 * found by polling.
 */
package cz.dorvezo.libsoftphone.internal.voiceunit;

import android.media.AudioManager;
import android.os.Build;

import androidx.annotation.RequiresApi;

import cz.dorvezo.ali.AndroidUtil;

@RequiresApi(Build.VERSION_CODES.S)
public class AudioModeObserverApi31Impl extends AudioModeObserverApiBase implements AudioManager.OnModeChangedListener {
    public AudioModeObserverApi31Impl(Listener listener, AudioManager audioManager) {
        super(listener, audioManager);
    }

    @Override
    protected void startListening() {
        VoiceUnitManager.LOG.info("Starting audio mode observer");
        // Registers this instance; stopListening removes the same instance.
        getAudioManager().addOnModeChangedListener(AndroidUtil.getContext().getMainExecutor(), this);
    }

    @Override
    protected void stopListening() {
        VoiceUnitManager.LOG.info("Stopping audio mode observer");
        getAudioManager().removeOnModeChangedListener(this);
    }

    @Override
    public void onModeChanged(int mode) {
        VoiceUnitManager.LOG.debug("Audio mode changed to %s", AudioUtil.formatMode(mode));
        // Forwards every callback; the base class's listener decides by reading the current mode
        // itself.
        onAudioModeChanged();
    }
}
