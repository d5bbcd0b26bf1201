package cz.dorvezo.deeplink;

import android.content.Intent;
import android.net.Uri;

import cz.dorvezo.app.Application;
import cz.dorvezo.deeplink.entity.SupportedScheme;

/** The deep links the app accepts. */
public interface DeeplinkService extends Application.Service {

    /** @return a scheme of that type the app declares, or null */
    SupportedScheme getAnySupportedScheme(SupportedScheme.Type type);

    /** @return an intent opening {@code uri} in the app's deep-link activity */
    Intent getDeeplinkIntent(Uri uri);
}
