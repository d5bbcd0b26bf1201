/*
 * Gets the default adapter and a HEADSET profile proxy, listens for SCO audio state and headset
 * connection broadcasts, and passes them to a BluetoothEventReceiver. A failed SCO link goes to
 * the BluetoothSCO listener instead. Three flags follow the link: mRequested is set by
 * startBluetoothRoute and cleared by stopBluetoothRoute, mStarted follows the SCO broadcasts, and
 * mInterrupted marks a drop or failure while the link is still requested. Broadcasts only arrive
 * after registerReceiver has set mReceiver. tearDown undoes registration, the link request and the
 * proxy.
 */
package cz.dorvezo.libsoftphone.internal.voiceunit;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;

import java.util.List;

/**
 * Bluetooth headset audio for the pre-API 31 route managers: starts and stops the SCO link through
 * {@link AudioManager} and reports headset connections and SCO state changes.
 */
public class BluetoothAPI {
    private static final Log LOG = VoiceUnitManager.LOG.scopedFor(BluetoothAPI.class);

    /** Thrown when the device has no Bluetooth adapter. */
    public static class BluetoothUnavailableException extends Exception {
        BluetoothUnavailableException(String message) {
            super(message);
        }
    }

    public interface BluetoothEventReceiver {
        void onBluetoothHeadsetConnected();

        void onBluetoothHeadsetDisconnected();

        void onAudioRouteStarted();

        void onAudioRouteStopped();
    }

