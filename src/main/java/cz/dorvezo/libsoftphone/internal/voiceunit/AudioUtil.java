/*
 * Turns AudioManager modes, AudioDeviceInfo types, focus changes and device identities into short
 * names for log lines. Each switch-based formatter falls back to a prefixed raw number for values
 * it does not name, so an unlisted mode m is logged as UNKNOWN(m) rather than dropped.
 */
package cz.dorvezo.libsoftphone.internal.voiceunit;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;

/**
 * Readable names of audio constants for the logs.
 */
public final class AudioUtil {
    /**
     * Only static helpers; the private constructor keeps the class from being instantiated.
     */
    private AudioUtil() {
    }

    public static String formatMode(int mode) {
        // INVALID and CURRENT are sentinels outside the real modes, and they are named too, so a
        // mode read back from AudioManager is always readable in logs.
        switch (mode) {
            case AudioManager.MODE_INVALID: return "INVALID";
            case AudioManager.MODE_CURRENT: return "CURRENT";
            case AudioManager.MODE_NORMAL: return "NORMAL";
            case AudioManager.MODE_RINGTONE: return "RINGTONE";
            case AudioManager.MODE_IN_CALL: return "IN_CALL";
            case AudioManager.MODE_IN_COMMUNICATION: return "IN_COMMUNICATION";
            case AudioManager.MODE_CALL_SCREENING: return "CALL_SCREENING";
            case AudioManager.MODE_CALL_REDIRECT: return "CALL_REDIRECT";
            case AudioManager.MODE_COMMUNICATION_REDIRECT: return "COMMUNICATION_REDIRECT";
            default: return "UNKNOWN(" + mode + ")";
        }
    }

    /** Names the device types the audio routes are made of; others by number. */
    public static String formatDeviceInfoType(int type) {
        switch (type) {
            case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE: return "BUILTIN_EARPIECE";
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER: return "BUILTIN_SPEAKER";
            case AudioDeviceInfo.TYPE_WIRED_HEADSET: return "WIRED_HEADSET";
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES: return "WIRED_HEADPHONES";
            case AudioDeviceInfo.TYPE_USB_HEADSET: return "USB_HEADSET";
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO: return "BLUETOOTH_SCO";
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP: return "BLUETOOTH_A2DP";
            case AudioDeviceInfo.TYPE_BLE_HEADSET: return "BLE_HEADSET";
            // Any other type, such as a Bluetooth or USB device not listed above, appears as
            // TYPE(n) with its raw constant.
            default: return "TYPE(" + type + ")";
        }
    }

    public static String formatAudioDeviceProductName(AudioDeviceInfo device) {
        // A product name alone can repeat. Adding the device id tells apart two connected devices
        // with the same name.
        return device.getProductName() + " #" + device.getId();
    }

    public static String formatFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_NONE: return "NONE";
            case AudioManager.AUDIOFOCUS_GAIN: return "GAIN";
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT: return "GAIN_TRANSIENT";
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK: return "GAIN_TRANSIENT_MAY_DUCK";
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE: return "GAIN_TRANSIENT_EXCLUSIVE";
            case AudioManager.AUDIOFOCUS_LOSS: return "LOSS";
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT: return "LOSS_TRANSIENT";
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK: return "LOSS_TRANSIENT_CAN_DUCK";
            // Unlisted focus values appear as FOCUS(n) with the raw value.
            default: return "FOCUS(" + focusChange + ")";
        }
    }
}
