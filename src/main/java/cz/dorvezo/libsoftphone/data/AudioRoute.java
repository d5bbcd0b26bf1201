/*
 * Maps an Android audio output device to the call audio route it stands for.
 */
package cz.dorvezo.libsoftphone.data;

import android.media.AudioDeviceInfo;

/** Where call audio is played. */
public enum AudioRoute {
    Receiver, Speaker, BluetoothSCO, BluetoothA2DP, Headset, Unselected;

    /**
     * Several device types share one route: Bluetooth SCO and BLE headsets give BluetoothSCO;
     * wired headsets, wired headphones and USB headsets give Headset; any other type gives
     * Unselected.
     */
    public static AudioRoute fromAudioDeviceInfo(AudioDeviceInfo device) {
        switch (device.getType()) {
            case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
                return Receiver;
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
                return Speaker;
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
            case AudioDeviceInfo.TYPE_BLE_HEADSET:
                return BluetoothSCO;
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
                return BluetoothA2DP;
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
            case AudioDeviceInfo.TYPE_USB_HEADSET:
                return Headset;
            default:
                return Unselected;
        }
    }
}
