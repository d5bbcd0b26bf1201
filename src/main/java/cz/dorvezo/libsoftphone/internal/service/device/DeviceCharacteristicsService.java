package cz.dorvezo.libsoftphone.internal.service.device;

import cz.dorvezo.commons.ref.Eventual;
import cz.dorvezo.libsoftphone.support.SDKServices;

/**
 * Whether the app runs on a phone or a tablet: the user's choice, else what the hardware suggests.
 */
public interface DeviceCharacteristicsService extends SDKServices.Service {

    /**
     * There is no Unselected value here: the absence of a choice is made with clearUserOverride.
     */
    enum UserSetDeviceType {
        Phone, Tablet
    }

    enum ResolvedDeviceType {
        Phone, Tablet, ProbablyPhone, ProbablyTablet;

        /** Chosen by the user or detected for sure, not guessed. */
        public boolean areWeCertain() {
            return this == Phone || this == Tablet;
        }
    }

    /**
     * Completes with the user's choice when one is set, else with the detected type; areWeCertain
     * tells a guess from a sure answer.
     */
    Eventual<ResolvedDeviceType> resolveDeviceType();

    void setUserOverride(UserSetDeviceType type);

    void clearUserOverride();

    /** Reports an uncertain detection to analytics, so the known devices can be extended. */
    void reportDeviceTypeToFirebase();
}
