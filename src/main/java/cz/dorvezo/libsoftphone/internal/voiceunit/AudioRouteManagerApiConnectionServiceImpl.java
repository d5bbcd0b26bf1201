/*
 * Hands audio routing to the app's telecom ConnectionService singleton when calls are integrated
 * with the system telecom framework. getRoute and setRoute forward to that service. Incoming
 * CallAudioState updates are compared with the last stored state, and separate notifications go
 * out for route changes and for changes in the supported route mask. registerListeners adds this
 * object as the service's audio-state callback and, 50 ms later, replays the service's current
 * state so the first notification is not missed.
 */
package cz.dorvezo.libsoftphone.internal.voiceunit;

import android.Manifest;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.media.AudioManager;
import android.telecom.CallAudioState;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.libsoftphone.telecom.ConnectionService;

import java.util.Collection;

/* Specifically tailored for use with SDK 28 /Pie */
public class AudioRouteManagerApiConnectionServiceImpl extends AudioRouteManagerWithDeviceCallback
        implements ConnectionService.AudioStateCallback {
    private static final Log LOG = VoiceUnitManager.LOG.scopedFor(
            AudioRouteManagerApiConnectionServiceImpl.class);


    /**
     * Holds the last CallAudioState that was delivered. It stays null until the first one arrives,
     * and that first arrival triggers both notifications.
     */
    private CallAudioState mCallAudioState = null;

    public AudioRouteManagerApiConnectionServiceImpl(AudioManager audioManager, ApiListener apiListener) {
        super(audioManager, apiListener);
    }

    @Override
    public AudioRoute getRoute() {
        if (!ConnectionService.hasInstance()) {
            log().warning("Could not check real audio route, ConnectionService not available");
            // Without the service there is no real state to read, so Receiver is reported as a
            // fallback.
            return AudioRoute.Receiver;
        }

        return ConnectionService.getInstance().getCurrentAudioRoute();
    }

    @Override
    public void setRoute(AudioRoute route, boolean isExplicitRequestFromUser) {
        final ConnectionService connectionService = ConnectionService.getInstance();
        if (connectionService == null) {
            log().info("Could not set audio route, ConnectionService not available");
            return;
        }

        // The check applies only to automatic requests, when strict priority lists are off and the
        // integration mode is "managed". For example, an automatic switch to Speaker with two
        // supported Bluetooth devices is skipped, while the same request made by the user goes
        // through.
        if (!isExplicitRequestFromUser && !Instance.preferences.strictAudioRoutePriorityLists.get()
                && "managed".equals(Instance.preferences.callIntegrationMode.get())) {

            final CallAudioState callAudioState = ConnectionService.getInstance().getCallAudioState();
            if (callAudioState != null && (callAudioState.getSupportedRouteMask() & CallAudioState.ROUTE_BLUETOOTH) == CallAudioState.ROUTE_BLUETOOTH && callAudioState.getSupportedBluetoothDevices().size() > 1) {
                //With several Bluetooth devices available, an automatic route change is ignored and
                //the managed call subsystem is left to pick the route, which will trigger an update.
                //If this is a user choice, allow the route change.
                log().warning("Will not set auto-selected route, relying on Telecom subsystem.");
                return;
            }
        }

        log().info("Setting audio route %s", route.name());
        connectionService.setRoute(route);
    }

    private boolean isBluetoothWatch(BluetoothDevice device) {
        // Without BLUETOOTH_CONNECT the device class cannot be read, so the device is treated as
        // not a watch.
        if (!AndroidUtil.checkPermission(Manifest.permission.BLUETOOTH_CONNECT)) {
            log().info("Unable to determine device type of " + device.getAddress());
            return false;
        }
        final BluetoothClass bluetoothClass = device.getBluetoothClass();
        final int deviceClass = bluetoothClass.getDeviceClass();
        return deviceClass == BluetoothClass.Device.WEARABLE_WRIST_WATCH;
    }

    /**
     * Returns null when either the service or its current CallAudioState is missing, and callers
     * treat null as "unknown".
     */
    private static Collection<BluetoothDevice> getBluetoothDevices() {
        final ConnectionService instance = ConnectionService.getInstance();
        if (instance == null) {
            return null;
        }
        final CallAudioState callAudioState = instance.getCallAudioState();
        if (callAudioState == null) {
            return null;
        }
        return callAudioState.getSupportedBluetoothDevices();
    }

    @Override
    public boolean hasOnlyBluetoothWatch() {
        Collection<BluetoothDevice> devices = getBluetoothDevices();
        if (devices == null) {
            log().info("Could not check Bluetooth watch state");
            return false;
        }
        // allMatch over an empty collection yields true, so an empty device list counts as "only
        // watches". A single device with unreadable class makes the result false.
        return devices.stream().allMatch(this::isBluetoothWatch);
    }

    @Override
    public void onCallAudioStateChanged(CallAudioState audioState) {
        if (mCallAudioState == null) {
            notifyAvailableRoutesChanged();
            notifyAudioRouteChanged();
        } else {
            // Route and mask are compared independently, so one update can fire either
            // notification, both or neither. A change in the Bluetooth device list that leaves the
            // mask unchanged fires nothing.
            if (audioState.getRoute() != mCallAudioState.getRoute()) {
                notifyAudioRouteChanged();
            }
            if (audioState.getSupportedRouteMask() != mCallAudioState.getSupportedRouteMask()) {
                notifyAvailableRoutesChanged();
            }
        }
        mCallAudioState = audioState;
    }

    @Override
    public void unregisterListeners() {
        super.unregisterListeners();
        if (ConnectionService.hasInstance()) {
            ConnectionService.getInstance().unregisterAudioStateCallback(this);
        }
    }

    @Override
    public void registerListeners() {
        super.registerListeners();
        final ConnectionService instance = ConnectionService.getInstance();
        if (instance == null) {
            log().error("ConnectionService is null, cannot register audio state callback!");
            return;
        }
        instance.registerAudioStateCallback(this);

        //the initial audio state is grabbed after a short delay
        AndroidUtil.handler.postDelayed(() -> {
            if (ConnectionService.hasInstance()) {
                if (ConnectionService.getInstance().getCallAudioState() != null) {
                    onCallAudioStateChanged(ConnectionService.getInstance().getCallAudioState());
                }
            }

        }, 50);
    }

    @Override
    protected Log log() {
        return LOG;
    }
}
