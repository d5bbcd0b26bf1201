package cz.dorvezo.libsoftphone.internal.service.device;

import java.util.HashMap;
import java.util.Map;

/**
 * A provider of hardcoded known device types as an override to the automatic detection they
 * would get otherwise.
 */
public class KnownDeviceTypeProviderImpl implements KnownDeviceTypeProvider {
    /**
     * Keys use identity equality, since descriptors built by the builder do not override equals or
     * hashCode.
     */
    private final Map<HardwareDeviceDescriptor, HardwareDeviceDetector.DeviceType> mKnownDevices
            = new HashMap<>();

    public KnownDeviceTypeProviderImpl() {
        // Known device that is always treated as a phone
        addKnownPhone(
                new HardwareDeviceDescriptor.Builder()
                        .setManufacturer("samsung")
                        .setModel("SM-F926B")
                        .build());
    }

    private void addKnownTablet(HardwareDeviceDescriptor descriptor) {
        mKnownDevices.put(descriptor, HardwareDeviceDetector.DeviceType.Tablet);
    }

    private void addKnownPhone(HardwareDeviceDescriptor descriptor) {
        mKnownDevices.put(descriptor, HardwareDeviceDetector.DeviceType.Phone);
    }

    @Override
    public Map<HardwareDeviceDescriptor, HardwareDeviceDetector.DeviceType> getKnownDeviceTypes() {
        // The live map is returned, so changes made by a caller affect later lookups.
        return mKnownDevices;
    }
}
