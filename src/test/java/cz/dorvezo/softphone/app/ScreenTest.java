package cz.dorvezo.softphone.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.test.platform.app.InstrumentationRegistry;

import cz.dorvezo.deeplink.DeeplinkActivity;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Base of the screens' tests: a fresh app per test, activities as Android runs them, started intents, waiting. */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest {
	/** The extra (and action) of the cloud account that deep links hand on. */
	public static final String ACCOUNT = "cz.dorvezo.softphone.ROUTER_CLOUD_ACCOUNT";
	/**
	 * Static, so destroyAll works from static helpers. It holds every controller built through
	 * launch and create.
	 */
	private static final List<ActivityController<?>> sControllers = new ArrayList<>();

	@After
	public void tearDown() {
		destroyAll();
	}

	/** Destroys the activities built here, then any other live app activity, as Android does with left ones. */
	public static void destroyAll() {
		for (ActivityController<?> controller : sControllers) {
			// The state is read once. Only the steps still due then run, in lifecycle order:
			// pause, stop, destroy.
			Lifecycle.State state = ((LifecycleOwner) controller.get()).getLifecycle().getCurrentState();
			if (state.isAtLeast(Lifecycle.State.RESUMED))
				controller.pause();
			if (state.isAtLeast(Lifecycle.State.STARTED))
				controller.stop();
			// A controller from create only is in CREATED, so it skips straight to destroy.
			if (state != Lifecycle.State.DESTROYED)
				controller.destroy();
		}
		sControllers.clear();
		// Activities started by the app, not built here, are destroyed through instrumentation.
		cz.dorvezo.app.Activity.forEach(activity -> {
			if (!activity.isDestroyed())
				InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(activity);
		});
	}

	/** Creates, starts and resumes the activity. */
	public static <T extends Activity> ActivityController<T> launch(Class<T> cls, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		sControllers.add(controller);
		return controller;
	}

	/** Only creates the activity (Android goes no further with one that finishes in onCreate). */
	public static <T extends Activity> ActivityController<T> create(Class<T> cls, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).create();
		sControllers.add(controller);
		return controller;
	}

	/** @return the next started activity intent for the class (skipping others), null when none */
	public static Intent started(Class<?> cls) {
		return started(cls.getName());
	}

	public static Intent started(String className) {
		Intent intent;
		// Intents for other classes are consumed on the way, and later calls will not see them.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			if (intent.getComponent() != null && className.equals(intent.getComponent().getClassName()))
				return intent;
		}
		return null;
	}

	/** @return the activity intents started since the last call */
	public static List<Intent> started() {
		// Idles first, so starts that were posted to the looper are included.
		idle();
		List<Intent> intents = new ArrayList<>();
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
			intents.add(i);
		return intents;
	}

	/** Opens the intent in the deep-link activity; returns what that started. */
	public static List<Intent> open(Intent intent) {
		// Drains earlier starts, so the result holds only what the deep link started.
		started();
		// The deep-link activity must finish in onCreate.
		assertTrue(create(DeeplinkActivity.class, intent).get().isFinishing());
		return started();
	}

	/** Opens the intent where the manifest resolves it, which must be the deep-link activity; returns what that started. */
	public static List<Intent> resolveAndOpen(Intent intent) {
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
		// A match through an activity-alias carries the real class in targetActivity. No match
		// gives null, which fails the assertion with no exception.
		assertEquals(DeeplinkActivity.class.getName(), info == null ? null : info.activityInfo.targetActivity);
		return open(intent);
	}

	/** @return the one intent, which targets the class */
	public static Intent only(List<Intent> intents, Class<?> target) {
		// On failure the message lists every intent.
		assertEquals(intents.toString(), 1, intents.size());
		assertEquals(target.getName(), intents.get(0).getComponent().getClassName());
		return intents.get(0);
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (work on other threads posts to it). */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		// Wall-clock time, 10 s in all. Each 10 ms sleep gives other threads time to post before
		// the looper runs.
		long end = System.currentTimeMillis() + 10_000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
			idle();
		}
	}

	public static void setWizardDone() {
		// commit writes the flag at once, before any later code reads it.
		RuntimeEnvironment.getApplication().getSharedPreferences("wizard", 0).edit().putBoolean("done", true).commit();
	}
}
