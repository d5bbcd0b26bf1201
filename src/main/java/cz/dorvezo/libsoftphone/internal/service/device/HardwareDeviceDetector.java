/*
 * Answers per device type whether this hardware is that type, with three levels of certainty;
 * create builds the default implementation from the known-device list, the context's screen
 * metrics and this device's Build descriptor.
 */
package cz.dorvezo.libsoftphone.internal.service.device;

import android.content.Context;

/**
 * Attempts to detect the hardware device type from the device characteristics.
 */
public interface HardwareDeviceDetector {
    enum DeviceType {
        Phone, Tablet
    }

    enum DetectionResult {
        Detected, NotDetected, PossiblyDetected;

        /**
         * Only Detected counts as certain; PossiblyDetected does not.
         */
        boolean areWeCertain() {
            return this == Detected;
        }
    }

    DetectionResult detectDevice(DeviceType deviceType);

    static HardwareDeviceDetector create(Context context) {
        return new HardwareDeviceDetectorImpl(
                KnownDeviceTypeProvider.create(),
                DeviceMetricsProvider.create(context),
                HardwareDeviceDescriptor.forThisDevice()
        );
    }
}
