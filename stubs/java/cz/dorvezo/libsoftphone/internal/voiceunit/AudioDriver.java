/*
 * Stand-in for the voice unit of the app's native SIP/media engine (not rebuilt): drives the
 * audio managers around calls as the engine does through JNI. Lives in their package because
 * their JNI entry points are package-private.
 */
package cz.dorvezo.libsoftphone.internal.voiceunit;

import android.media.AudioManager;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.libsoftphone.internal.BridgeController;

public final class AudioDriver {
    private static AudioRouteManager sRoute;
    private static AudioModeManager sMode;
    private static AudioFocusManager sFocus;

    /** Audio starts with the first call in progress and stops after the last one. */
    public static void onCallsChanged(int callsInProgress) {
        if (callsInProgress > 0 && sRoute == null)
            start();
        else if (callsInProgress == 0 && sRoute != null)
            stop();
        else if (sRoute != null)
            sRoute.onCallRepositoryChanged();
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
        boolean focus = sFocus.doRequestAudioFocus(BridgeController.Mode.Call);
        sMode.initialize();
        sMode.setMode(AudioManager.MODE_IN_COMMUNICATION);
        sRoute.onCallRepositoryChanged();
        Instance.Log.add("audio started (focus %b, route %s)", focus, sRoute.getRoute());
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
