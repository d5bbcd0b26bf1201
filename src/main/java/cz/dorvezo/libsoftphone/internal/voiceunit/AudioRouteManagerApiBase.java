/*
 * Holds the AudioManager and the ApiListener that every API-level route manager shares. Subclasses
 * supply the enumerator, while getAvailableRoutes sorts and logs its result and the notify methods
 * pass changes on to the listener. The device callback is built here but only registered by
 * subclasses, so a manager that never registers it gets no notice of added or removed devices.
 * registerListeners and unregisterListeners bracket the time notifications arrive.
 */
package cz.dorvezo.libsoftphone.internal.voiceunit;

import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.data.AudioRoute;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The API-level dependent part of {@link AudioRouteManager}: reads and sets the route and reports
 * route changes to the {@link ApiListener}.
 */
public abstract class AudioRouteManagerApiBase {

    public interface ApiListener {
        void onAvailableRoutesChanged();

        void onRouteChanged();
    }

    private final AudioManager mAudioManager;
    private final ApiListener mApiListener;

    /** Reports added or removed devices as a change of the available routes (subclasses register it). */
    protected final AudioDeviceCallback mDeviceCallback = new AudioDeviceCallback() {
        @Override
        public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
            // Additions and removals end in the same notification. The listener gets no device
            // list and must enumerate the routes again, while the changed devices are only logged.
            log().info("Audio devices added: %s", describe(addedDevices));
            notifyAvailableRoutesChanged();
        }

        @Override
        public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
            log().info("Audio devices removed: %s", describe(removedDevices));
            notifyAvailableRoutesChanged();
        }
    };

    public AudioRouteManagerApiBase(AudioManager audioManager, ApiListener apiListener) {
        mAudioManager = audioManager;
        mApiListener = apiListener;
    }

    private static String describe(AudioDeviceInfo[] devices) {
        // Names each device by its type alone. For example, a wired headset and the speaker give
        // "WIRED_HEADSET,BUILTIN_SPEAKER", and an empty array gives an empty string.
        return Arrays.stream(devices).map(d -> AudioUtil.formatDeviceInfoType(d.getType()))
                .collect(Collectors.joining(","));
    }

    public AudioManager getAudioManager() {
        return mAudioManager;
    }

    protected void notifyAvailableRoutesChanged() {
        mApiListener.onAvailableRoutesChanged();
    }

    protected void notifyAudioRouteChanged() {
        mApiListener.onRouteChanged();
    }

    protected abstract AudioRouteEnumerator getAudioRouteEnumerator();

    protected Set<AudioRoute> getRouteSetFromEnumerator() {
        // The subclass is asked for its enumerator on every call, so a wrapper built inside
        // getAudioRouteEnumerator is rebuilt each time.
        return getAudioRouteEnumerator().enumerate(mAudioManager);
    }

    /** The enumerator's routes in declaration order. */
    public AudioRoute[] getAvailableRoutes() {
        // A set has no order of its own. Sorting makes the same routes give the same array, in the
        // log and for callers, and an empty set gives an empty array.
        final AudioRoute[] routes = getRouteSetFromEnumerator().stream().sorted().toArray(AudioRoute[]::new);
        log().info("Available routes: %s", Arrays.toString(routes));
        return routes;
    }

    public abstract AudioRoute getRoute();

    public abstract void setRoute(AudioRoute route, boolean isExplicitRequestFromUser);

    public abstract boolean hasOnlyBluetoothWatch();

    public abstract void registerListeners();

    public abstract void unregisterListeners();

    /**
     * Empty here; a subclass overrides it when it has something to release.
     */
    public void tearDown() {
    }

    protected abstract Log log();
}
