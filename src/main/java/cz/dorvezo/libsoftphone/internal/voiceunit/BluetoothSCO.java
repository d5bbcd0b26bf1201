package cz.dorvezo.libsoftphone.internal.voiceunit;

/**
 * The Bluetooth SCO link as seen by a route manager.
 */
public final class BluetoothSCO {
    /**
     * Holds only the Listener type; never instantiated.
     */
    private BluetoothSCO() {
    }

    public interface Listener {
        /** The SCO link could not be set up or broke down without being stopped. */
        void onBluetoothConnectionChanged();
    }
}
