package cz.dorvezo.libsoftphone.internal.service.device;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen metrics that hint at the device type.
 */
public interface DeviceMetricsProvider {
    /** The screen layout size is large or extra large (tablet-sized). */
    boolean isScreenLayoutLarge();

    static DeviceMetricsProvider create(Context context) {
        // The mask keeps only the size bits. LARGE and XLARGE pass the check, while SMALL, NORMAL
        // and UNDEFINED fall below LARGE. The configuration is read on each call, so the answer
        // follows the current configuration.
        return () -> (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
