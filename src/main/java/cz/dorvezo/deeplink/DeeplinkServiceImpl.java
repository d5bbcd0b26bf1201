/*
 * Implements DeeplinkService on top of the SupportedScheme enum and DeeplinkActivity. The scheme
 * lookup scans the declared schemes, and the intent builder targets the deep-link activity
 * explicitly.
 */
package cz.dorvezo.deeplink;

import android.content.Intent;
import android.net.Uri;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.deeplink.entity.SupportedScheme;

public class DeeplinkServiceImpl implements DeeplinkService {

    @Override
    public SupportedScheme getAnySupportedScheme(SupportedScheme.Type type) {
        // Returns the first match in declaration order, so Phone gives TEL rather than SIP.
        for (SupportedScheme scheme : SupportedScheme.values()) {
            if (scheme.getType() == type) {
                return scheme;
            }
        }
        return null;
    }

    @Override
    public Intent getDeeplinkIntent(Uri uri) {
        // NEW_TASK lets callers that are not activities start this intent.
        return new Intent(Intent.ACTION_VIEW, uri, AndroidUtil.getApplicationContext(), DeeplinkActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
