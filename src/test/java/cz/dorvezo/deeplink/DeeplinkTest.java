package cz.dorvezo.deeplink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.app.Application;
import cz.dorvezo.browser.UrlCommandService;
import cz.dorvezo.cloudsoftphone.InitialScreen;
import cz.dorvezo.cloudsoftphone.LoginActivity;
import cz.dorvezo.cloudsoftphone.content.CloudphoneContext;
import cz.dorvezo.cloudsoftphone.deeplink.CloudphoneDeeplinkRouter;
import cz.dorvezo.cloudsoftphone.registration.WebRegistrationActivity;
import cz.dorvezo.deeplink.entity.CloudAccount;
import cz.dorvezo.deeplink.entity.TelecomNumber;
import cz.dorvezo.forms.activity.PreferencesActivity;
import cz.dorvezo.forms.activity.ResetActivity;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.app.ScreenTest;
import cz.dorvezo.softphone.call.CallActivity;
import cz.dorvezo.softphone.notification.impl.NotificationIntentFactory;
import cz.dorvezo.testing.TestApp;

import java.util.List;

/** Deep links through DeeplinkActivity and CloudphoneDeeplinkRouter. */
public class DeeplinkTest extends ScreenTest {
    private final Context mApp = RuntimeEnvironment.getApplication();

    private static boolean contains(List<Intent> intents, Class<?> target) {
        return intents.stream().anyMatch(i -> i.getComponent() != null && i.getComponent().getClassName().equals(target.getName()));
    }

    private static Intent view(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    private static String link(String cloudId, String user, String password) {
        return "dorvezo-cloud://" + Uri.encode(user) + ":" + Uri.encode(password) + "@" + Uri.encode(cloudId);
    }

    @Test
    public void beforeProvisioningCloudAccountsSignInAndTheRestWaits() {
        CloudAccount alice = new CloudAccount("acme", "alice", "s@cret");
        Intent login = only(open(view("dorvezo-cloud://alice:s%40cret@acme")), LoginActivity.class);
        assertEquals(ACCOUNT, login.getAction());
        assertEquals(alice, login.getParcelableExtra(ACCOUNT));
        assertThrows(IllegalArgumentException.class, () -> new CloudAccount("acme", "alice", ""));

        assertTrue(open(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:5550100"))).isEmpty());
        assertTrue(open(view("dorvezo:?_cmd=" + Uri.encode("app://settings"))).isEmpty());
        assertTrue(open(view("dorvezo-cloud://not-an-account")).isEmpty());

        // with a web registration URL the sign-in continues on the web
        Activity host = Robolectric.buildActivity(Activity.class).create().get();
        CloudphoneDeeplinkRouter router = new CloudphoneDeeplinkRouter() {
            @Override
            public void onCreate(Context context) {
                super.onCreate(context);
                mInitialScreen = new InitialScreen(Xml.parse("<initialScreen><webRegistrationUrl>https://signup.example.test/</webRegistrationUrl></initialScreen>"));
            }
        };
        router.onCreate(host);
        router.onCloudAccount(alice);
        assertEquals(alice, only(started(), WebRegistrationActivity.class).getParcelableExtra(ACCOUNT));
    }

    @Test
    public void provisionedCloudAccountGoesHomeOrResets() {
        TestApp.start();
        String cloudId = CloudphoneContext.instance().provCode.get();
        Xml account = Instance.Registration.getDefaultAccount().getXml();
        String user = account.getChildValue("cloud_username");
        String password = account.getChildValue("cloud_password");

        only(resolveAndOpen(view(link(cloudId.toUpperCase(), user, password))), HomeActivity.class);
        Intent reset = only(resolveAndOpen(view(link(cloudId, user, password + "x"))), ResetActivity.class);
        assertEquals(new CloudAccount(cloudId, user, password + "x"), reset.getParcelableExtra(ACCOUNT));
        only(resolveAndOpen(view(link("other" + cloudId, user, password))), ResetActivity.class);
    }

    @Test
    public void phoneNumbersAreDialledOnceProvisioned() {
        assertNull(TelecomNumber.parse("tel:"));

        TestApp.start();
        assertTrue(contains(open(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+1%20555%200100"))), CallActivity.class));
        // the missed-call "call back" extra
        Intent callBack = NotificationIntentFactory.getCallBackIntent(mApp, "sip:bob@example.test").setClass(mApp, DeeplinkActivity.class);
        assertTrue(contains(open(callBack), CallActivity.class));

        CallEvent[] calls = Instance.Calls.list();
        assertEquals(2, calls.length);
        assertEquals("+1 555 0100", calls[0].getRemoteUri());
        assertEquals("bob@example.test", calls[1].getRemoteUri());
    }

    @Test
    public void commandLinksRunAsUrlCommands() {
        TestApp.start();
        Intent prefs = only(open(view("dorvezo:?_cmd=" + Uri.encode("app://settings/prefs"))), PreferencesActivity.class);
        assertEquals("preferences", prefs.getStringExtra("FORM_NAME"));

        // the app's own command intents (e.g. notification actions) come back through here
        Intent own = Application.getService(UrlCommandService.class)
                .createIntentForCommand(UrlCommandService.URLCommand.fromUri(Uri.parse("app://history")));
        assertEquals(DeeplinkActivity.class.getName(), own.getComponent().getClassName());
        Intent home = only(open(own), HomeActivity.class);
        assertEquals(HomeActivity.ACTION_SHOW_TAB, home.getAction());
        assertEquals("history", home.getStringExtra(HomeActivity.TAB_ID));

        // a command link the app does not handle is for other apps only: none here, so nothing starts
        assertTrue(resolveAndOpen(view("dorvezo://host:8080/settings")).isEmpty());
    }
}
