/*
 * Robolectric tests of the certificate-failure dialog, of which push handler the app picks at
 * start, and of a push that arrives before and after the app is provisioned. The helper failure()
 * reports a failure for FP and HOST, drains the main looper so the posted dialog appears, and
 * returns the latest dialog; the dialog test compares these results and the count of shown dialogs
 * to tell a new dialog from a reused one. The Firebase test registers a FirebaseApp before start
 * and deletes it in a finally block so the other tests start without it.
 */
package cz.dorvezo.softphone.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.RemoteMessage;

import cz.dorvezo.app.Activity;
import cz.dorvezo.app.Application;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Engine;
import cz.dorvezo.libsoftphone.Remote;
import cz.dorvezo.push.DummyPushHandler;
import cz.dorvezo.softphone.push.FirebasePushHandler;
import cz.dorvezo.testing.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

/** The push handler and push queue; the certificate failure dialog. */
@RunWith(RobolectricTestRunner.class)
public class CertificatePushTest {
	/**
	 * Every failure() call reports this fingerprint and host; FP is also the format argument of
	 * the expected dialog message.
	 */
	private static final String FP = "AB:CD:EF", HOST = "sip.example.test";
	private SoftphoneApplication mApp;

	@Before
	public void setUp() {
		// The cast fails unless the test's application object is a SoftphoneApplication.
		mApp = (SoftphoneApplication) RuntimeEnvironment.getApplication();
	}

	private static void idle() {
		// Work posted to the main looper, such as showing a dialog, runs only when the looper is
		// drained here.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * If the report opens no new dialog, this returns the previous one, which the last assertSame
	 * relies on.
	 */
	private static AlertDialog failure() {
		Remote.certificateFailure(FP, HOST);
		idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static String text(AlertDialog dialog, int id) {
		// Throws if the dialog has no view with this id, or if that view is not a TextView.
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void certificateFailureDialogTrustAddsException() {
		TestApp.start();
		ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class);
		// The theme is set before setup() creates the activity, so the appcompat dialog is built
		// with the app theme.
		activity.get().setTheme(R.style.AppTheme);
		activity.setup();

		AlertDialog dialog = failure();
		assertTrue(dialog.isShowing());
		assertEquals(mApp.getString(R.string.certificate_invalid_title), text(dialog, androidx.appcompat.R.id.alertTitle));
		assertEquals(mApp.getString(R.string.certificate_invalid, FP), text(dialog, android.R.id.message));
		// button2 is the negative button ("Abort") and button1 the positive one ("Trust").
		assertEquals("Abort Trust", text(dialog, android.R.id.button2) + " " + text(dialog, android.R.id.button1));
		// A second failure while the first dialog is still showing opens no other dialog, so
		// exactly one has been shown.
		Remote.certificateFailure("11:22", "other.example.test");
		idle();
		assertEquals(1, ShadowDialog.getShownDialogs().size());

		// Abort, and below a cancel, both close the dialog without effect: the same failure then
		// opens a new dialog each time.
		dialog.findViewById(android.R.id.button2).performClick();
		idle();
		AlertDialog cancelled = failure();
		assertNotSame(dialog, cancelled);
		cancelled.cancel();
		idle();
		AlertDialog again = failure();
		assertNotSame(cancelled, again);

		again.findViewById(android.R.id.button1).performClick();
		idle();
		// After Trust, the same fingerprint and host open no dialog, so the latest dialog is still
		// the one just closed; in total three were shown.
		assertSame(again, failure());
		assertFalse(again.isShowing());
		assertEquals(3, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void withFirebaseFcmHandler() {
		FirebaseApp firebase = FirebaseApp.initializeApp(mApp, new FirebaseOptions.Builder()
				.setApplicationId("1:1:android:1").setProjectId("p").setApiKey("k").build());
		try {
			TestApp.start();
			// Because a FirebaseApp is registered before start, the app picks the FCM handler and
			// turns the push setting on.
			assertTrue(mApp.getPushHandler() instanceof FirebasePushHandler);
			assertTrue(GuiContext.instance().pushNotificationsEnabled.get());
		} finally {
			firebase.delete(); // a static registry: later tests run without Firebase
		}
	}

	@Test
	public void pushStartsTheAppAndIsHandled() {
		// A data-only message carrying callId 7; the engine is later expected to receive this
		// value.
		RemoteMessage push = new RemoteMessage.Builder("sender@fcm.googleapis.com").setData(Map.of("callId", "7")).build();
		Application.handlePush(push);
		// Before provisioning, the push neither starts the app nor reaches the engine.
		assertFalse(Application.isRunning());
		assertTrue(Engine.pushes().isEmpty());

		TestApp.provision();
		Application.handlePush(push);
		// The looper is drained so that the work the push posted has run before the app state is
		// checked.
		idle();
		assertTrue(Application.isRunning());
		// Exactly one push reaches the engine, even though the message was also passed in once
		// before provisioning.
		assertEquals(1, Engine.pushes().size());
		assertEquals("7", Engine.pushes().get(0).getChildValue("callId"));
		// started without Firebase: no FCM, and the push setting is switched off
		assertTrue(mApp.getPushHandler() instanceof DummyPushHandler);
		assertFalse(GuiContext.instance().pushNotificationsEnabled.get());
	}
}
