/*
 * Routes call audio through AudioManager's communication-device API. getRoute reads the current
 * communication device. setRoute maps the requested route to a primary AudioDeviceInfo type plus
 * ordered fallback types, tries each in turn, and clears the communication device when none can be
 * set. Listener registration adds an OnCommunicationDeviceChangedListener on top of the device
 * callback that the superclass registers, and every communication-device change is reported as a
 * route change. tearDown also clears the communication device.
 */
package cz.dorvezo.libsoftphone.internal.voiceunit;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.libsoftphone.internal.OEMUtil;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

public class AudioRouteManagerApi31Impl extends AudioRouteManagerWithDeviceCallback implements AudioManager.OnCommunicationDeviceChangedListener {

    private static final Log LOG = VoiceUnitManager.LOG.scopedFor(
            AudioRouteManagerApi31Impl.class);

    public AudioRouteManagerApi31Impl(AudioManager audioManager, ApiListener apiListener) {
        super(audioManager, apiListener);
    }

    @Override
    public AudioRoute getRoute() {
        // A null device means none has been chosen, which maps to Unselected rather than to any
        // concrete route.
        final AudioDeviceInfo device = getAudioManager().getCommunicationDevice();
        if (device == null) {
            log().info("No communication device is currently set.");
            return AudioRoute.Unselected;
        }

        final String productName = AudioUtil.formatAudioDeviceProductName(device);
        final String typeName = AudioUtil.formatDeviceInfoType(device.getType());
        log().info("Current audio route is: %s, type %s", productName, typeName);
        return AudioRoute.fromAudioDeviceInfo(device);
    }

    /**
     * Picks the first available communication device of the given type and returns whether
     * AudioManager accepted it. It returns false right away when no device of that type is listed.
     */
    private boolean trySetCommunicationDevice(int type) {
        final List<AudioDeviceInfo> availableOfType = getAudioManager().getAvailableCommunicationDevices().stream().filter(device -> device.getType() == type).collect(Collectors.toList());
        if (availableOfType.isEmpty()) {
            log().info("Could not set audio route type %s, no such route available", AudioUtil.formatDeviceInfoType(type));
            return false;
        }
        final AudioDeviceInfo selectedDevice;
        // For example, with two SCO devices named "Sport Watch" and "Car Kit", the filter picks
        // "Car Kit". If every SCO device is a watch, the first one listed is used.
        if (type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO && availableOfType.size() > 1) {
            //If there are multiple bluetooth SCO devices, prefer one that is not a watch.
            selectedDevice = availableOfType.stream().filter(device -> !isBtWatch(device)).findFirst().orElseGet(() -> availableOfType.get(0));
        } else {
            selectedDevice = availableOfType.get(0);
        }

        final boolean successfullySet = getAudioManager().setCommunicationDevice(selectedDevice);
        if (successfullySet) {
            // The repeat call after 200 ms happens only on devices flagged by OEMUtil and only for
            // SCO. Its result is only logged, because this method has already returned true.
            if (OEMUtil.probablyNeedsDelayedAudioRouteRegistration() && selectedDevice.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                //It would seem that the method returns true even when it does not work properly.
                //Seems mitigated with even a very small delay.
                AndroidUtil.handler.postDelayed(() -> {
                    final boolean secondTrySuccess = getAudioManager().setCommunicationDevice(selectedDevice);
                    log().info("Setting audio route again to type %s, name %s, result %b", AudioUtil.formatDeviceInfoType(type),
                            AudioUtil.formatAudioDeviceProductName(selectedDevice), secondTrySuccess);
                }, 200);
            }

            log().info("Setting audio route to type %s, name %s", AudioUtil.formatDeviceInfoType(type), AudioUtil.formatAudioDeviceProductName(selectedDevice));
            return true;
        } else {
            log().info("Could not set audio route type %s", AudioUtil.formatDeviceInfoType(type));
            return false;
        }
    }

