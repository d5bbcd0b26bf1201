package cz.dorvezo.ali.internal.network;

import android.net.NetworkCapabilities;

/** Snapshot transports: the NetworkCapabilities TRANSPORT_ value of cellular (0), Wi-Fi, Ethernet or VPN. */
final class NetworkUtil {

    /**
     * Order matters: VPN is checked first because a VPN network also reports the transport it runs
     * over. Cellular comes next.
     */
    private static final int[] SUPPORTED = {NetworkCapabilities.TRANSPORT_VPN, NetworkCapabilities.TRANSPORT_CELLULAR,
            NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.TRANSPORT_ETHERNET};

    private NetworkUtil() {
    }

    /** @return the transport (VPN before the transport it runs over), or null when none is supported */
    static Integer resolveNetworkTransport(NetworkCapabilities capabilities) {
        for (int transport : SUPPORTED) {
            if (capabilities.hasTransport(transport)) return transport;
        }
        return null;
    }

    /** @return for a VPN the transport it runs over when known, else the transport itself */
    static Integer resolveUnderlyingNetworkTransport(NetworkCapabilities capabilities, Integer transport) {
        if (transport != NetworkCapabilities.TRANSPORT_VPN) return transport;
        for (int underlying : SUPPORTED) {
            // Skips VPN itself and returns the first other supported transport, so VPN over Wi-Fi
            // gives Wi-Fi.
            if (underlying != transport && capabilities.hasTransport(underlying)) return underlying;
        }
        return transport;
    }
}
