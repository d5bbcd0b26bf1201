/*
 * Drives call audio routing through AudioManager's speakerphone and wired-headset flags plus a
 * BluetoothAPI wrapper for the Bluetooth SCO link. registerListeners lazily builds that wrapper
 * and hooks its receiver. Headset connect and disconnect events then report a change in available
 * routes, and SCO start and stop events report a route change. unregisterListeners tears the
 * wrapper down again. getRoute derives the current route in priority order (SCO, then
 * speakerphone, then wired headset, then earpiece). setRoute flips the Bluetooth and speakerphone
 * switches and then posts a route-changed notification.
 */
package cz.dorvezo.libsoftphone.internal.voiceunit;

import android.media.AudioManager;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.data.AudioRoute;

import java.util.HashSet;
import java.util.Set;

public class AudioRouteManagerApi21Impl extends AudioRouteManagerApiBase implements BluetoothSCO.Listener {
    private static final Log LOG = VoiceUnitManager.LOG.scopedFor(
            AudioRouteManagerApi21Impl.class);

    /**
     * Null until initBT succeeds and again after deInitBt; it also stays null when Bluetooth is
     * unavailable, so every use checks for null first.
     */
    private BluetoothAPI mBluetooth;
    /**
     * The receiver (a plugged-in wired headset instead of it) and speaker routes are always listed;
     * Bluetooth SCO is listed only while a headset is reported available. Duplicates are dropped by
     * the set.
     */
    private final AudioRouteEnumerator mAudioRouteEnumerator = audioManager -> {
        final Set<AudioRoute> routeSet = new HashSet<>();
        routeSet.add(getReceiverRoute());
        routeSet.add(AudioRoute.Speaker);
        if (canUseBluetoothSCO()) {
            routeSet.add(AudioRoute.BluetoothSCO);
        }
        return routeSet;
    };

    public AudioRouteManagerApi21Impl(AudioManager audioManager, ApiListener apiListener) {
        super(audioManager, apiListener);
    }

    @Override
    protected AudioRouteEnumerator getAudioRouteEnumerator() {
        return mAudioRouteEnumerator;
    }

    private AudioRoute getReceiverRoute() {
        return getAudioManager().isWiredHeadsetOn() ? AudioRoute.Headset : AudioRoute.Receiver;
    }

    /**
     * Returns null when BluetoothAPI reports Bluetooth as unavailable. Otherwise it returns a
     * fresh instance with its own event receiver, which initBT stores only while mBluetooth is
     * still null.
     */
    private BluetoothAPI getInitializedBt() {
        BluetoothAPI bluetooth = null;
        try {
            bluetooth = BluetoothAPI.getInstance(this);
            bluetooth.registerReceiver(new BluetoothAPI.BluetoothEventReceiver() {
                @Override
                public void onBluetoothHeadsetConnected() {
                    log().info("onBluetoothHeadsetConnected - triggering onAvailableRoutesChanged.");
                    notifyAvailableRoutesChanged();
                }

                @Override
                public void onBluetoothHeadsetDisconnected() {
                    log().info("onBluetoothHeadsetDisconnected - triggering onAvailableRoutesChanged.");
                    notifyAvailableRoutesChanged();
                }

                @Override
                public void onAudioRouteStarted() {
                    log().info("onAudioRouteStarted - triggering onRouteChanged.");
                    notifyAudioRouteChanged();
                }

                @Override
                public void onAudioRouteStopped() {
                    log().info("onAudioRouteStopped - triggering onRouteChanged.");
                    notifyAudioRouteChanged();
                }

            });
        } catch (BluetoothAPI.BluetoothUnavailableException e) {
            log().warning("getInitializedBt: Failed to initialize bluetooth API, bluetooth is unavailable...");
        }

        return bluetooth;
    }

    /**
     * Does nothing once an instance exists. A failed attempt leaves mBluetooth null, so the next
     * call tries again.
     */
    private void initBT() {
        if (mBluetooth != null) {
            return;
        }
        mBluetooth = getInitializedBt();
    }

