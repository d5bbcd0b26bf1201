/*
 * Boots the app under Robolectric as a provisioned install. provision writes a fixed provisioning
 * document with one enabled default account into the application's provisioning file. start then
 * drives LoginActivity through its lifecycle and idles the main looper so work the launch queued
 * has run. reset empties the static registries, singletons and flags that survive between tests in
 * one JVM; the Reset plugin runs it before each test's application exists. notifications returns
 * whatever is currently posted through the shadow NotificationManager.
 */
package cz.dorvezo.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileWriter;
import java.util.List;
import java.util.Map;
import java.util.Set;

import cz.dorvezo.app.Activity;
import cz.dorvezo.app.Application;
import cz.dorvezo.browser.BrowserClient;
import cz.dorvezo.cloudsoftphone.LoginActivity;
import cz.dorvezo.cloudsoftphone.app.CloudphoneApplication;
import cz.dorvezo.cloudsoftphone.content.CloudphoneContext;
import cz.dorvezo.commons.ref.Eventual;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.libsoftphone.Remote;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.libsoftphone.telecom.ConnectionService;
import cz.dorvezo.libsoftphone.support.SDKServices;
import cz.dorvezo.libsoftphone.support.lifecycle.LifecycleTracker;
import cz.dorvezo.theme.Theme;

/** Starts the app as Android would, from the launcher entry, on a provisioned install. */
public final class TestApp {
	/**
	 * One account that is enabled and default, carrying the cloud credentials that reprovisioning
	 * reads and the per-account flags that notification and call tests depend on.
	 */
	public static final String PROVISIONING = "<provisioning><settings><provCode>acme</provCode></settings><accounts><account>"
			+ "<id>acc1</id><title>Office</title><username>alice</username><host>sip.example.test</host>"
			+ "<enabled>1</enabled><default>1</default><selector>sel1</selector>"
			+ "<cloud_username>alice</cloud_username><cloud_password>secret</cloud_password>"
			+ "<incomingCalls>1</incomingCalls><keepAwake>0</keepAwake><messagePreview>full</messagePreview>"
			+ "<diversionHeader>0</diversionHeader><notifyAnsweredElsewhere>1</notifyAnsweredElsewhere>"
			+ "</account></accounts></provisioning>";

	private TestApp() {
	}

	public static void provision() {
		// Overwrites any provisioning left from earlier; try-with-resources closes and flushes the
		// file before the app reads it.
		try (FileWriter w = new FileWriter(CloudphoneApplication.instance().getProvisioningFile())) {
			w.write(PROVISIONING);
		} catch (Exception e) {
			// Wrapped unchecked so callers need no throws clause.
			throw new RuntimeException(e);
		}
	}

	public static void start() {
		// Written before the activity is built so the launch finds an install that is already
		// provisioned.
		provision();
		// setup() runs create, start, postCreate, resume and makes the activity visible.
		Robolectric.buildActivity(LoginActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Robolectric keeps statics between tests, where a real process would start empty; {@link Reset} and Launch's restart call it. */
	public static void reset() {
		Remote.reset();
		// Clears a private set inside Application.listeners so listeners registered by earlier
		// tests' application instances are dropped.
		ReflectionHelpers.<Set<?>>getField(Application.listeners, "mListeners").clear();
		// These static lists are reached by field name through reflection, so renaming any of them
		// breaks reset at run time, not at compile time.
		for (String live : new String[] {"sLive", "sResumed", "sWhenAllFinished"})
			ReflectionHelpers.<List<?>>getStaticField(Activity.class, live).clear();
		// Nulling the singletons lets the next access build fresh ones.
		ReflectionHelpers.setStaticField(GuiContext.class, "sInstance", null);
		ReflectionHelpers.setStaticField(ConnectionService.class, "sInstance", null);
		ReflectionHelpers.setStaticField(SDKServices.class, "sServices", null);
		// LifecycleTracker gets a new, empty Eventual rather than null, so code waiting on it
		// keeps a value to wait on.
		ReflectionHelpers.setStaticField(LifecycleTracker.class, "sInstance", new Eventual<>());
		ReflectionHelpers.<List<?>>getStaticField(Application.class, "sPushes").clear();
		// Drops queued pushes and permission requests still pending from earlier tests.
		ReflectionHelpers.<Map<?, ?>>getStaticField(Permission.class, "sPending").clear();
		Application.PROPERTIES.clear();
		Theme.instance().reload();
		BrowserClient.sIsBrowserVisible = false;
		// Both the per-instance and the global external provisioning are cleared.
		CloudphoneContext.setExternalProvisioning(null);
		CloudphoneContext.setGlobalExternalProvisioning(null);
	}

	/** Resets before each test's application is created (META-INF/services), as onCreate already registers in the statics. */
	public static final class Reset implements TestEnvironmentLifecyclePlugin {
		@Override
		public void onSetupApplicationState() {
			reset();
		}
	}

	public static List<Notification> notifications() {
		// No idle happens here, unlike NotifyTestSupport.posted, so notifications still queued on
		// the main looper are not yet included.
		return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications();
	}
}
