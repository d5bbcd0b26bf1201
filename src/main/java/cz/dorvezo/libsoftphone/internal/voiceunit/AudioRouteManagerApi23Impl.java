/*
 * Extends the API 21 route manager in two ways. Headset is added to the parent's routes when any
 * output device maps to it. The shared device callback is registered next to the parent's
 * listeners, so plugging or unplugging a device tells the listener to read the routes again. Log
 * lines go to a log scoped to this class.
 */
package cz.dorvezo.libsoftphone.internal.voiceunit;

import android.media.AudioManager;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.data.AudioRoute;

import java.util.Arrays;
import java.util.Set;

/**
 * The route manager for API 23 to 30: the API 21 routes, plus a wired or USB headset found among
 * the output devices, whose plugging and unplugging changes the available routes.
 */
public class AudioRouteManagerApi23Impl extends AudioRouteManagerApi21Impl {
    private static final Log LOG = VoiceUnitManager.LOG.scopedFor(AudioRouteManagerApi23Impl.class);

    public AudioRouteManagerApi23Impl(AudioManager audioManager, ApiListener apiListener) {
        super(audioManager, apiListener);
    }

    @Override
    protected AudioRouteEnumerator getAudioRouteEnumerator() {
        // The parent's enumerator is wrapped rather than replaced, so every route it finds is kept
        // and this layer can only add Headset.
        final AudioRouteEnumerator base = super.getAudioRouteEnumerator();
        return audioManager -> {
            final Set<AudioRoute> routes = base.enumerate(audioManager);
            // The output devices are scanned again on each enumeration. Adding to a set keeps one
            // Headset entry even when several devices map to it.
            if (Arrays.stream(audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS))
                    .anyMatch(device -> AudioRoute.fromAudioDeviceInfo(device) == AudioRoute.Headset)) {
                routes.add(AudioRoute.Headset);
            }
            return routes;
        };
    }

    @Override
    public void registerListeners() {
        super.registerListeners();
        // The callback runs on AndroidUtil.handler. It is registered after the parent's listeners
        // and unregistered after them in unregisterListeners.
        getAudioManager().registerAudioDeviceCallback(mDeviceCallback, AndroidUtil.handler);
    }

    @Override
    public void unregisterListeners() {
        super.unregisterListeners();
        getAudioManager().unregisterAudioDeviceCallback(mDeviceCallback);
    }

    @Override
    protected Log log() {
        return LOG;
    }
}