    /**
     * Can create the Bluetooth wrapper even while listeners are unregistered, since it calls
     * initBT itself. A request to turn the route on is dropped, with only a warning, when no
     * headset is available or the route is interrupted.
     */
    protected void trySetBluetooth(boolean shouldTurnBluetoothOn)
    {
        initBT();
        if (mBluetooth == null) {
            return;
        }

        if (shouldTurnBluetoothOn) {
            boolean available = BluetoothAPI.isBluetoothHeadsetAvailable();
            if (!available || mBluetooth.isBluetoothRouteInterrupted()) {
                log().warning("Trying to set Bluetooth on, but headset was not connected or route interrupted");
                return;
            }

            log().info("Setting bluetooth route ON");
            mBluetooth.startBluetoothRoute();
        } else {
            log().info("Setting bluetooth route OFF");
            mBluetooth.stopBluetoothRoute();
        }
    }

    /**
     * Always clears the field afterwards, so the next initBT builds a new instance and registers a
     * new receiver.
     */
    protected void deInitBt() {
        if (mBluetooth != null) {
            mBluetooth.tearDown();
        }
        mBluetooth = null;
    }
    
    protected boolean canUseBluetoothSCO() {
        return BluetoothAPI.isBluetoothHeadsetAvailable();
    }

    @Override
    public AudioRoute getRoute() {
        // Checks run in priority order: with SCO started and speakerphone also on, the result is
        // BluetoothSCO. Unselected is never returned.
        if (mBluetooth != null && mBluetooth.isBluetoothRouteStarted()) {
            return AudioRoute.BluetoothSCO;
        } else if (getAudioManager().isSpeakerphoneOn()) {
            return AudioRoute.Speaker;
        } else {
            // The enumerator puts Headset in place of Receiver while a wired headset is on, so
            // this branch reflects the wired-headset flag.
            final Set<AudioRoute> routeSet = getRouteSetFromEnumerator();
            if (routeSet.stream().anyMatch(route -> route == AudioRoute.Headset)) {
                return AudioRoute.Headset;
            }
            return AudioRoute.Receiver;
        }
    }

    @Override
    public void setRoute(AudioRoute route, boolean isExplicitRequestFromUser) {
        // If a wired headset is plugged in and neither speaker nor SCO is active, a Headset
        // request returns here without posting any notification. Because getRoute never yields
        // Unselected, an Unselected request always proceeds.
        if (getRoute() == route) {
            //Already selected.
            return;
        }

        switch (route) {
            case Speaker:  {
                trySetBluetooth(false);
                setSpeakerphone(true);
                // Posting to the handler delivers the notification later, after setRoute has
                // returned, rather than from inside this call.
                AndroidUtil.handler.post(this::notifyAudioRouteChanged);
                break;
            }
            // Unselected, Receiver and Headset all mean "no speaker, no Bluetooth"; whether the
            // earpiece or the wired headset plays is left to the wired-headset state.
            case Unselected:
            case Receiver:
            case Headset: {
                trySetBluetooth(false);
                setSpeakerphone(false);
                AndroidUtil.handler.post(this::notifyAudioRouteChanged);
                break;
            }
            case BluetoothA2DP:
            case BluetoothSCO: {
                // A2DP is handled exactly like SCO. Speakerphone is switched off before the SCO
                // route is started, which is the reverse of the order used in the other cases.
                setSpeakerphone(false);
                trySetBluetooth(true);
                AndroidUtil.handler.post(this::notifyAudioRouteChanged);
                break;
            }
        }
    }

    @Override
    public boolean hasOnlyBluetoothWatch() {
        return mBluetooth != null && mBluetooth.hasOnlyBluetoothWatch();
    }

    // We'll listen for bluetooth connecting and notify AudioChain. We'll also listen
    // for audio routing changes.
    @Override
    public void registerListeners() {
        initBT();
    }

    // Stop listening for relevant system events; also, reset Bluetooth stuff.
    @Override
    public void unregisterListeners() {
        deInitBt();
    }

    @Override
    protected Log log()
    {
        return LOG;
    }

    private void setSpeakerphone(boolean enable) {
        log().info("Setting speakerphone " + (enable ? "ON" : "OFF"));
        getAudioManager().setSpeakerphoneOn(enable);

        // Reads the flag back after setting it, because AudioManager may not apply the change; a
        // mismatch is only logged.
        if (getAudioManager().isSpeakerphoneOn() != enable) {
            log().warning("Speakerphone mode did not change as expected!");
        }
    }

    @Override
    public void tearDown() {

    }
    /**
     * Called through BluetoothSCO.Listener and reported as a route change, not as a change of
     * available routes.
     */
    @Override
    public void onBluetoothConnectionChanged() {
        notifyAudioRouteChanged();
    }
}
