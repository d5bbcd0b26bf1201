package cz.dorvezo.libsoftphone.network;

/** The kind of network the engine uses: the transport of the active network, None when offline. */
public enum Network {
    /**
     * None means offline; every other value is the transport of the active network.
     */
    None, Mobile, Wifi, Ethernet, Other
}
