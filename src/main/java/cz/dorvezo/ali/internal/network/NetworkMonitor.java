package cz.dorvezo.ali.internal.network;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A light-weight wrapper for network change detection.
 * Just create a monitor and start it; the network change listener
 * is called on every detected change.
 */
public class NetworkMonitor {
    private static final Log LOG = new Log(NetworkMonitor.class);
    private final int[] mTransportTypes;
    private final int[] mCapabilities;
    /**
     * Written from connectivity callbacks and handed out live by getNetworks. Copy-on-write lets
     * readers iterate without locking.
     */
    private Set<Network> mAvailableNetworks = new CopyOnWriteArraySet<>();
    private List<ConnectivityManager.NetworkCallback> mRegisteredCallbacks = new ArrayList<>();
    private final ConnectivityManager mConnectivityManager = AndroidUtil.getSystemService(ConnectivityManager.class);
    private boolean mShouldRequestNetwork;
    private NetworkChangeListener mListener;

    /**
     * @param transportTypes for building the NetworkRequest; null means no matching by transport type
     * @param capabilities for building the NetworkRequest; null means no matching by capabilities
     */
    private NetworkMonitor(int transportTypes[], int[] capabilities, boolean shouldRequestNetwork, NetworkChangeListener listener) {
        mTransportTypes = transportTypes;
        mCapabilities = capabilities;
        mShouldRequestNetwork = shouldRequestNetwork;
        mListener = listener;
    }

    /**
     * Create a network monitor to track cellular networks with internet capability.
     * Call start() to activate it
     */
    public static NetworkMonitor forCellularRequest(NetworkChangeListener listener) {
        LOG.debug("NetworkMonitor: Creating network monitor for cellular request.");
        // requestNetwork asks the system to bring up and keep a matching network, not merely
        // observe one. Cellular also requires INTERNET.
        return new NetworkMonitor(new int[] {NetworkCapabilities.TRANSPORT_CELLULAR}, new int[] {NetworkCapabilities.NET_CAPABILITY_INTERNET}, true, listener);
    }

    /**
     * Create a network monitor to track Wi-Fi, cellular, Ethernet and VPN transports.
     * Call start() to activate it
     */
    public static NetworkMonitor forGeneralInterfaceMonitoring(NetworkChangeListener listener) {
        LOG.debug("NetworkMonitor: Creating network monitor for general interface monitoring.");
        // No capability filter, and registerNetworkCallback only observes without keeping any
        // network up.
        return new NetworkMonitor(new int[] {NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.TRANSPORT_CELLULAR, NetworkCapabilities.TRANSPORT_ETHERNET, NetworkCapabilities.TRANSPORT_VPN}, null, false, listener);
    }

    /**
     * Create a network monitor to track networks with a specific transport type.
     * Call start() to activate it.
     *
     * @param transportType one of the {@link NetworkCapabilities} values of the {@code TRANSPORT_.*} group (without any {@code NET_CAPABILITY_} entries)
     */
    public static NetworkMonitor forTransportTypeRequest(int transportType, NetworkChangeListener listener) {
        // Cellular is routed through forCellularRequest so it also gets the INTERNET capability
        // requirement.
        if (transportType == NetworkCapabilities.TRANSPORT_CELLULAR) {
            return forCellularRequest(listener);
        } else {
            LOG.debug("NetworkMonitor: Creating network monitor for transport type " + transportType + " request.");
            return new NetworkMonitor(new int[] {transportType}, null, true, listener);
        }
    }

    /**
     * Return a collection of [Network] that this monitor currently knows to be available.
     * Note that the set can be empty when there were no changes since the monitor was started.
     */
    public Collection<Network> getNetworks() {
        return mAvailableNetworks;
    }

    /**
     * All listed capabilities are required. A network matches if it has any one of the listed
     * transport types.
     */
    private NetworkRequest buildRequest() {
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        if (mCapabilities != null) {
            for (int capability : mCapabilities) {
                builder.addCapability(capability);
            }
        }
        if (mTransportTypes != null) {
            for (int transportType : mTransportTypes) {
                builder.addTransportType(transportType);
            }
        }
        return builder.build();
    }

