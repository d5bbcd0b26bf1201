/*
 * Builds the route set straight from the current output devices, maps each one to an AudioRoute
 * and drops those that map to Unselected. It registers the base class's device callback, so any
 * added or removed device makes the listener enumerate again. Route selection and the watch check
 * are left to subclasses.
 */
package cz.dorvezo.libsoftphone.internal.voiceunit;

import android.media.AudioManager;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.libsoftphone.data.AudioRoute;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * Route managers that list the routes from the output devices and learn about added or removed
 * devices through the device callback.
 */
public abstract class AudioRouteManagerWithDeviceCallback extends AudioRouteManagerApiBase {

    /**
     * One enumerator serves the manager's whole life. For example, a speaker, an earpiece and a
     * device that maps to Unselected give a set of two routes. toSet also merges devices that map
     * to the same route.
     */
    private final AudioRouteEnumerator mAudioRouteEnumerator = audioManager ->
            Arrays.stream(audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS))
                    .map(AudioRoute::fromAudioDeviceInfo)
                    .filter(route -> route != AudioRoute.Unselected)
                    .collect(Collectors.toSet());

    public AudioRouteManagerWithDeviceCallback(AudioManager audioManager, ApiListener apiListener) {
        super(audioManager, apiListener);
    }

    @Override
    protected AudioRouteEnumerator getAudioRouteEnumerator() {
        return mAudioRouteEnumerator;
    }

    @Override
    public void registerListeners() {
        getAudioManager().registerAudioDeviceCallback(mDeviceCallback, AndroidUtil.handler);
    }

    @Override
    public void unregisterListeners() {
        getAudioManager().unregisterAudioDeviceCallback(mDeviceCallback);
    }
}
