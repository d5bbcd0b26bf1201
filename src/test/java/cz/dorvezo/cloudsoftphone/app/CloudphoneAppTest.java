package cz.dorvezo.cloudsoftphone.app;

import static org.junit.Assert.*;
import static cz.dorvezo.softphone.app.ScreenTest.await;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.res.ResourcesCompat;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.app.Activity;
import cz.dorvezo.app.Application;
import cz.dorvezo.app.Application.FontFace;
import cz.dorvezo.browser.UrlCommandService;
import cz.dorvezo.cloudsoftphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.stub.ProvisioningServer;
import cz.dorvezo.testing.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.function.Function;

/** SIP log to a file, reprovisioning result, initial screen, fonts. */
@RunWith(RobolectricTestRunner.class)
public class CloudphoneAppTest {
	private CloudphoneApplication mApp;

	@Before
	public void setUp() {
		mApp = (CloudphoneApplication) RuntimeEnvironment.getApplication();
		TestApp.start();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Activity showing(Function<Activity, View> content) {
		ActivityController<Activity> c = Robolectric.buildActivity(Activity.class);
		c.get().setTheme(R.style.AppTheme);
		c.setup();
		c.get().setContentView(content.apply(c.get()));
		return c.get();
	}

	@Test
	public void reprovisioningDownloadsAndAppliesTheAccountsProvisioning() throws Exception {
		Activity coordinated = showing(CoordinatorLayout::new);
		ProvisioningServer server = ProvisioningServer.start(Uri.parse(mApp.getInitialScreen().provisioningUrl).getPort());
		try {
			assertEquals(UrlCommandService.ExternalLinkHandlingResult.Handled,
					Application.getService(UrlCommandService.class).tryHandleExternalLink(Uri.parse("app://reprovision")));
			await(() -> coordinated.findViewById(com.google.android.material.R.id.snackbar_text) != null);
		} finally {
			server.stop();
		}
		TextView snack = coordinated.findViewById(com.google.android.material.R.id.snackbar_text);
		assertEquals(mApp.getString(R.string.reprovisioning_successfully_completed), snack.getText().toString());
		assertNull(ShadowToast.getLatestToast());
		// the demo account's document (stubs/provisioning) turns rebootStart on: its listener mirrors it
		assertTrue(mApp.getSharedPreferences("BOOT_RECEIVER_PREFERENCES", 0).getBoolean("rebootStart", false));
	}

	@Test
	public void reprovisioningFailsWhenTheServerIsStopped() throws Exception {
		ProvisioningServer.start(Uri.parse(mApp.getInitialScreen().provisioningUrl).getPort()).stop();
		showing(FrameLayout::new);
		mApp.reprovision();
		await(() -> ShadowToast.getLatestToast() != null);
		assertEquals(mApp.getString(R.string.reprovisioning_failed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void initialScreenTroubleshootingAndFonts() throws Exception {
		assertSame(mApp.getInitialScreen(), mApp.getInitialScreen());
		Xml asset = Xml.parse(mApp.getAssets().open("initialScreen.xml"));
		assertEquals(asset.getChildValue("provisioningUrl"), mApp.getInitialScreen().provisioningUrl);
		assertFalse(mApp.getTroubleshootingSetting().enabled);
		assertEquals("", mApp.getTroubleshootingSetting().url);

		// Robolectric gives a font file's weight as its style; the plain fallback's is 0
		FontFace[] faces = {FontFace.LIGHT, FontFace.MEDIUM, FontFace.REGULAR};
		int[] fonts = {R.font.font_light, R.font.font_bold, R.font.font_regular};
		for (int i = 0; i < faces.length; i++) {
			assertEquals(ResourcesCompat.getFont(mApp, fonts[i]).getStyle(), mApp.getFont(faces[i]).getStyle());
		}
	}

	@Test
	public void sipLogWrittenOnBroadcastWhileTrafficLogging() throws Exception {
		File off = new File(mApp.getExternalFilesDir(null), "off"), on = new File(mApp.getExternalFilesDir(null), "on");
		File outside = new File(mApp.getFilesDir(), "outside");
		Intent send = new Intent(mApp.getPackageName() + ".SEND_SIP_LOG_TO_ADC");
		mApp.sendBroadcast(new Intent(send).putExtra("file_path", off.getPath()));
		idle();
		assertFalse(off.exists());

		Instance.preferences.trafficLogging.set(true);
		mApp.sendBroadcast(new Intent(send).putExtra("file_path", on.getPath()));
		mApp.sendBroadcast(new Intent(send).putExtra("file_path", outside.getPath()));
		idle();
		assertEquals(Instance.Log.get(), new String(Files.readAllBytes(on.toPath())));
		assertFalse(outside.exists());

		Instance.preferences.trafficLogging.set(false);
		mApp.sendBroadcast(new Intent(send).putExtra("file_path", off.getPath()));
		idle();
		assertFalse(off.exists());
	}
}
