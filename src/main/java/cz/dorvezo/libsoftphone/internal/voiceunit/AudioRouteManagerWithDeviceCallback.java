package cz.dorvezo.libsoftphone.internal.voiceunit;

import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.libsoftphone.data.AudioRoute;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * Route managers that list the routes from the output devices and learn about added or removed
 * devices through an {@link AudioDeviceCallback}.
 */
public abstract class AudioRouteManagerWithDeviceCallback extends AudioRouteManagerApiBase {

    private final AudioRouteEnumerator mAudioRouteEnumerator = audioManager ->
            Arrays.stream(audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS))
                    .map(AudioRoute::fromAudioDeviceInfo)
                    .filter(route -> route != AudioRoute.Unselected)
                    .collect(Collectors.toSet());

    private final AudioDeviceCallback mDeviceCallback = new AudioDeviceCallback() {
        @Override
        public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
            log().info("Audio devices added: %s", describe(addedDevices));
            notifyAvailableRoutesChanged();
        }

        @Override
        public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
            log().info("Audio devices removed: %s", describe(removedDevices));
            notifyAvailableRoutesChanged();
        }
    };

    public AudioRouteManagerWithDeviceCallback(AudioManager audioManager, ApiListener apiListener) {
        super(audioManager, apiListener);
    }

    private static String describe(AudioDeviceInfo[] devices) {
        return Arrays.stream(devices).map(d -> AudioUtil.formatDeviceInfoType(d.getType()))
                .collect(Collectors.joining(","));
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
