package cz.dorvezo.libsoftphone.internal.service.device;

import android.util.Pair;

import cz.dorvezo.ali.Log;
import cz.dorvezo.commons.collections.LazyMap;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

public class HardwareDeviceDetectorImpl implements HardwareDeviceDetector {
    private static final Log LOG = new Log(HardwareDeviceDetectorImpl.class);

    private final DeviceType mHardcodedDeviceOverride;
    private final DeviceMetricsProvider mDeviceMetricsProvider;

    /**
     * Collects all the hardcoded device overrides and keeps the most probable one.
     * @param knownDeviceTypeProvider provider of the known device types
     * @param deviceMetricsProvider provider of the device metrics
     * @param deviceDescriptor the device descriptor
     */
    public HardwareDeviceDetectorImpl(KnownDeviceTypeProvider knownDeviceTypeProvider,
                                      DeviceMetricsProvider deviceMetricsProvider,
                                      HardwareDeviceDescriptor deviceDescriptor) {
        mHardcodedDeviceOverride = getHardcodedDeviceOverride(knownDeviceTypeProvider, deviceDescriptor);
        mDeviceMetricsProvider = deviceMetricsProvider;
    }

    @Override
    public DetectionResult detectDevice(DeviceType deviceType) {
        return mMemoizedDetectionResults.get(deviceType);
    }

    /**
     * Each type is detected at most once and then cached; detectPhone reads the tablet result
     * through this map as well.
     */
    private final Map<DeviceType, DetectionResult> mMemoizedDetectionResults=
            LazyMap.empty(this::detectDeviceInternal);

    private DetectionResult detectDeviceInternal(DeviceType deviceType) {
        LOG.info("Running detection for device type: " + deviceType + " ...");
        var detectionResult = switch(deviceType) {
            case Phone -> detectPhone();
            case Tablet -> detectTablet();
        };

        LOG.info("Detection result for device type: " + deviceType + " is: " + detectionResult);
        return detectionResult;
    }

    private DetectionResult detectTablet() {
        // Search for a hardcoded override
        if(mHardcodedDeviceOverride == DeviceType.Tablet) {
            return DetectionResult.Detected;
        } else if(mHardcodedDeviceOverride != null) {
            // If override has been found but it is not tablet, we return NotDetected
            return DetectionResult.NotDetected;
        }

        // Otherwise try detection
        if(mDeviceMetricsProvider.isScreenLayoutLarge()) {
            return DetectionResult.PossiblyDetected;
        } else {
            return DetectionResult.NotDetected;
        }
    }

    private DetectionResult detectPhone() {
        // Search for a hardcoded override
        if(mHardcodedDeviceOverride == DeviceType.Phone) {
            return DetectionResult.Detected;
        } else if(mHardcodedDeviceOverride != null) {
            // If override has been found but it is not phone, we return NotDetected
            return DetectionResult.NotDetected;
        }

        // Otherwise we will detect the phone as a phone if it is very unlikely that it is anything else

        // If and only if the device is not detected in any other category
        var otherDeviceTypeDetections =
                Arrays.stream(DeviceType.values())
                        .filter(dt -> dt != DeviceType.Phone)
                        .map(this::detectDevice)
                        .collect(Collectors.toSet());

        if(otherDeviceTypeDetections.contains(DetectionResult.Detected)) {
            return DetectionResult.NotDetected;
        } else if(otherDeviceTypeDetections.contains(DetectionResult.PossiblyDetected)) {
            // Possibly detected as a certain category, we say it is possibly phone
            return DetectionResult.PossiblyDetected;
        }

        // Well, it is not anything else so it should be a phone
        return DetectionResult.Detected;
    }

    /**
     * Returns the device type of the known descriptor that matches this device on the most fields,
     * or null if none match.
     */
    private DeviceType getHardcodedDeviceOverride(KnownDeviceTypeProvider knownDeviceTypeProvider, HardwareDeviceDescriptor thisDevice) {
        // Ordered by the number of matching fields, highest first
        Set<Pair<Integer, DeviceType>> matchingHardcodedOverrides = new TreeSet<>(
                Comparator.comparing((Pair<Integer, DeviceType> o) -> o.first).reversed());
        for (var deviceTypeKV : knownDeviceTypeProvider.getKnownDeviceTypes().entrySet()) {
            var knownDeviceDescriptor = deviceTypeKV.getKey();
            // The known descriptor must be the superset, since its null fields are wildcards
            // against this device's full values.
            if(knownDeviceDescriptor.isSupersetOf(thisDevice)) {
                var deviceType = deviceTypeKV.getValue();
                var matchingFields = knownDeviceDescriptor.getNumberOfMatchingFields(thisDevice);
                matchingHardcodedOverrides.add(Pair.create(matchingFields, deviceType));
            }
        }

        if(matchingHardcodedOverrides.isEmpty()) {
            return null;
        }

        // The first item is the most probable one
        return matchingHardcodedOverrides.iterator().next().second;
    }
}
