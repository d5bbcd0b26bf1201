/*
 * Describes one network change as an immutable value. Each factory stamps a Reason and fills only
 * the field that reason uses, and format renders the value as one log line. NetworkMonitor's
 * callbacks concatenate these objects onto their log labels, which calls toString and so format.
 * Capability names come from a table built once, when the interface initializes, by the Api class
 * that matches the running platform; each Api subclass adds the constants of its level to its
 * parent's map.
 */
package cz.dorvezo.ali.internal.network;

import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;

import cz.dorvezo.commons.util.CollectionUtil;

import java.net.Inet4Address;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Class consolidating the part of components of Android's networking
 * classes relevant for network change detection.
 */
public interface NetworkProps {
    /**
     * Decides which of the optional getters below carries data; format switches on it.
     */
    Reason getReason();
    /**
     * The NetworkCapabilities;
     * null unless the reason is CapabilitiesChanged
     */
    NetworkCapabilities getNetworkCapabilities();
    /**
     * The LinkProperties;
     * null unless the reason is LinkPropertiesChanged
     */
    LinkProperties getLinkProperties();
    /**
     * The maxMsToLive;
     * null for non-Loosing reason
     */
    Integer getMaxMsToLive();

    /**
     * The Network the change relates to.
     */
    Network getNetwork();

    /**
     * Carries only the network; the capabilities, link properties and maxMsToLive getters return
     * null.
     */
    public static NetworkProps createForAvailable(Network network) {
        return create(Reason.BecameAvailable, network, null, null, null);
    }

    public static NetworkProps createForLost(Network network) {
        return create(Reason.BecameLost, network, null, null, null);
    }

    public static NetworkProps createForCapabilities(Network network, NetworkCapabilities networkCapabilities) {
        return create(Reason.CapabilitiesChanged, network, networkCapabilities, null, null);
    }

    public static NetworkProps createForProperties(Network network, LinkProperties linkProperties) {
        return create(Reason.LinkPropertiesChanged, network, null, linkProperties, null);
    }

    public static NetworkProps createForLoosing(Network network, int maxMsToLive) {
        return create(Reason.Loosing, network, null, null, maxMsToLive);
    }

    /**
     * Captures the arguments in an anonymous implementation without checks, so callers must keep
     * the reason consistent with the non-null field; the per-reason factories above do so.
     */
    public static NetworkProps create(Reason reason, Network network, NetworkCapabilities networkCapabilities, LinkProperties linkProperties, Integer maxMsToLive) {
        return new NetworkProps() {
            @Override
            public Reason getReason() {
                return reason;
            }

            @Override
            public Network getNetwork() {
                return network;
            }

            @Override
            public NetworkCapabilities getNetworkCapabilities() {
                return networkCapabilities;
            }

            @Override
            public LinkProperties getLinkProperties() {
                return linkProperties;
            }

            @Override
            public Integer getMaxMsToLive() {
                return maxMsToLive;
            }

            @Override
            public String toString() {
                return format(this);
            }
        };
    }

