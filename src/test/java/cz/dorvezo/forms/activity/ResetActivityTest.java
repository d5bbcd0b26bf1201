package cz.dorvezo.forms.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import cz.dorvezo.cloudsoftphone.LoginActivity;
import cz.dorvezo.cloudsoftphone.app.CloudphoneApplication;
import cz.dorvezo.deeplink.entity.CloudAccount;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.app.ScreenTests;
import cz.dorvezo.testing.TestApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** Job 25: reset through ResetActivity, and the reset the home screen asks for when accounts are lost. */
@RunWith(RobolectricTestRunner.class)
public class ResetActivityTest {
    private static final String ACCOUNT = "cz.dorvezo.softphone.ROUTER_CLOUD_ACCOUNT";

    @Before
    public void setUp() {
        TestApp.reset();
    }

    @After
    public void tearDown() {
        ScreenTests.destroyAll();
        TestApp.reset();
    }

    @Test
    public void resetRestartsIntoSignInWithTheAccount() {
        TestApp.start();
        CloudphoneApplication app = CloudphoneApplication.instance();
        CloudAccount account = new CloudAccount("other", "bob", "pw");
        ResetActivity reset = ScreenTests.launch(ResetActivity.class,
                new Intent(app, ResetActivity.class).setAction(ACCOUNT).putExtra(ACCOUNT, account)).get();
        ScreenTests.idle();
        assertFalse(app.getProvisioningFile().exists());
        assertTrue(reset.isFinishing());

        ScreenTests.destroyAll();
        ScreenTests.idle();
        Intent phoenix = ScreenTests.started("com.jakewharton.processphoenix.PhoenixActivity");
        List<Intent> next = phoenix.getParcelableArrayListExtra("phoenix_restart_intents");
        assertEquals(LoginActivity.class.getName(), next.get(0).getComponent().getClassName());
        assertEquals(account, next.get(0).getParcelableExtra(ACCOUNT));
    }

    @Test
    public void homeAsksForResetWhenNoAccountIsLeft() throws Exception {
        ScreenTests.setWizardDone();
        File provisioning = CloudphoneApplication.instance().getProvisioningFile();
        Files.write(provisioning.toPath(), ("<provisioning><settings><resetOnAccountsLost>1</resetOnAccountsLost></settings>"
                + "<accounts/></provisioning>").getBytes(StandardCharsets.UTF_8));
        ScreenTests.create(LoginActivity.class, new Intent(Intent.ACTION_MAIN));
        HomeActivity home = ScreenTests.create(HomeActivity.class, ScreenTests.started(HomeActivity.class)).get();
        assertTrue(home.isFinishing());
        assertEquals(ResetActivity.FORCE_RESET_APP_ACTION, ScreenTests.started(ResetActivity.class).getAction());
    }
}
