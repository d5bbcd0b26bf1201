/*
 * Decides whether the device should be treated as a phone or a tablet: a user choice kept in
 * storage wins, then the hardware detector's results, and when both give nothing it falls back to
 * phone. onServiceCreated builds the storage and the detector, using the injected factories if
 * they were set and the defaults otherwise, so the factory setters only take effect if called
 * before it. Every other method dereferences those two fields, so none of them may run before
 * onServiceCreated. Overrides are written and read through the storage Eventual, and
 * reportDeviceTypeToFirebase sends an analytics event only when detection was uncertain.
 */
package cz.dorvezo.libsoftphone.internal.service.device;


import com.google.firebase.analytics.FirebaseAnalytics;

import cz.dorvezo.ali.Log;
import cz.dorvezo.commons.ref.Eventual;
import cz.dorvezo.libsoftphone.internal.ServiceManager;
import cz.dorvezo.libsoftphone.support.SDKServices;

import java.util.function.Supplier;

public class DeviceCharacteristicsServiceImpl extends ServiceManager.RuntimeService<
        SDKServices.Service> implements DeviceCharacteristicsService {

    private static final Log LOG = new Log(DeviceCharacteristicsServiceImpl.class);

    /**
     * Optional factory for the override storage; while null,
     * createDeviceCharacteristicsStorageProvider uses UserDeviceTypeSelectionStorage.create(this).
     */
    private Supplier<Eventual<UserDeviceTypeSelectionStorage>> mDeviceCharacteristicsStorageFactory;
    private Supplier<HardwareDeviceDetector> mHardwareDeviceDetectorFactory;

    /**
     * Null until onServiceCreated runs; resolveDeviceType, setUserOverride and clearUserOverride
     * call it without a null check.
     */
    private Eventual<UserDeviceTypeSelectionStorage> mDeviceCharacteristicsStorage;
    private HardwareDeviceDetector mHardwareDeviceDetector;

    public void setDeviceCharacteristicsStorageFactory(Supplier<Eventual<UserDeviceTypeSelectionStorage>> deviceCharacteristicsStorageFactory) {
        mDeviceCharacteristicsStorageFactory = deviceCharacteristicsStorageFactory;
    }

    public void setHardwareDeviceDetectorFactory(Supplier<HardwareDeviceDetector> hardwareDeviceDetectorFactory) {
        mHardwareDeviceDetectorFactory = hardwareDeviceDetectorFactory;
    }

    /**
     * The field is copied to a local so the null check and the get call use the same factory
     * reference.
     */
    private Eventual<UserDeviceTypeSelectionStorage> createDeviceCharacteristicsStorageProvider() {
        var factory = mDeviceCharacteristicsStorageFactory;
        if (factory != null) {
            return factory.get();
        }
        return UserDeviceTypeSelectionStorage.create(this);
    }

    private HardwareDeviceDetector createHardwareDeviceDetector() {
        var factory = mHardwareDeviceDetectorFactory;
        if (factory != null) {
            return factory.get();
        }
        return HardwareDeviceDetector.create(this);
    }

    @Override
    public void onServiceCreated() {
        // Storage is created before the detector, but neither creation uses the other's result.
        mDeviceCharacteristicsStorage = createDeviceCharacteristicsStorageProvider();
        mHardwareDeviceDetector = createHardwareDeviceDetector();
    }

    @Override
    public Eventual<ResolvedDeviceType> resolveDeviceType() {
        // Returns a mapped Eventual rather than a plain value, because the storage is only
        // reachable through its Eventual.
        return mDeviceCharacteristicsStorage.map(storage -> {
            // If the user set the type explicitly, respect the user's choice
            var userSetDeviceType = storage.getUserSetDeviceType();
            if(userSetDeviceType == UserDeviceTypeSelectionStorage.StoredDeviceType.Tablet) {
                LOG.info("User set device type to tablet");
                return ResolvedDeviceType.Tablet;
            } else if(userSetDeviceType == UserDeviceTypeSelectionStorage.StoredDeviceType.Phone) {
                LOG.info("User set device type to phone");
                return ResolvedDeviceType.Phone;
            }

            // Otherwise try to detect it
            var isDeviceTablet = mHardwareDeviceDetector.detectDevice(HardwareDeviceDetector.DeviceType.Tablet);
            var isDevicePhone = mHardwareDeviceDetector.detectDevice(HardwareDeviceDetector.DeviceType.Phone);
            if(isDevicePhone == HardwareDeviceDetector.DetectionResult.Detected) {
                LOG.info("Detected phone");
                return ResolvedDeviceType.Phone;
            } else if(isDeviceTablet == HardwareDeviceDetector.DetectionResult.Detected) {
                LOG.info("Detected tablet");
                return ResolvedDeviceType.Tablet;
            } else if (isDevicePhone == HardwareDeviceDetector.DetectionResult.PossiblyDetected) {
                LOG.info("Probably phone");
                return ResolvedDeviceType.ProbablyPhone;
            } else if (isDeviceTablet == HardwareDeviceDetector.DetectionResult.PossiblyDetected) {
                LOG.info("Probably tablet");
                return ResolvedDeviceType.ProbablyTablet;
            }

            // Unable to detect it, default to phone
            LOG.warning("Unable to detect device type, defaulting to phone");
            return ResolvedDeviceType.Phone;
        });
    }

    @Override
    public void setUserOverride(UserSetDeviceType type) {
        // Any value other than Phone, null included, is stored as Tablet.
        mDeviceCharacteristicsStorage.onValue(storage -> {
            if (type == UserSetDeviceType.Phone) {
                storage.setUserSetDeviceType(UserDeviceTypeSelectionStorage.StoredDeviceType.Phone);
            } else {
                storage.setUserSetDeviceType(UserDeviceTypeSelectionStorage.StoredDeviceType.Tablet);
            }
        });
    }

    @Override
    public void clearUserOverride() {
        // Storing Unselected makes resolveDeviceType skip both user branches and fall through to
        // hardware detection.
        mDeviceCharacteristicsStorage.onValue(storage -> storage.setUserSetDeviceType(UserDeviceTypeSelectionStorage.StoredDeviceType.Unselected));
    }

    @Override
    public void reportDeviceTypeToFirebase() {
        var isPhone = mHardwareDeviceDetector.detectDevice(HardwareDeviceDetector.DeviceType.Phone);
        var isTablet = mHardwareDeviceDetector.detectDevice(HardwareDeviceDetector.DeviceType.Tablet);

        // If either result is Detected, the device type is known and no event is sent; only runs
        // where every result is NotDetected or PossiblyDetected are reported.
        if(isPhone.areWeCertain() || isTablet.areWeCertain()) {
            // No need to report, we know the device type for sure
            return;
        }

        // The event bundle starts with the five Build fields and then gets both raw detection
        // results as enum names.
        var bundle = HardwareDeviceDescriptor.forThisDevice().toBundle();
        bundle.putString("detection_phone_result", isPhone.name());
        bundle.putString("detection_tablet_result", isTablet.name());
        // If the storage Eventual has no value yet, the resolved type is reported as "unknown"
        // instead of waiting for it.
        var resolvedDeviceType = resolveDeviceType();
        if(resolvedDeviceType.hasValue()) {
            bundle.putString("resolved_device_type", resolvedDeviceType.get().name());
        } else {
            bundle.putString("resolved_device_type", "unknown");
        }

        // Failures from the analytics call are logged and swallowed, so reporting cannot break the
        // caller.
        try {
            FirebaseAnalytics.getInstance(this).logEvent("device_type", bundle);
        } catch (Exception e) {
            LOG.warning("Failed to report device type to Firebase: %s", e);
        }
    }
}