    /**
     * Starts with a space because callers append the result straight after a label, e.g. "onLost
     * <network>: lost". Network and reason must be non-null: a null network throws at the append
     * and a null reason at the switch.
     */
    public static String format(NetworkProps props) {
        if (props == null) return "null";
        String prefix = " ";
        StringBuilder buf = new StringBuilder();
        buf.append(prefix).append(props.getNetwork().toString()).append(": ");
        switch (props.getReason()) {
            case BecameAvailable: {
                buf.append("available");
                break;
            }
            case BecameLost: {
                buf.append("lost");
                break;
            }
            // The capabilities of a network changed
            case CapabilitiesChanged: {
                NetworkCapabilities networkCapabilities = props.getNetworkCapabilities();
                buf.append("caps:");
                // Lists the names of every capability in the table that the network reports,
                // comma-joined in the table's iteration order. Capabilities missing from the table
                // are left out.
                buf.append(sCapabilityNames.entrySet().stream().filter(c -> networkCapabilities.hasCapability(c.getKey())).map(Map.Entry::getValue).collect(Collectors.joining(",")));
                buf.append(" up:").append(networkCapabilities.getLinkUpstreamBandwidthKbps());
                buf.append("kBps down:").append(networkCapabilities.getLinkDownstreamBandwidthKbps());
                // getSignalStrength exists from API 29, so older platforms omit the strength part.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    buf.append("kBps str:").append(networkCapabilities.getSignalStrength()).append("dBm");
                }
                break;
            }
            // The link properties of a network changed
            case LinkPropertiesChanged: {
                LinkProperties linkProperties = props.getLinkProperties();
                buf.append("link");
                buf.append(" iface:").append(linkProperties.getInterfaceName());
                buf.append(" addrs:").append(linkProperties.getLinkAddresses().stream().map(LinkAddress::toString).collect(Collectors.joining(",")));
                buf.append(" dom:").append(linkProperties.getDomains());
                // getDhcpServerAddress exists from API 30 and returns null when the link has no
                // DHCP server, so the field appears only when both hold.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    Inet4Address dhcpServerAddr = linkProperties.getDhcpServerAddress();
                    if (dhcpServerAddr != null) {
                        buf.append(" dhcp:").append(dhcpServerAddr);
                    }
                }
                // Each route prints as destination-via-gateway-dev-interface, with "default" in
                // place of the destination for a default route, e.g.
                // default-via-<gateway>-dev-<interface>.
                buf.append(" route:").append(
                        linkProperties.getRoutes().stream().map(r -> {
                            StringBuilder buf2 = new StringBuilder();
                            if (r.isDefaultRoute()) {
                                buf2.append("default");
                            } else {
                                buf2.append(r.getDestination().toString());
                            }
                            buf2.append("-via-").append(r.getGateway().toString());
                            buf2.append("-dev-").append(r.getInterface());
                            return buf2.toString();
                        }).collect(Collectors.joining(",")));
                // DNS servers are printed with their toString and joined by commas; an empty list
                // leaves "dns:" with nothing after it.
                buf.append(" dns:").append(linkProperties.getDnsServers().stream().map(Object::toString).collect(Collectors.joining(",")));
                break;
            }
            case Loosing: {
                // createForLoosing boxes its int, so the value is set there. A Loosing value made
                // through create with a null maxMsToLive prints "null".
                buf.append("loosing").append(" in ").append(props.getMaxMsToLive()).append("ms");
                break;
            }
        }
        return buf.toString();
    }

    /**
     * Each value selects one branch of format. The switch has no default, so a new value would add
     * nothing after the network prefix.
     */
    public enum Reason {
        /**
         * A network became available.
         */
        BecameAvailable,
        /**
         * The capabilities of a network changed.
         */
        CapabilitiesChanged,
        /**
         * The link properties of a network changed.
         */
        LinkPropertiesChanged,
        /**
         * The network is about to be lost.
         */
        Loosing,
        /**
         * A network was lost.
         */
        BecameLost;
    }

    /**
     * Capability name table for API 21, the base of a chain in which each subclass overrides
     * getCapabilityNames to merge its own level's constants into super's map via
     * CollectionUtil.merge.
     */
    static class Api21 {

        public Map<Integer, String> getCapabilityNames() {
            return Map.ofEntries(
                    Map.entry(NetworkCapabilities.NET_CAPABILITY_CBS, "CBS"),
                    Map.entry(NetworkCapabilities.NET_CAPABILITY_DUN, "DUN"),
                    Map.entry(NetworkCapabilities.NET_CAPABILITY_EIMS, "EIMS"),
                    Map.entry(NetworkCapabilities.NET_CAPABILITY_FOTA, "FOTA"),
                    Map.entry(NetworkCapabilities.NET_CAPABILITY_IA, "IA"),
                    Map.entry(NetworkCapabilities.NET_CAPABILITY_IMS, "IMS"),
                    Map.entry(NetworkCapabilities.NET_CAPABILITY_INTERNET, "INTERNET"),
                    Map.entry(NetworkCapabilities.NET_CAPABILITY_MMS, "MMS"),
                    Map.entry(NetworkCapabilities.NET_CAPABILITY_NOT_METERED, "NOT_METERED"),
                    Map.entry(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED, "NOT_RESTRICTED"),
                    Map.entry(NetworkCapabilities.NET_CAPABILITY_NOT_VPN, "NOT_VPN"),
                    Map.entry(NetworkCapabilities.NET_CAPABILITY_RCS, "RCS"),
                    Map.entry(NetworkCapabilities.NET_CAPABILITY_SUPL, "SUPL"),
                    Map.entry(NetworkCapabilities.NET_CAPABILITY_TRUSTED, "TRUSTED"),
                    Map.entry(NetworkCapabilities.NET_CAPABILITY_WIFI_P2P, "WIFI_P2P"),
                    Map.entry(NetworkCapabilities.NET_CAPABILITY_XCAP, "XCAP"));
        }
    }

    static class Api23 extends Api21 {

        @Override
        public Map<Integer, String> getCapabilityNames() {
            // Adds the two capability constants introduced in API 23 to the API 21 names.
            return CollectionUtil.<Integer, String>merge(super.getCapabilityNames(),
                    Map.entry(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL, "CAPTIVE_PORTAL"),
                    Map.entry(NetworkCapabilities.NET_CAPABILITY_VALIDATED, "VALIDATED"));

        }
    }

    static class Api28 extends Api23 {

        @Override
        public Map<Integer, String> getCapabilityNames() {
            return CollectionUtil.<Integer, String>merge(super.getCapabilityNames(),
                    Map.entry(NetworkCapabilities.NET_CAPABILITY_FOREGROUND, "FOREGROUND"),
                    Map.entry(NetworkCapabilities.NET_CAPABILITY_NOT_CONGESTED, "NOT_CONGESTED"),
                    Map.entry(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING, "NOT_ROAMING"),
                    Map.entry(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED, "NOT_SUSPENDED"));
        }
    }

    static class Api29 extends Api28 {

        @Override
        public Map<Integer, String> getCapabilityNames() {
            return CollectionUtil.<Integer, String>merge(super.getCapabilityNames(),
                Map.entry(NetworkCapabilities.NET_CAPABILITY_MCX, "MCX"));
        }
    }

    static class Api30 extends Api29 {

        @Override
        public Map<Integer, String> getCapabilityNames() {
            return CollectionUtil.<Integer, String>merge(super.getCapabilityNames(),
                Map.entry(NetworkCapabilities.NET_CAPABILITY_TEMPORARILY_NOT_METERED, "TEMPORARILY_NOT_METERED"));
        }
    }

    static class Api31 extends Api30 {

        @Override
        public Map<Integer, String> getCapabilityNames() {
            return CollectionUtil.<Integer, String>merge(super.getCapabilityNames(),
                Map.entry(NetworkCapabilities.NET_CAPABILITY_ENTERPRISE, "ENTERPRISE"),
                Map.entry(NetworkCapabilities.NET_CAPABILITY_HEAD_UNIT, "HEAD_UNIT"));
        }
    }
    /**
     * Picks the deepest class whose level the platform reaches; levels between steps fall to the
     * lower class. For example, SDK 26 fails the P test, passes M and gets Api23, so its table
     * holds the API 21 and 23 names.
     */
    static final Api21 API =  Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? new Api31() :
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? new Api30() :
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? new Api29() :
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? new Api28() :
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? new Api23() :
                                new Api21()
             ;
    /**
     * Built once when the interface initializes and reused by every format call; the Api object is
     * not consulted again.
     */
    static final Map<Integer, String> sCapabilityNames = API.getCapabilityNames();

}
