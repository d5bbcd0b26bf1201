/*
 * Builds a point-in-time view of the connected networks, holding one entry per usable address and
 * a merged list of DNS servers. buildNetworkSnapshot does all the work: it walks the given
 * networks with the active network moved to the front, and skips networks that have missing info,
 * no interface name, an unresolved transport, or a cellular transport without internet capability.
 * For each network it keeps, it records every address that is not link-local, with its prefix
 * length, transports and network handle. Name servers are gathered per network, IPv4 before IPv6,
 * into one insertion-ordered set, so servers from earlier networks come first. Provider lets other
 * code hand out a snapshot, which may be null.
 */
package cz.dorvezo.ali.internal.network;

import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class NetworkSnapshot {

    private static final Log LOG = new Log(NetworkSnapshot.class);

    /**
     * Callers must handle a null result, since the annotation allows a missing snapshot.
     */
    public interface Provider {
        @Nullable
        NetworkSnapshot getNetworkSnapshot();
    }

    /**
     * Holds one address of one interface; a network with several usable addresses gives several
     * entries that share name, transports and handle.
     */
    public static class InterfaceInfo {

        private final String mName;
        private final int mTransport;
        private final int mUnderlyingTransport;
        /**
         * Stays zero when built below API 23 (M), where Network.getNetworkHandle is not available.
         */
        private final long mNetworkHandle;
        private final InetAddress mAddress;
        /**
         * Prefix length rather than a dotted netmask, e.g. 24 for an IPv4 /24 or 64 for a typical
         * IPv6 /64.
         */
        private final short mMask;

        public InterfaceInfo(@NonNull String name, int transport, int underlyingTransport,
                             long networkHandle, @NonNull InetAddress address, short mask) {
            this.mName = name;
            this.mTransport = transport;
            this.mUnderlyingTransport = underlyingTransport;
            this.mNetworkHandle = networkHandle;
            this.mAddress = address;
            this.mMask = mask;
        }

        @JNI
        public String getName() {
            return mName;
        }

        @JNI
        public int getTransport() {
            return mTransport;
        }

        @JNI
        public int getUnderlyingTransport() {
            return mUnderlyingTransport;
        }

        public long getNetworkHandle() {
            return mNetworkHandle;
        }

        @JNI
        public InetAddress getAddress() {
            return mAddress;
        }

        @JNI
        public short getMask() {
            return mMask;
        }

    }

    private final List<InterfaceInfo> mNetworkInterfaces;

    private final List<InetAddress> mNameServers;

    /**
     * Stores both lists as given, without copying them.
     */
    public NetworkSnapshot(List<InetAddress> nameServers, List<InterfaceInfo> networkInterfaces) {
        mNetworkInterfaces = networkInterfaces;
        mNameServers = nameServers;
    }

    @NonNull
    public List<InterfaceInfo> getNetworkInterfaces() {
        return mNetworkInterfaces;
    }

    @NonNull
    public List<InetAddress> getNameServers() {
        return mNameServers;
    }

    public static NetworkSnapshot buildNetworkSnapshot(ConnectivityManager connectivityManager, Collection<Network> networks) {
        List<InterfaceInfo> networkInterfaces = new ArrayList<>();
        LinkedHashSet<InetAddress> nameServers = new LinkedHashSet<>();

        // getActiveNetwork exists only from API 23, so on older devices the caller's iteration
        // order is kept unchanged.
        Network activeNetwork = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activeNetwork = connectivityManager.getActiveNetwork();
        }
        if (activeNetwork != null && networks.contains(activeNetwork)) {
            // The LinkedHashSet keeps insertion order and drops the second copy of the active
            // network, e.g. [wifi, cell] with cell active becomes [cell, wifi].
            LinkedHashSet<Network> networkSet = new LinkedHashSet<>();
            // force the active network to be the first one in the collection
            networkSet.add(activeNetwork);
            networkSet.addAll(networks);
            networks = networkSet;
        }

        for (Network network : networks) {
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
            LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
            // Any of the three lookups can return null, for example when the network went away
            // after the collection was made; such a network is skipped without logging.
            if (networkInfo != null && linkProperties != null && networkCapabilities != null) {
                if (networkInfo.isConnected()) {
                    String interfaceName = linkProperties.getInterfaceName();
                    long networkHandle = 0;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        networkHandle = network.getNetworkHandle();
                    }
                    Integer transport = NetworkUtil.resolveNetworkTransport(networkCapabilities);
                    if (interfaceName == null) {
                        LOG.warning("Ignoring unknown network + " + networkInfo);
                        continue;
                    }
                    // A null transport is how the resolver reports a transport this code does not
                    // support.
                    if (transport == null) {
                        LOG.debug("Ignoring network with unsupported transport: " + networkInfo);
                        continue;
                    }
                    // mobile networks without internet capability are skipped
                    if (transport == NetworkCapabilities.TRANSPORT_CELLULAR &&
                            !networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                        LOG.debug("Ignoring mobile network without internet capability: " + networkInfo);
                        continue;
                    }
                    Integer underlyingTransport = NetworkUtil.resolveUnderlyingNetworkTransport(networkCapabilities, transport);

                    // Name servers are collected before the address loop, so a network whose
                    // addresses are all link-local still contributes its DNS servers.
                    extractNameServers(linkProperties, nameServers);
                    for (LinkAddress linkAddress : linkProperties.getLinkAddresses()) {
                        final InetAddress address = linkAddress.getAddress();
                        if (address.isLinkLocalAddress()) {
                            // link-local addresses are skipped
                            continue;
                        }
                        // The prefix length always fits in a short, since it is at most 128 for
                        // IPv6.
                        networkInterfaces.add(new InterfaceInfo(interfaceName, transport, underlyingTransport, networkHandle, address, (short) linkAddress.getPrefixLength()));
                    }
                }
            }
        }

        // Copying the ordered set gives a list without duplicates, in which the first occurrence
        // wins.
        return new NetworkSnapshot(new ArrayList<>(nameServers), networkInterfaces);
    }

    /**
     * Because the target is a set, a server that an earlier network already added keeps its
     * earlier position, and only new servers are appended.
     */
    private static void extractNameServers(LinkProperties linkProperties, Set<InetAddress> nameServers) {
        List<InetAddress> ipv6Servers = new ArrayList<>();
        List<InetAddress> ipv4Servers = new ArrayList<>();
        for (InetAddress nameServer : linkProperties.getDnsServers()) {
            // IPv4 servers go first
            if (nameServer instanceof Inet4Address) {
                ipv4Servers.add(nameServer);
            } else {
                ipv6Servers.add(nameServer);
            }
        }
        nameServers.addAll(ipv4Servers);
        nameServers.addAll(ipv6Servers);
    }

}