    @Override
    public void setRoute(AudioRoute route, boolean isExplicitRequestFromUser) {
        // Unselected clears the device before the equality check. That check could otherwise
        // return early, since getRoute also reports Unselected when nothing is set.
        if (route == AudioRoute.Unselected) {
            getAudioManager().clearCommunicationDevice();
            return;
        }

        if (getRoute() == route) {
            //Already selected, return.
            return;
        }

        // Empty by default, so for Receiver and both Bluetooth routes only the primary type is
        // tried.
        List<Integer> backupDeviceTypes = Collections.emptyList();
        final int primaryType;
        switch (route) {
            case Receiver:
                primaryType = AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
                break;
            case Speaker:
                primaryType = AudioDeviceInfo.TYPE_BUILTIN_SPEAKER;
                backupDeviceTypes = List.of(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER_SAFE);
                break;
            case BluetoothSCO:
                primaryType = AudioDeviceInfo.TYPE_BLUETOOTH_SCO;
                break;
            case BluetoothA2DP:
                primaryType = AudioDeviceInfo.TYPE_BLUETOOTH_A2DP;
                break;
            case Headset:
                primaryType = AudioDeviceInfo.TYPE_WIRED_HEADSET;
                backupDeviceTypes = List.of(AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                        AudioDeviceInfo.TYPE_USB_HEADSET);
                break;
            // Any route not listed above falls back to the built-in earpiece.
            default:
                primaryType = AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
        }

        final String primaryTypeName = AudioUtil.formatDeviceInfoType(primaryType);
        log().info("Trying to set audio route %s, selected type %s.", route.name(), primaryTypeName);

        if (trySetCommunicationDevice(primaryType)) {
            //Worked, return.
            return;
        }

        // Fallbacks are tried in list order. For Headset, that means a wired headset first, then
        // wired headphones, then a USB headset, and the first success ends the method.
        for (int backupDeviceType : backupDeviceTypes) {
            log().info("...Trying to connect to backup device type %s", AudioUtil.formatDeviceInfoType(backupDeviceType));
            if (trySetCommunicationDevice(backupDeviceType)) {
                //Worked, return.
                return;
            }
        }

        log().info("Setting audio route %s failed, resetting routing configuration", route.name());
        // When the primary and all fallbacks fail, clearing the device returns routing to the
        // system's own choice instead of leaving an earlier selection in place.
        getAudioManager().clearCommunicationDevice();
    }

    /**
     * Case-insensitive substring test on the product name, so "Sport WATCH 2" counts as a watch
     * and "Car Kit" does not.
     */
    public boolean isBtWatch(AudioDeviceInfo device) {
        return device.getProductName().toString().toLowerCase(Locale.ROOT).contains("watch");
    }

    @Override
    public boolean hasOnlyBluetoothWatch() {
        final List<AudioDeviceInfo> bluetoothDevices = getAudioManager().getAvailableCommunicationDevices().stream().filter(device -> device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO).collect(Collectors.toList());
        long totalDeviceCount = bluetoothDevices.size();

        // With no SCO devices the answer is false, not a vacuous true. With two SCO devices that
        // are both watches, watchCount 2 equals totalDeviceCount 2, so the result is true.
        if (totalDeviceCount == 0) {
            return false;
        }

        final long watchCount = bluetoothDevices.stream()
                .filter(this::isBtWatch)
                .count();

        final boolean onlyBtWatch = watchCount == totalDeviceCount;
        log().info("Device has only Bluetooth watch status: %b", onlyBtWatch);
        return onlyBtWatch;
    }

    @Override
    public void tearDown() {
        super.tearDown();
        getAudioManager().clearCommunicationDevice();
    }

    @Override
    public void unregisterListeners() {
        super.unregisterListeners();
        getAudioManager().removeOnCommunicationDeviceChangedListener(this);
    }

    @Override
    public void registerListeners() {
        super.registerListeners();
        // Uses the main executor, so onCommunicationDeviceChanged runs on the main thread.
        getAudioManager().addOnCommunicationDeviceChangedListener(
                AndroidUtil.getContext().getMainExecutor(), this);
    }

    @Override
    protected Log log() {
        return LOG;
    }

    @Override
    public void onCommunicationDeviceChanged(AudioDeviceInfo device) {

        if (device == null) {
            log().info("Communication device setting has been reset.");
        } else {
            final String typeName = AudioUtil.formatDeviceInfoType(device.getType());
            final String productName = AudioUtil.formatAudioDeviceProductName(device);
            log().info("Communication device changed to type %s, name %s", typeName, productName);
        }

        // Notifies on every change, including a reset to null, without comparing against the
        // previous device.
        notifyAudioRouteChanged();
    }
}
