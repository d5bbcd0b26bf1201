/*
 * Robolectric tests of the audio focus, mode and route managers around a call, and of how calls
 * reach Telecom in each call integration mode. setUp starts the app and gives the shadow audio
 * manager an earpiece and a speaker as both output and communication devices. Calls come in
 * through Remote and are driven through Instance.Calls, and idle advances the main looper clock so
 * delayed audio work runs. Some tests lower Build.VERSION.SDK_INT to take older code paths;
 * tearDown restores the level captured when the test instance was built, so later tests see the
 * real one.
 */
package cz.dorvezo.libsoftphone.internal.voiceunit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Looper;
import android.telecom.CallAudioState;
import android.telecom.Connection;
import android.telecom.TelecomManager;

import cz.dorvezo.content.GuiContext;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Remote;
import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.testing.TestApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

/** Audio focus, mode and route managers around a call (Api31 / Api23 / Api21 / ConnectionService); calls in Telecom per phone account mode. */
@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    /**
     * Captured when the test instance is built, before any test alters SDK_INT.
     */
    private final int mSdk = Build.VERSION.SDK_INT;
    private AudioManager mAudio;
    private ShadowAudioManager mShadow;

    @Before
    public void setUp() {
        TestApp.start();
        mAudio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        mShadow = shadowOf(mAudio);
        List<AudioDeviceInfo> devices = List.of(device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE), device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER));
        mShadow.setOutputDevices(devices);
        mShadow.setAvailableCommunicationDevices(devices);
    }

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", mSdk);
    }

    private static AudioDeviceInfo device(int type) {
        return AudioDeviceInfoBuilder.newBuilder().setType(type).build();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The usage in the last focus request tells ringing focus apart from call focus.
     */
    private int focusUsage() {
        return mShadow.getLastAudioFocusRequest().audioFocusRequest.getAudioAttributes().getUsage();
    }

    /** Mode None: Telecom gets no call; the call rings, then takes the call's focus, mode and route once answered. */
    @Test
    public void callRingsThenTakesFocusModeAndRoute() {
        CallEvent call = Remote.incomingCall("acc1", "sip:bob@sip.example.test", "Bob", false);
        // A second of looper time lets ringing focus be requested; the mode stays NORMAL while the
        // call only rings.
        idle(1000);
        assertTrue(telecom("off").getAllIncomingCalls().isEmpty());
        assertEquals(AudioAttributes.USAGE_NOTIFICATION_RINGTONE, focusUsage());
        assertEquals(AudioManager.MODE_NORMAL, mAudio.getMode());
        // Answering switches the mode to IN_COMMUNICATION, which is 3 as the logged "audio mode 3"
        // line shows, and moves focus to voice communication.
        Instance.Calls.answer(call, false);
        idle(1000);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, mAudio.getMode());
        assertEquals(AudioAttributes.USAGE_VOICE_COMMUNICATION, focusUsage());
        assertTrue(Instance.Log.get(), Instance.Log.get().contains("audio mode 3: switch done"));

        // A route manager built during the call lists receiver and speaker from the two devices
        // set up; picking Speaker and then firing the communication-device listener logs a route
        // change, and deinitialize clears the communication device.
        AudioRouteManager route = new AudioRouteManager();
        route.initialize();
        assertArrayEquals(new AudioRoute[]{AudioRoute.Receiver, AudioRoute.Speaker}, route.getAvailableRoutes());
        route.setRoute(AudioRoute.Speaker, true);
        assertEquals(AudioRoute.Speaker, route.getRoute());
        mShadow.callOnCommunicationDeviceChangedListeners(mAudio.getCommunicationDevice());
        idle(100);
        assertTrue(Instance.Log.get().contains("audio route changed"));
        route.deinitialize();
        assertNull(mAudio.getCommunicationDevice());

        // Hanging up returns the mode to NORMAL and abandons the focus request.
        Instance.Calls.hangup(call);
        idle(1000);
        assertEquals(AudioManager.MODE_NORMAL, mAudio.getMode());
        assertNotNull(mShadow.getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void externalCallKeepsTheMode() {
        // Telecom reports a call in progress and the phone-state permission is granted, so the
        // MODE_IN_COMMUNICATION set here outlasts the manager's request for NORMAL.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelecomManager.class)).setIsInCall(true);
        mAudio.setMode(AudioManager.MODE_IN_COMMUNICATION);
        AudioModeManager mode = new AudioModeManager();
        mode.initialize();
        mode.setMode(AudioManager.MODE_NORMAL);
        idle(1000);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, mAudio.getMode());
    }

    @Test
    public void api21And23RoutesWiredAndBluetooth() {
        // API 21-22: a plugged-in wired headset takes the receiver's place
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        // On this older path the headset is read from isWiredHeadsetOn; the route is Headset, and
        // the available routes hold speaker and headset but no receiver.
        mAudio.setWiredHeadsetOn(true);
        AudioRouteManager api21 = new AudioRouteManager();
        api21.initialize();
        assertEquals(AudioRoute.Headset, api21.getRoute());
        assertArrayEquals(new AudioRoute[]{AudioRoute.Speaker, AudioRoute.Headset}, api21.getAvailableRoutes());
        api21.deinitialize();
        mAudio.setWiredHeadsetOn(false);

        // At API 30 routes come from the output devices and the Bluetooth adapter; with only
        // earpiece and speaker the route is Receiver.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        AudioRouteManager route = new AudioRouteManager();
        route.initialize();
        assertEquals(AudioRoute.Receiver, route.getRoute());

        // Replacing the output devices with a wired headset changes the reported route at once,
        // without reinitializing.
        mShadow.setOutputDevices(List.of(device(AudioDeviceInfo.TYPE_WIRED_HEADSET)));
        assertEquals(AudioRoute.Headset, route.getRoute());
        route.setRoute(AudioRoute.Speaker, true);
        assertTrue(mAudio.isSpeakerphoneOn());
        assertEquals(AudioRoute.Speaker, route.getRoute());

        // A connected headset profile adds BluetoothSCO to the list. Choosing it turns
        // speakerphone off, but the route reads BluetoothSCO only after the CONNECTED broadcast,
        // and falls back to the wired headset on DISCONNECTED.
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        assertArrayEquals(new AudioRoute[]{AudioRoute.Receiver, AudioRoute.Speaker, AudioRoute.BluetoothSCO, AudioRoute.Headset},
                route.getAvailableRoutes());
        route.setRoute(AudioRoute.BluetoothSCO, true);
        assertFalse(mAudio.isSpeakerphoneOn());
        sco(AudioManager.SCO_AUDIO_STATE_CONNECTED);
        assertEquals(AudioRoute.BluetoothSCO, route.getRoute());
        sco(AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
        assertEquals(AudioRoute.Headset, route.getRoute());
        route.deinitialize();
    }

    /**
     * Sends the SCO audio state broadcast and idles so the registered receiver runs before the
     * route is read.
     */
    private static void sco(int state) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, state));
        idle(100);
    }

    /**
     * An unmuted audio state with the given route and earpiece plus speaker supported, as Telecom
     * hands to a connection.
     */
    private static CallAudioState audioState(int route) {
        return new CallAudioState(false, route, CallAudioState.ROUTE_EARPIECE | CallAudioState.ROUTE_SPEAKER);
    }

    /** The call integration mode with the permission it needs; Telecom's part is left to the test (the connection it creates). */
    private static ShadowTelecomManager telecom(String mode) {
        // The phone-state permission is granted before the mode is set; the returned shadow lets
        // the test allow the call Telecom was asked for and obtain its connection.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        GuiContext.instance().callIntegrationMode.set(mode);
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelecomManager.class));
    }

    @Test
    public void managedCallRingsInTelecomAndTheConnectionOwnsItsAudio() {
        ShadowTelecomManager telecom = telecom("managed");
        CallEvent call = Remote.incomingCall("acc1", "sip:bob@sip.example.test", "Bob", false);
        // In managed mode the incoming call is handed to Telecom; allowing it yields the
        // connection, which rings.
        Connection connection = telecom.allowIncomingCall(telecom.getOnlyIncomingCall());
        assertEquals(Connection.STATE_RINGING, connection.getState());

        // Answering through the connection establishes the engine call. Focus stays on the
        // ringtone request since no call focus is taken beside Telecom, a route change is logged
        // only once the connection's audio state changes, and after 1200 ms the mode is set to
        // IN_COMMUNICATION anyway.
        connection.onAnswer();
        assertEquals(Call.State.Established, Instance.Calls.getState(call));
        assertEquals(Connection.STATE_ACTIVE, connection.getState());
        assertEquals("no call focus beside Telecom", AudioAttributes.USAGE_NOTIFICATION_RINGTONE, focusUsage());
        assertFalse(Instance.Log.get().contains("audio route changed"));
        connection.onCallAudioStateChanged(audioState(CallAudioState.ROUTE_SPEAKER));
        assertTrue(Instance.Log.get().contains("audio route changed"));
        idle(1200);
        assertEquals("enforced after Telecom's timeout", AudioManager.MODE_IN_COMMUNICATION, mAudio.getMode());

        // Disconnecting through Telecom terminates the engine call.
        connection.onDisconnect();
        assertEquals(Call.State.Terminated, Instance.Calls.getState(call));
        assertEquals(Connection.STATE_DISCONNECTED, connection.getState());
    }

    @Test
    public void bestEffortCallIsPlacedThroughTelecomAndFollowsTheEngine() {
        ShadowTelecomManager telecom = telecom("bestEffort");
        // In bestEffort mode a dialed call is placed through Telecom under the "self-managed"
        // phone account; the connection then follows engine events, dialing first, active once
        // answered and disconnected after hangup.
        CallEvent call = Instance.Calls.dial("5550100", DialAction.VOICE_CALL);
        ShadowTelecomManager.OutgoingCallRecord placed = telecom.getOnlyOutgoingCall();
        assertEquals("self-managed", placed.phoneAccount.getId());
        Connection connection = telecom.allowOutgoingCall(placed);
        assertEquals(Connection.STATE_DIALING, connection.getState());
        Remote.answered(call);
        assertEquals(Connection.STATE_ACTIVE, connection.getState());
        Remote.hungUp(call);
        assertEquals(Connection.STATE_DISCONNECTED, connection.getState());
    }
}
