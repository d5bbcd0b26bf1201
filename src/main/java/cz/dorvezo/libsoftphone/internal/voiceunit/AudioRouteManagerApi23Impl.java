package cz.dorvezo.libsoftphone.internal.voiceunit;

import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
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
    private static final Set<Integer> HEADSET_TYPES = Set.of(AudioDeviceInfo.TYPE_WIRED_HEADSET,
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioDeviceInfo.TYPE_USB_HEADSET);

    private final AudioDeviceCallback mDeviceCallback = new AudioDeviceCallback() {
        @Override
        public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
            notifyAvailableRoutesChanged();
        }

        @Override
        public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
            notifyAvailableRoutesChanged();
        }
    };

    public AudioRouteManagerApi23Impl(AudioManager audioManager, ApiListener apiListener) {
        super(audioManager, apiListener);
    }

    @Override
    protected AudioRouteEnumerator getAudioRouteEnumerator() {
        final AudioRouteEnumerator base = super.getAudioRouteEnumerator();
        return audioManager -> {
            final Set<AudioRoute> routes = base.enumerate(audioManager);
            if (Arrays.stream(audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS))
                    .anyMatch(device -> HEADSET_TYPES.contains(device.getType()))) {
                routes.add(AudioRoute.Headset);
            }
            return routes;
        };
    }

    @Override
    public void registerListeners() {
        super.registerListeners();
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
