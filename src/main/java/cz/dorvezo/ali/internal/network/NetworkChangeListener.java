package cz.dorvezo.ali.internal.network;

/** Told when the set of networks or their properties change. */
public interface NetworkChangeListener {
    /**
     * Carries no details of what changed.
     */
    void onNetworkChangeDetected();
}
