package cz.dorvezo.libsoftphone.telecom;

import android.telecom.CallAudioState;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.data.AudioRoute;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The Telecom {@link android.telecom.ConnectionService} of the app's calls. While Telecom runs it
 * (a call is in Telecom) its instance is reachable through {@link #getInstance()}, and Telecom owns
 * the call's audio: the route is read from and set on the call's {@link Connection}.
 */
public class ConnectionService extends android.telecom.ConnectionService {
    private static final Log LOG = new Log(ConnectionService.class);

    public interface AudioStateCallback {
        void onCallAudioStateChanged(CallAudioState audioState);
    }

    private static ConnectionService sInstance;

    private final Set<AudioStateCallback> mAudioStateCallbacks = new CopyOnWriteArraySet<>();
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
    }

    @Override
    public void onDestroy() {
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
        if (mCallAudioState == null) {
            return AudioRoute.Unselected;
        }
        switch (mCallAudioState.getRoute()) {
            case CallAudioState.ROUTE_EARPIECE: return AudioRoute.Receiver;
            case CallAudioState.ROUTE_SPEAKER: return AudioRoute.Speaker;
            case CallAudioState.ROUTE_BLUETOOTH: return AudioRoute.BluetoothSCO;
            case CallAudioState.ROUTE_WIRED_HEADSET: return AudioRoute.Headset;
            default: return AudioRoute.Unselected;
        }
    }

    public void setRoute(AudioRoute route) {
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
            case BluetoothSCO:
            case BluetoothA2DP: return CallAudioState.ROUTE_BLUETOOTH;
            case Headset: return CallAudioState.ROUTE_WIRED_HEADSET;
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
        LOG.info("Creating %s connection for %s", incoming ? "incoming" : "outgoing", request.getAddress());
        final CallConnection connection = new CallConnection();
        connection.setAudioModeIsVoip(true);
        connection.setAddress(request.getAddress(), TelecomManager.PRESENTATION_ALLOWED);
        if (incoming) {
            connection.setRinging();
        } else {
            connection.setDialing();
        }
        mConnection = connection;
        return connection;
    }

    private void reportCallAudioState(CallAudioState audioState) {
        LOG.info("Call audio state: %s", audioState);
        mCallAudioState = audioState;
        for (AudioStateCallback callback : mAudioStateCallbacks) {
            callback.onCallAudioStateChanged(audioState);
        }
    }

    /** A call in Telecom; reports its audio state and ends when Telecom ends it. */
    private class CallConnection extends Connection {
        @Override
        public void onCallAudioStateChanged(CallAudioState state) {
            reportCallAudioState(state);
        }

        @Override
        public void onAnswer() {
            setActive();
        }

        @Override
        public void onReject() {
            end(DisconnectCause.REJECTED);
        }

        @Override
        public void onDisconnect() {
            end(DisconnectCause.LOCAL);
        }

        @Override
        public void onAbort() {
            end(DisconnectCause.CANCELED);
        }

        private void end(int cause) {
            setDisconnected(new DisconnectCause(cause));
            destroy();
            if (mConnection == this) {
                mConnection = null;
            }
        }
    }
}
