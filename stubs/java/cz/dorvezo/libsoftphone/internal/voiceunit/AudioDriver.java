/*
 * Stand-in for the voice unit of the app's native SIP/media engine (not rebuilt): drives the
 * audio managers around calls as the engine does through JNI. Lives in their package because
 * their JNI entry points are package-private.
 */
package cz.dorvezo.libsoftphone.internal.voiceunit;

import android.media.AudioManager;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.internal.BridgeController;

import java.util.Arrays;

public final class AudioDriver {
    private static AudioRouteManager sRoute;
    private static AudioModeManager sMode;
    private static AudioFocusManager sFocus;
    private static BridgeController.Mode sBridgeMode;

    /**
     * Audio starts with the first call in progress and stops after the last one; it is a ringtone's
     * while the calls only ring, a call's from the first answered. The route follows Telecom holding the call.
     */
    public static void onCallsChanged(int callsInProgress) {
        if (callsInProgress > 0 && sRoute == null)
            start();
        else if (callsInProgress == 0 && sRoute != null)
            stop();
        else if (sRoute != null) {
            sRoute.reinitialize();
            if (bridgeMode() != sBridgeMode)
                drive(bridgeMode());
            sRoute.onCallRepositoryChanged();
        }
    }

    private static BridgeController.Mode bridgeMode() {
        return Arrays.stream(Instance.Calls.list()).allMatch(c -> Instance.Calls.getState(c) == Call.State.IncomingRinging)
                ? BridgeController.Mode.Ringtone : BridgeController.Mode.Call;
    }

    /** Sets the route the user asks for; none while no call has audio. */
    public static void setRoute(AudioRoute route) {
        if (sRoute != null)
            sRoute.setRoute(route, true);
    }

    public static AudioRoute getRoute() {
        return sRoute != null ? sRoute.getRoute() : AudioRoute.Unselected;
    }

    private static void start() {
        sRoute = new AudioRouteManager();
        sMode = new AudioModeManager();
        sFocus = new AudioFocusManager();
        sRoute.initialize();
        drive(bridgeMode());
        sRoute.onCallRepositoryChanged();
        Instance.Log.add("audio started (route %s)", sRoute.getRoute());
    }

    /** Takes the focus for the mode (a ringtone's instead of a call's); a call also gets the call audio mode. */
    private static void drive(BridgeController.Mode mode) {
        sBridgeMode = mode;
        sFocus.abandonAudioFocus();
        boolean focus = sFocus.doRequestAudioFocus(mode);
        if (mode == BridgeController.Mode.Call) {
            sMode.initialize();
            sMode.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }
        Instance.Log.add("audio for %s (focus %b)", mode, focus);
    }

    private static void stop() {
        sFocus.abandonAudioFocus();
        sMode.initialize();
        sMode.setMode(AudioManager.MODE_NORMAL);
        sRoute.onCallRepositoryChanged();
        sRoute.deinitialize();
        sRoute = null;
        sMode = null;
        sFocus = null;
        Instance.Log.add("audio stopped");
    }
}
