/*
 * Drives the app reset in Robolectric, both through the reset screen and through the home screen,
 * using the shared screen test helpers to launch, create, idle and read started intents. The first
 * test launches the reset screen with an account extra. It checks that the provisioning file is
 * gone and that the restart passed to the process-restart activity opens sign-in prefilled with
 * that account. The second writes a provisioning document that has no accounts and has the
 * reset-on-loss flag set, then checks that home finishes and asks for a forced reset.
 */
package cz.dorvezo.forms.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import cz.dorvezo.cloudsoftphone.LoginActivity;
import cz.dorvezo.cloudsoftphone.R;
import cz.dorvezo.cloudsoftphone.app.CloudphoneApplication;
import cz.dorvezo.deeplink.entity.CloudAccount;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.app.ScreenTest;
import cz.dorvezo.testing.TestApp;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** Reset through ResetActivity, and the reset the home screen asks for when accounts are lost. */
public class ResetActivityTest extends ScreenTest {

    @Test
    public void resetRestartsIntoSignInWithTheAccount() {
        TestApp.start();
        CloudphoneApplication app = CloudphoneApplication.instance();
        CloudAccount account = new CloudAccount("other", "bob", "pw");
        ResetActivity reset = launch(ResetActivity.class,
                new Intent(app, ResetActivity.class).setAction(ACCOUNT).putExtra(ACCOUNT, account)).get();
        // Idling lets the work the reset posts to the main looper run before the provisioning file
        // and the finishing state are checked.
        idle();
        assertFalse(app.getProvisioningFile().exists());
        assertTrue(reset.isFinishing());

        // Once every activity is destroyed the termination can complete, and the restart activity
        // is started carrying the intents to open next.
        destroyAll();
        idle();
        Intent phoenix = started("com.jakewharton.processphoenix.PhoenixActivity");
        List<Intent> next = phoenix.getParcelableArrayListExtra("phoenix_restart_intents");
        assertEquals(LoginActivity.class.getName(), next.get(0).getComponent().getClassName());
        assertEquals(account, next.get(0).getParcelableExtra(ACCOUNT));
        LoginActivity login = launch(LoginActivity.class, next.get(0)).get();
        assertEquals("bob", ((EditText) login.findViewById(R.id.login_username)).getText().toString());
    }

    @Test
    public void homeAsksForResetWhenNoAccountIsLeft() throws Exception {
        setWizardDone();
        File provisioning = CloudphoneApplication.instance().getProvisioningFile();
        Files.write(provisioning.toPath(), ("<provisioning><settings><resetOnAccountsLost>1</resetOnAccountsLost></settings>"
                + "<accounts/></provisioning>").getBytes(StandardCharsets.UTF_8));
        // The sign-in screen is created first so that the intent for home it starts can be fetched
        // and used to create home.
        create(LoginActivity.class, new Intent(Intent.ACTION_MAIN));
        HomeActivity home = create(HomeActivity.class, started(HomeActivity.class)).get();
        assertTrue(home.isFinishing());
        assertEquals(ResetActivity.FORCE_RESET_APP_ACTION, started(ResetActivity.class).getAction());
    }
}
