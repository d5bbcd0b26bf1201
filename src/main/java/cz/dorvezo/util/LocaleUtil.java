package cz.dorvezo.util;

import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

import cz.dorvezo.ali.AndroidUtil;

public final class LocaleUtil {

    private LocaleUtil() {
    }

    /** @return the locale of the app's configuration */
    public static Locale get() {
        // The first locale in the list is the preferred one.
        return AndroidUtil.getResources().getConfiguration().getLocales().get(0);
    }

    /** Makes the locale the default one and the app configuration's. */
    @SuppressWarnings("deprecation")
    public static void apply(Locale locale) {
        Locale.setDefault(locale);
        Resources resources = AndroidUtil.getResources();
        // A copy is edited so the live configuration changes only through updateConfiguration.
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        // Only the resources returned by AndroidUtil.getResources() are updated.
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
