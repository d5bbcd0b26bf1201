package cz.dorvezo.libsoftphone.internal.service.device;

import java.util.Map;

/**
 * Devices whose type is known beforehand, overriding what detection would say.
 */
public interface KnownDeviceTypeProvider {
    /**
     * A device found in this map gets the mapped type instead of the detected one.
     */
    Map<HardwareDeviceDescriptor, HardwareDeviceDetector.DeviceType> getKnownDeviceTypes();

    static KnownDeviceTypeProvider create() {
        return new KnownDeviceTypeProviderImpl();
    }
}
