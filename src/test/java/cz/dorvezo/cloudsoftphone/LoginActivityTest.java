package cz.dorvezo.cloudsoftphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cz.dorvezo.app.Application;
import cz.dorvezo.cloudsoftphone.app.CloudphoneApplication;
import cz.dorvezo.cloudsoftphone.content.CloudphoneContext;
import cz.dorvezo.deeplink.entity.CloudAccount;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.app.ScreenTest;
import cz.dorvezo.stub.ProvisioningServer;
import cz.dorvezo.testing.TestApp;
import cz.dorvezo.wizard.WelcomeWizardActivity;

import org.junit.Test;

/** The start screens and signing in with a cloud account. */
public class LoginActivityTest extends ScreenTest {

    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    @Test
    public void unprovisionedShowsSignInAndProvisionedStartsTheWizard() {
        LoginActivity login = launch(LoginActivity.class, launcher()).get();
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_sign_in).getVisibility());
        Application.start();
        assertFalse("cannot start without provisioning", Application.isRunning());
        destroyAll();

        TestApp.provision();
        login = create(LoginActivity.class, launcher()).get();
        assertTrue(login.isFinishing());
        assertTrue(Application.isRunning());
        assertTrue(CloudphoneContext.isInitialized());
        assertNotNull(started(WelcomeWizardActivity.class));
        idle();
        assertFalse(TestApp.notifications().isEmpty());
    }

    @Test
    public void provisionedWithTheWizardDoneOpensHome() {
        setWizardDone();
        TestApp.provision();
        create(LoginActivity.class, launcher());
        assertNotNull(started(HomeActivity.class));
    }

    @Test
    public void signInDownloadsTheProvisioning() throws Exception {
        CloudphoneApplication app = CloudphoneApplication.instance();
        Intent intent = new Intent(app, LoginActivity.class).putExtra(ACCOUNT, new CloudAccount("acme", "alice", "wrong"));
        LoginActivity login = launch(LoginActivity.class, intent).get();
        ProvisioningServer server = ProvisioningServer.start(Uri.parse(app.getInitialScreen().provisioningUrl).getPort());
        try {
            assertEquals("alice", ((EditText) login.findViewById(R.id.login_username)).getText().toString());

            signIn(login);
            TextView error = login.findViewById(R.id.login_error);
            assertEquals(View.VISIBLE, error.getVisibility());
            assertEquals(login.getString(R.string.login_failed), error.getText().toString());
            assertFalse(app.getProvisioningFile().exists());
            assertFalse(Application.isRunning());

            ((EditText) login.findViewById(R.id.login_password)).setText("secret");
            signIn(login);
            assertTrue(app.getProvisioningFile().exists());
            assertTrue(Application.isRunning());
            assertTrue(login.isFinishing());
            assertEquals("acme", CloudphoneContext.instance().provCode.get());
            assertEquals(1, Instance.Registration.getAccountCount());
            assertNotNull(started(WelcomeWizardActivity.class));
        } finally {
            server.stop();
        }
    }

    private static void signIn(LoginActivity login) throws InterruptedException {
        login.findViewById(R.id.login_sign_in).performClick();
        assertTrue(login.isDownloadingProvisioning());
        await(() -> !login.isDownloadingProvisioning());
    }
}
