/*
 * Requests and releases system audio focus for a BridgeController.Mode and reports focus changes
 * to native code. The API field picks the AudioFocusRequest path from O onward and the stream-type
 * path before it. Both paths map the mode to a focus gain plus a stream type or usage, and skip
 * the request when the mode has no mapping. mAudioFocusGranted is set from the request result and
 * then kept current by FocusChangeListener callbacks, which also call the native hooks. While a
 * ConnectionService instance exists, requests are skipped and reported as granted.
 */
package cz.dorvezo.libsoftphone.internal.voiceunit;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.JNI;
import cz.dorvezo.libsoftphone.internal.BridgeController;
import cz.dorvezo.libsoftphone.telecom.ConnectionService;

class AudioFocusManager extends VoiceUnitManager {
    /**
     * Chosen once per instance; Api26 extends Api21, so a single field type serves both paths.
     */
    private final Api21 API = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Api26() : new Api21();
    private final FocusChangeListener mFocusChangeListener = new FocusChangeListener();
    private final AudioManager mAudioManager;
    /**
     * Written by doRequestAudioFocus, abandonAudioFocus and both focus callbacks; read by
     * hasAudioFocus.
     */
    private boolean mAudioFocusGranted;

    @JNI
    public AudioFocusManager() {
        mAudioManager = (AudioManager) AndroidUtil.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    @JNI
    protected boolean needsInitialization() {
        return false;
    }

    @JNI
    boolean hasAudioFocus() {
        return mAudioFocusGranted;
    }

    @JNI
    boolean doRequestAudioFocus(@NonNull BridgeController.Mode mode) {
        // Returns true without asking the system and without changing mAudioFocusGranted, so
        // hasAudioFocus keeps its previous value.
        if (ConnectionService.hasInstance()) {
            return true;
        }

        // With delayed focus gain on O and later, a delayed answer counts as not granted here; the
        // later AUDIOFOCUS_GAIN callback then sets the flag through onAudioFocusGranted.
        mAudioFocusGranted = API.requestAudioFocus(mode);
        return mAudioFocusGranted;
    }

    @JNI
    void abandonAudioFocus() {
        // The flag is cleared whether or not a request is currently held.
        mAudioFocusGranted = false;
        API.abandonAudioFocus();
    }

    /**
     * Called from FocusChangeListener; the flag is updated before native code is notified, so a
     * native query during the call already sees the new state.
     */
    private void onAudioFocusGranted() {
        LOG.info("AudioFocus: Audio focus GRANTED");
        mAudioFocusGranted = true;
        native_onAudioFocusGranted();
    }

    private void onAudioFocusLost() {
        LOG.info("AudioFocus: Audio focus LOST");
        mAudioFocusGranted = false;
        native_onAudioFocusLost();
    }

    @JNI
    protected native void native_onAudioFocusGranted();

    @JNI
    protected native void native_onAudioFocusLost();

    private class Api21 {
        public boolean requestAudioFocus(@NonNull BridgeController.Mode mode) {
            int streamType = getStreamType(mode);
            int focusGain = getFocusGainForMode(mode);

            // -1 from either mapping means the mode has no focus behaviour, and nothing is
            // requested.
            if (streamType == -1 || focusGain == -1) {
                LOG.debug("Not requesting focus for mode %s", mode.name());
                return false;
            }

            return mAudioManager.requestAudioFocus(mFocusChangeListener, streamType, focusGain) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        public void abandonAudioFocus() {
            mAudioManager.abandonAudioFocus(mFocusChangeListener);
        }

        /**
         * DTMF asks for focus that lets other apps duck; modes not listed return -1.
         */
        int getFocusGainForMode(@NonNull BridgeController.Mode mode) {
            switch (mode) {
                case Record:
                case Call:
                case Ringtone:
                case Playback:
                    return AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;
                case DTMF:
                    return AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK;
            }

            return -1;
        }

        /**
         * Modes not listed return -1, which blocks the request on the pre-O path.
         */
        int getStreamType(@NonNull BridgeController.Mode mode) {
            switch (mode) {
                case Record:
                case Playback:
                    return AudioManager.STREAM_MUSIC;
                case Call:
                    return AudioManager.STREAM_VOICE_CALL;
                case Ringtone:
                    return AudioManager.STREAM_RING;
                case DTMF:
                    return AudioManager.STREAM_DTMF;
            }

            return -1;
        }

        /**
         * Only Call and Ringtone may receive focus later instead of failing at once; this is used
         * only on the O and later path.
         */
        boolean acceptsDelayedFocusGain(@NonNull BridgeController.Mode mode) {
            switch (mode) {
                case Call:
                case Ringtone:
                    return true;
            }
            return false;
        }
    }

    private class Api26 extends Api21 {
        /**
         * Keeps the last built request so that abandoning passes the same object the system
         * received; null when none is held.
         */
        AudioFocusRequest mCurrentRequest;

        @Override
        public boolean requestAudioFocus(@NonNull BridgeController.Mode mode) {
            AudioFocusRequest.Builder builder = createRequestForMode(mode);
            if (builder == null) {
                return false;
            }
            // Replaces any earlier request object even if that one was never abandoned.
            mCurrentRequest = builder.build();

            return mAudioManager.requestAudioFocus(mCurrentRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void abandonAudioFocus() {
            if (mCurrentRequest != null)
                mAudioManager.abandonAudioFocusRequest(mCurrentRequest);

            mCurrentRequest = null;
        }

        /**
         * Returns null when the mode has no focus gain or no usage mapping; otherwise the builder
         * carries usage, content type, the shared listener and the delayed-gain flag.
         */
        private AudioFocusRequest.Builder createRequestForMode(@NonNull BridgeController.Mode mode) {
            int focusGain = getFocusGainForMode(mode);
            int usage = getUsageForMode(mode);

            if ((focusGain == -1) || (usage == -1)) {
                LOG.debug("Not requesting focus for mode %s", mode.name());
                return null;
            }

            AudioAttributes.Builder attrBuilder = new AudioAttributes.Builder();
            attrBuilder.setUsage(usage);
            attrBuilder.setContentType(getContentTypeForMode(mode));

            AudioFocusRequest.Builder requestBuilder = new AudioFocusRequest.Builder(focusGain);
            requestBuilder.setAudioAttributes(attrBuilder.build());
            requestBuilder.setOnAudioFocusChangeListener(mFocusChangeListener);
            requestBuilder.setAcceptsDelayedFocusGain(acceptsDelayedFocusGain(mode));

            return requestBuilder;
        }

        /**
         * Modes not listed return -1, which makes createRequestForMode return null.
         */
        int getUsageForMode(@NonNull BridgeController.Mode mode) {
            switch (mode) {
                case Ringtone:
                    return AudioAttributes.USAGE_NOTIFICATION_RINGTONE;
                case Playback:
                case Record:
                    return AudioAttributes.USAGE_MEDIA;
                case DTMF:
                    return AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING;
                case Call:
                    return AudioAttributes.USAGE_VOICE_COMMUNICATION;
            }
            return -1;
        }

        /**
         * Unlisted modes fall back to CONTENT_TYPE_UNKNOWN instead of blocking the request.
         */
        int getContentTypeForMode(@NonNull BridgeController.Mode mode) {
            switch (mode) {
                case Playback:
                case Ringtone:
                    return AudioAttributes.CONTENT_TYPE_MUSIC;
                case Call:
                case Record:
                    return AudioAttributes.CONTENT_TYPE_SPEECH;
                case DTMF:
                    return AudioAttributes.CONTENT_TYPE_SONIFICATION;
            }

            return AudioAttributes.CONTENT_TYPE_UNKNOWN;
        }
    }

    private class FocusChangeListener implements AudioManager.OnAudioFocusChangeListener {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    onAudioFocusGranted();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    // Falls through into the ducking case's break, so both loss cases end there
                    // without reaching default.
                    onAudioFocusLost();
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    // Ducking is not handled
                    break;
                default:
                    // Any other value, such as a transient gain, is only logged and changes no
                    // state.
                    LOG.info("AudioFocus: Unhandled focus change value: " + AudioUtil.formatFocusChange(focusChange));
            }
        }
    }
}