    /**
     * The application context and AudioManager are resolved once, when the object is built.
     */
    private final Context mContext = AndroidUtil.getApplicationContext();
    private final AudioManager mAudioManager = AndroidUtil.getSystemService(AudioManager.class);
    private final BluetoothAdapter mAdapter;
    private final BluetoothSCO.Listener mListener;
    /**
     * Set by registerReceiver. tearDown takes a non-null value to mean the broadcast receiver is
     * registered.
     */
    private BluetoothEventReceiver mReceiver;
    /**
     * Filled in asynchronously when the HEADSET proxy connects, so it stays null for a while after
     * construction and again after the service disconnects.
     */
    private BluetoothHeadset mHeadset;
    /** We asked for the SCO link and have not stopped it since. */
    private boolean mRequested;
    /**
     * The SCO link is up, according to the last SCO state broadcast.
     */
    private boolean mStarted;
    /** The requested SCO link went down or failed without us stopping it. */
    private boolean mInterrupted;

    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // One receiver serves both actions. The SCO update is handled and returns first, so
            // only headset connection changes reach the code below. A missing state extra counts
            // as an error.
            if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(intent.getAction())) {
                onScoStateChanged(intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_ERROR));
                return;
            }
            // A missing extra counts as disconnected. Connecting and disconnecting states are
            // ignored. A new headset connection clears mInterrupted, so a link that failed before
            // can be tried again.
            final int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
            if (state == BluetoothProfile.STATE_CONNECTED) {
                mInterrupted = false;
                mReceiver.onBluetoothHeadsetConnected();
            } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
                mReceiver.onBluetoothHeadsetDisconnected();
            }
        }
    };

    private final BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            // Only the HEADSET profile is requested in the constructor, so the proxy handed back
            // is a BluetoothHeadset.
            mHeadset = (BluetoothHeadset) proxy;
        }

        @Override
        public void onServiceDisconnected(int profile) {
            mHeadset = null;
        }
    };

    private BluetoothAPI(BluetoothAdapter adapter, BluetoothSCO.Listener listener) {
        mAdapter = adapter;
        mListener = listener;
        // The proxy is not returned here; it arrives later through mProfileListener.
        adapter.getProfileProxy(mContext, mProfileListener, BluetoothProfile.HEADSET);
    }

    public static BluetoothAPI getInstance(BluetoothSCO.Listener listener) throws BluetoothUnavailableException {
        // getDefaultAdapter returns null on hardware without Bluetooth, which becomes the checked
        // exception below.
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            throw new BluetoothUnavailableException("No Bluetooth adapter");
        }
        return new BluetoothAPI(adapter, listener);
    }

    /** A headset (hands-free) device is connected. */
    public static boolean isBluetoothHeadsetAvailable() {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        try {
            // Short-circuits: no adapter or a disabled one gives false without querying the
            // profile. A SecurityException from the query is caught and also counts as no headset.
            return adapter != null && adapter.isEnabled()
                    && adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
        } catch (SecurityException e) {
            LOG.warning("Cannot read the Bluetooth headset state: %s", e);
            return false;
        }
    }

    public void registerReceiver(BluetoothEventReceiver receiver) {
        mReceiver = receiver;
        // Registered together with the receiver reference. The connection action comes from
        // BluetoothHeadset, so only hands-free profile changes arrive.
        final IntentFilter filter = new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        mContext.registerReceiver(mBroadcastReceiver, filter);
    }

    private void onScoStateChanged(int state) {
        LOG.info("SCO audio state %d (requested %b, started %b)", state, mRequested, mStarted);
        switch (state) {
            case AudioManager.SCO_AUDIO_STATE_CONNECTED:
                mStarted = true;
                mInterrupted = false;
                mReceiver.onAudioRouteStarted();
                break;
            case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
                // A disconnect with no start seen before, for example one reported before any link
                // came up, is ignored. The receiver therefore only hears a stop after a start.
                if (mStarted) {
                    mStarted = false;
                    // Counts as an interruption only while the link is still wanted. Trace: start
                    // sets mRequested; CONNECTED sets mStarted; a drop then gives mStarted false,
                    // mInterrupted true and onAudioRouteStopped.
                    mInterrupted = mRequested;
                    mReceiver.onAudioRouteStopped();
                }
                break;
            case AudioManager.SCO_AUDIO_STATE_ERROR:
                mStarted = false;
                // An error is marked the same way but goes to the SCO listener, not the event
                // receiver, even if the link never started.
                mInterrupted = mRequested;
                mListener.onBluetoothConnectionChanged();
                break;
        }
    }

    public boolean isBluetoothRouteInterrupted() {
        return mInterrupted;
    }

    public boolean isBluetoothRouteStarted() {
        return mStarted;
    }

    public void startBluetoothRoute() {
        // mInterrupted is cleared before asking, so each attempt starts fresh. mStarted only
        // changes when the CONNECTED broadcast arrives.
        mRequested = true;
        mInterrupted = false;
        mAudioManager.startBluetoothSco();
        mAudioManager.setBluetoothScoOn(true);
    }

    public void stopBluetoothRoute() {
        // Cleared before stopping, so the DISCONNECTED broadcast that follows is not taken as an
        // interruption.
        mRequested = false;
        mAudioManager.setBluetoothScoOn(false);
        mAudioManager.stopBluetoothSco();
    }

    /** Every connected headset is a wrist watch. */
    public boolean hasOnlyBluetoothWatch() {
        // The field is read once, so the null check and the query use the same proxy.
        final BluetoothHeadset headset = mHeadset;
        if (headset == null) {
            return false;
        }
        try {
            final List<BluetoothDevice> devices = headset.getConnectedDevices();
            // An empty list gives false, so having no headset does not count as having only a
            // watch. A device without a Bluetooth class counts as not a watch.
            return !devices.isEmpty() && devices.stream().allMatch(device -> device.getBluetoothClass() != null
                    && device.getBluetoothClass().getDeviceClass() == BluetoothClass.Device.WEARABLE_WRIST_WATCH);
        } catch (SecurityException e) {
            LOG.warning("Cannot list Bluetooth headsets: %s", e);
            return false;
        }
    }

    public void tearDown() {
        // Unregisters only if registerReceiver ran, because unregistering a receiver that was
        // never registered throws.
        if (mReceiver != null) {
            mContext.unregisterReceiver(mBroadcastReceiver);
            mReceiver = null;
        }
        // A link still requested is stopped, and that clears mRequested.
        if (mRequested) {
            stopBluetoothRoute();
        }
        if (mHeadset != null) {
            mAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mHeadset);
            mHeadset = null;
        }
    }
}
