/*
 * Receives every deep link, builds a CloudphoneDeeplinkRouter bound to this activity, dispatches
 * the intent once and finishes. route() checks sources in a fixed order: a parcelled phone number,
 * a parcelled cloud account, an NFC discovery action, and last the data URI's scheme. The first
 * source present decides the route, and later ones are not examined.
 */
package cz.dorvezo.deeplink;

import android.content.Intent;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Parcelable;

import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.app.Application;
import cz.dorvezo.cloudsoftphone.deeplink.CloudphoneDeeplinkRouter;
import cz.dorvezo.cloudsoftphone.nfc.NfcTagParser;
import cz.dorvezo.deeplink.entity.CloudAccount;
import cz.dorvezo.deeplink.entity.SupportedScheme;
import cz.dorvezo.deeplink.entity.TelecomNumber;
import cz.dorvezo.libsoftphone.data.DialAction;

import java.util.List;

/**
 * The entry of all deep links (the dial, URL-command and content aliases, NFC tags, the app's own
 * deep-link intents). Without UI: hands the link to a {@link CloudphoneDeeplinkRouter} and finishes.
 */
public class DeeplinkActivity extends Activity {

    private static final Log LOG = new Log(DeeplinkActivity.class);

    /**
     * Extra keys of the app's own routing intents; ROUTER_PHONE holds an array with the number at
     * index 0 and the dial action at index 1.
     */
    private static final String ROUTER_PHONE = "cz.dorvezo.softphone.ROUTER_PHONE";
    private static final String ROUTER_CLOUD_ACCOUNT = "cz.dorvezo.softphone.ROUTER_CLOUD_ACCOUNT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The router reads the initial screen, which needs the library even before the app is provisioned.
        Application.loadLibrary();
        SoftphoneDeeplinkRouter router = new CloudphoneDeeplinkRouter();
        router.onCreate(this);
        route(router, getIntent());
        // The activity has no UI of its own, so it finishes once the router has been given the
        // link.
        finish();
    }

    private static void route(SoftphoneDeeplinkRouter router, Intent intent) {
        Parcelable[] phone = intent.getParcelableArrayExtra(ROUTER_PHONE);
        // A present array whose number is null falls through to the other sources.
        if (phone != null && phone[0] != null) {
            router.onPhoneNumber((TelecomNumber) phone[0], (DialAction) phone[1]);
            return;
        }
        CloudAccount account = intent.getParcelableExtra(ROUTER_CLOUD_ACCOUNT);
        if (account != null) {
            router.onCloudAccount(account);
            return;
        }
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction()) || NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())) {
            List<CloudAccount> accounts = NfcTagParser.parseIntent(intent);
            // Only the first account on a tag is used; a tag without one is logged and routing
            // ends there.
            if (accounts.isEmpty()) {
                LOG.warning("No cloud account on the NFC tag");
            } else {
                router.onCloudAccount(accounts.get(0));
            }
            return;
        }

        Uri uri = intent.getData();
        // The scheme lookup ignores case, so "TEL:123" routes like "tel:123"; a missing URI or an
        // undeclared scheme is logged and dropped.
        SupportedScheme scheme = uri != null ? SupportedScheme.from(uri.getScheme()) : null;
        if (scheme == null) {
            LOG.warning("Unsupported deep link %s", uri);
            return;
        }
        switch (scheme.getType()) {
            case Phone:
                // The whole URI text is parsed, e.g. "tel:%2B420123" gives "+420123", always
                // dialled as a voice call; an empty number is skipped without a log.
                TelecomNumber number = TelecomNumber.parse(uri.toString());
                if (number != null) {
                    router.onPhoneNumber(number, DialAction.VOICE_CALL);
                }
                break;
            case CloudAccount:
                CloudAccount parsed = CloudAccount.parse(uri.toString());
                if (parsed != null) {
                    router.onCloudAccount(parsed);
                } else {
                    // Only the scheme is logged, because the full link text carries the password.
                    LOG.warning("Not a cloud account link: %s", uri.getScheme());
                }
                break;
            case Command:
                router.onCommand(uri);
                break;
        }
    }
}