    /**
     * Start the network monitor.
     */
    public void start() {
        // Restarting first unregisters everything and clears the known networks, so getNetworks is
        // empty until the next onAvailable.
        LOG.debug("NetworkMonitor[%d@%d]: start", System.identityHashCode(this), Thread.currentThread().getId());
        // avoid registering the callbacks twice when started more than once
        if (!mRegisteredCallbacks.isEmpty()) stop();
        ConnectivityManager.NetworkCallback callback = new NetworkCallback(false);
        if (mShouldRequestNetwork) {
            mConnectivityManager.requestNetwork(buildRequest(), callback);
        } else {
            mConnectivityManager.registerNetworkCallback(buildRequest(), callback);
            // The default-network callback exists only from Android N, and only in observe mode.
            // Networks it reports are added too, even if their transport is not in the request.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                NetworkCallback defaultNetworkCallback = new NetworkCallback(true);
                mConnectivityManager.registerDefaultNetworkCallback(defaultNetworkCallback);
                mRegisteredCallbacks.add(defaultNetworkCallback);
            }
        }
        // Every registered callback must be in this list, because stop unregisters only what is
        // listed here.
        mRegisteredCallbacks.add(callback);
    }

    /**
     * Stop the network monitor.
     */
    public void stop() {
        LOG.debug("NetworkMonitor[%d@%d]: stop", System.identityHashCode(this), Thread.currentThread().getId());
        for (ConnectivityManager.NetworkCallback callback : mRegisteredCallbacks) {
            mConnectivityManager.unregisterNetworkCallback(callback);
        }
        mRegisteredCallbacks.clear();
        // Known networks are forgotten with the callbacks, so a stopped monitor reports none.
        mAvailableNetworks.clear();
    }

    /**
     * mIsDefault only changes the log prefix and whether important events log at info level.
     */
    private class NetworkCallback extends ConnectivityManager.NetworkCallback {
        private final boolean mIsDefault;

        NetworkCallback(boolean isDefault) {
            mIsDefault = isDefault;
        }
        @Override
        public void onAvailable(Network network) {
            logMessage("Network available " + mConnectivityManager.getNetworkInfo(network), true);
            // Availability alone does not notify the listener. Notification follows capability
            // changes, link changes and losses.
            mAvailableNetworks.add(network);
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
            logMessage("onCapabilitiesChanged" + NetworkProps.createForCapabilities(network, networkCapabilities));
            triggerChangeListener();
        }

        @Override
        public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
            logMessage("onLinkPropertiesChanged" + NetworkProps.createForProperties(network, linkProperties));
            triggerChangeListener();
        }

        @Override
        public void onLosing(Network network, int maxMsToLive) {
            logMessage("onLosing" + NetworkProps.createForLoosing(network, maxMsToLive));
        }

        @Override
        public void onLost(Network network) {
            logMessage("onLost" + NetworkProps.createForLost(network), true);
            // Removing a network that was never added is a no-op, and the listener still fires.
            mAvailableNetworks.remove(network);
            triggerChangeListener();
        }

        private void logMessage(String message) {
            logMessage(message, false);
        }

        private void logMessage(String message, boolean important) {
            String formatted = String.format(Locale.ROOT, "%sNetworkMonitor[%d@%d]: %s", mIsDefault ? "Default" : "", System.identityHashCode(NetworkMonitor.this), Thread.currentThread().getId(), message);
            if (mIsDefault && important) {
                LOG.info(formatted);
            } else {
                LOG.debug(formatted);
            }
        }
    }

    private void triggerChangeListener() {
        LOG.debug("NetworkMonitor[%d@%d]: triggerChangeListener; mListener: %d", System.identityHashCode(this), Thread.currentThread().getId(), System.identityHashCode(mListener));
        // The listener must be non-null. It runs on the thread that delivered the callback.
        mListener.onNetworkChangeDetected();
    }
}
