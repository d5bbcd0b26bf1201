/*
 * Bridges engine calls and Android Telecom. Telecom asks for a connection through
 * onCreateIncomingConnection or onCreateOutgoingConnection; createConnection reads the engine call
 * id from the request extras, refuses unknown or finished calls, and stores a CallConnection keyed
 * by the call, which also becomes the current connection. Engine state changes reach
 * onCallStateChanged, because the service registers itself in onCreate, and are mirrored onto the
 * connection until a terminal state ends it and removes it. User actions that Telecom passes to
 * the connection go back to the engine. Telecom's audio state is cached and passed to every
 * AudioStateCallback, and setRoute acts on the current connection.
 */
package cz.dorvezo.libsoftphone.telecom;

import android.telecom.CallAudioState;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.InstanceExt;
import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.support.Listeners;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The Telecom {@link android.telecom.ConnectionService} of the app's calls. While Telecom runs it
 * (a call is in Telecom) its instance is reachable through {@link #getInstance()}, and Telecom owns
 * the call's audio: the route is read from and set on the call's {@link Connection}. Each
 * connection is bound to the engine call {@link TelecomUtil#addCall} named ({@link #EXTRA_CALL_ID}).
 */
public class ConnectionService extends android.telecom.ConnectionService implements Listeners.OnCallStateChanged {
    private static final Log LOG = new Log(ConnectionService.class);

    /** The request extra (a long) with the event id of the engine call a connection is for. */
    public static final String EXTRA_CALL_ID = "cz.dorvezo.libsoftphone.telecom.CALL_ID";

    public interface AudioStateCallback {
        void onCallAudioStateChanged(CallAudioState audioState);
    }

    /**
     * Static handle read by hasInstance, which TelecomUtil.hasExternalCall uses to tell whether a
     * call in Telecom is ours.
     */
    private static ConnectionService sInstance;

    /**
     * Copy-on-write so a callback can unregister while reportCallAudioState is iterating.
     */
    private final Set<AudioStateCallback> mAudioStateCallbacks = new CopyOnWriteArraySet<>();
    /**
     * An entry lives from createConnection until CallConnection.end removes it; state changes for
     * calls with no entry are ignored.
     */
    private final Map<CallEvent, CallConnection> mConnections = new ConcurrentHashMap<>();
    /**
     * The most recently created connection and the target of setRoute; it is cleared only when
     * that same connection ends, so with two calls it points at the later one.
     */
    private CallConnection mConnection;
    private CallAudioState mCallAudioState;

    public static boolean hasInstance() {
        return sInstance != null;
    }

    public static ConnectionService getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        // Registering is what makes onCallStateChanged receive engine call changes while the
        // service lives.
        Application.listeners.register(this);
    }

    @Override
    public void onDestroy() {
        Application.listeners.unregister(this);
        // Cleared only if it still points here, so destroying an older service leaves a newer one
        // reachable.
        if (sInstance == this) {
            sInstance = null;
        }
        super.onDestroy();
    }

    /** The last audio state Telecom reported for the call; null before the first. */
    public CallAudioState getCallAudioState() {
        return mCallAudioState;
    }

    public AudioRoute getCurrentAudioRoute() {
        // Before Telecom reports any audio state, the route is unknown.
        if (mCallAudioState == null) {
            return AudioRoute.Unselected;
        }
        // Example: ROUTE_SPEAKER maps to Speaker; any value not listed here maps to Unselected.
        switch (mCallAudioState.getRoute()) {
            case CallAudioState.ROUTE_EARPIECE: return AudioRoute.Receiver;
            case CallAudioState.ROUTE_SPEAKER: return AudioRoute.Speaker;
            case CallAudioState.ROUTE_BLUETOOTH: return AudioRoute.BluetoothSCO;
            case CallAudioState.ROUTE_WIRED_HEADSET: return AudioRoute.Headset;
            default: return AudioRoute.Unselected;
        }
    }

    public void setRoute(AudioRoute route) {
        // Without a connection there is no Telecom call to route, so the request is only logged.
        if (mConnection == null) {
            LOG.warning("No call to set the audio route %s on", route);
            return;
        }
        mConnection.setAudioRoute(toCallAudioRoute(route));
    }

    private static int toCallAudioRoute(AudioRoute route) {
        switch (route) {
            case Receiver: return CallAudioState.ROUTE_EARPIECE;
            case Speaker: return CallAudioState.ROUTE_SPEAKER;
            // Telecom has a single Bluetooth route, so SCO and A2DP both map to it, and
            // getCurrentAudioRoute maps it back only as BluetoothSCO.
            case BluetoothSCO:
            case BluetoothA2DP: return CallAudioState.ROUTE_BLUETOOTH;
            case Headset: return CallAudioState.ROUTE_WIRED_HEADSET;
            // Unselected and any other route leave Telecom to choose between wired headset and
            // earpiece.
            default: return CallAudioState.ROUTE_WIRED_OR_EARPIECE;
        }
    }

    public void registerAudioStateCallback(AudioStateCallback callback) {
        mAudioStateCallbacks.add(callback);
    }

    public void unregisterAudioStateCallback(AudioStateCallback callback) {
        mAudioStateCallbacks.remove(callback);
    }

    @Override
    public Connection onCreateIncomingConnection(PhoneAccountHandle account, ConnectionRequest request) {
        return createConnection(request, true);
    }

    @Override
    public Connection onCreateOutgoingConnection(PhoneAccountHandle account, ConnectionRequest request) {
        return createConnection(request, false);
    }

    private Connection createConnection(ConnectionRequest request, boolean incoming) {
        // A missing extras bundle or a missing extra gives -1 as the id.
        final long callId = request.getExtras() == null ? -1 : request.getExtras().getLong(EXTRA_CALL_ID, -1);
        final CallEvent call = Instance.Calls.getCall(callId);
        LOG.info("Creating %s connection for %s (call %d)", incoming ? "incoming" : "outgoing", request.getAddress(), callId);
        // A call that is gone or already in a terminal state gets a failed connection with an
        // ERROR cause, and nothing is stored for it.
        if (call == null || Instance.Calls.getState(call).isTerminal()) {
            return Connection.createFailedConnection(new DisconnectCause(DisconnectCause.ERROR, "No such call in progress"));
        }
        final CallConnection connection = new CallConnection(call);
        connection.setAudioModeIsVoip(true);
        connection.setAddress(request.getAddress(), TelecomManager.PRESENTATION_ALLOWED);
        connection.setCallerDisplayName(call.getDisplayName(), TelecomManager.PRESENTATION_ALLOWED);
        // The first state follows the direction Telecom asked for; onCallStateChanged moves the
        // connection on later.
        if (incoming) {
            connection.setRinging();
        } else {
            connection.setDialing();
        }
        mConnections.put(call, connection);
        mConnection = connection;
        return connection;
    }

    /** The engine call's changes reach its connection. */
    @Override
    public void onCallStateChanged(CallEvent call, Call.State state) {
        final CallConnection connection = mConnections.get(call);
        if (connection == null) {
            return;
        }
        // Hold is checked first because a held call is still Established: Established and held
        // gives setOnHold, Established and not held gives setActive.
        if (state == Call.State.Established && InstanceExt.Calls.isLocallyOrRemotelyHeld(call)) {
            connection.setOnHold();
        } else if (state == Call.State.Established) {
            connection.setActive();
        } else if (state.isTerminal()) {
            connection.end(toDisconnectCause(state));
        }
    }

    /**
     * Example: IncomingRejected maps to REJECTED; Error and Unauthorized share ERROR; any other
     * state gives OTHER.
     */
    private static int toDisconnectCause(Call.State state) {
        switch (state) {
            case IncomingMissed: return DisconnectCause.MISSED;
            case IncomingRejected: return DisconnectCause.REJECTED;
            case IncomingAnsweredElsewhere: return DisconnectCause.ANSWERED_ELSEWHERE;
            case Busy: return DisconnectCause.BUSY;
            case Error:
            case Unauthorized: return DisconnectCause.ERROR;
            default: return DisconnectCause.OTHER;
        }
    }

    private void reportCallAudioState(CallAudioState audioState) {
        LOG.info("Call audio state: %s", audioState);
        // Cached before the callbacks run, so getCallAudioState and getCurrentAudioRoute already
        // return the new state inside a callback.
        mCallAudioState = audioState;
        for (AudioStateCallback callback : mAudioStateCallbacks) {
            callback.onCallAudioStateChanged(audioState);
        }
    }

    /**
     * An engine call in Telecom; reports its audio state. Answer, reject and disconnect go to the
     * engine, whose change then comes back through {@link #onCallStateChanged}.
     */
    private class CallConnection extends Connection {
        private final CallEvent mCall;

        CallConnection(CallEvent call) {
            mCall = call;
        }

        @Override
        public void onCallAudioStateChanged(CallAudioState state) {
            reportCallAudioState(state);
        }

        @Override
        public void onAnswer() {
            // The engine answers; the connection becomes active only when the engine then reports
            // Established.
            Instance.Calls.answer(mCall, false);
        }

        @Override
        public void onReject() {
            // Reject, disconnect and abort all hang up the engine call; the connection ends later,
            // when the terminal state comes back.
            Instance.Calls.hangup(mCall);
        }

        @Override
        public void onDisconnect() {
            Instance.Calls.hangup(mCall);
        }

        @Override
        public void onAbort() {
            Instance.Calls.hangup(mCall);
        }

        /**
         * The connection is marked disconnected with its cause, then destroyed, then removed from
         * the map so later changes for the call are ignored; the current connection is cleared
         * only if it is this one.
         */
        private void end(int cause) {
            setDisconnected(new DisconnectCause(cause));
            destroy();
            mConnections.remove(mCall);
            if (mConnection == this) {
                mConnection = null;
            }
        }
    }
}
