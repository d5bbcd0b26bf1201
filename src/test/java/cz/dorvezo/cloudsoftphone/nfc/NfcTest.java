package cz.dorvezo.cloudsoftphone.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;

import org.junit.Test;

import cz.dorvezo.cloudsoftphone.LoginActivity;
import cz.dorvezo.deeplink.entity.CloudAccount;
import cz.dorvezo.forms.activity.ResetActivity;
import cz.dorvezo.softphone.app.ScreenTest;
import cz.dorvezo.testing.TestApp;

import java.nio.charset.StandardCharsets;
import java.util.List;

/** Cloud accounts from NFC tags. */
public class NfcTest extends ScreenTest {

    @Test
    public void tagsYieldCloudAccounts() {
        CloudAccount alice = new CloudAccount("acme", "alice", "secret");
        NdefMessage tag = new NdefMessage(
                NdefRecord.createUri("dorvezo-cloud://alice:secret@acme"),
                NdefRecord.createMime("text/plain", "bob:pw@beta".getBytes(StandardCharsets.UTF_8)),
                NdefRecord.createTextRecord("en", "hello"));
        Intent ndef = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[]{tag});
        List<CloudAccount> expected = List.of(alice, new CloudAccount("beta", "bob", "pw"));
        assertEquals(expected, NfcTagParser.parseIntent(ndef));
        assertEquals(expected, NfcTagParser.parseIntent(new Intent(ndef).setAction(NfcAdapter.ACTION_TECH_DISCOVERED)));
        assertTrue(NfcTagParser.parseIntent(new Intent(ndef).setAction(Intent.ACTION_VIEW)).isEmpty());
        assertTrue(NfcTagParser.parseIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED)).isEmpty());

        // a tag read before provisioning opens the sign-in with the first account
        assertEquals(alice, only(open(ndef), LoginActivity.class).getParcelableExtra(ACCOUNT));
    }

    @Test
    public void provisionedTagOfAnotherAccountResets() {
        TestApp.start();
        String uri = "dorvezo-cloud://bob:pw@beta";
        Intent tag = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, Uri.parse(uri))
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[]{new NdefMessage(NdefRecord.createUri(uri))});
        assertEquals(new CloudAccount("beta", "bob", "pw"), only(resolveAndOpen(tag), ResetActivity.class).getParcelableExtra(ACCOUNT));
    }
}
