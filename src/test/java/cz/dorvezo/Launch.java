/*
 * Drives the app inside Robolectric the way a device would. It serves provisioning from a local
 * stub and starts an activity from the launcher or -Dintent. It then runs each comma-separated
 * -Dtap entry as a deep link (@), a text or call action (= or !), or a tap on visible text. It
 * keeps its own stack of activity controllers and resolves intents and moves lifecycles itself.
 * After each action, step idles the main looper, feeds newly started activities or permission
 * requests back in, and prints the front screen, dialog, new toast and notifications.
 */
package cz.dorvezo;

import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.media.*;
import android.net.Uri;
import android.os.Looper;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.text.method.PasswordTransformationMethod;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import androidx.test.runner.lifecycle.*;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.cloudsoftphone.app.CloudphoneApplication;
import cz.dorvezo.libsoftphone.*;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.stub.ProvisioningServer;
import cz.dorvezo.testing.TestApp;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.*;

/** The start command (README): Android's part. Starts the app (launcher, -Dintent), taps -Dtap, prints the screens. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	/**
	 * Not final, because newProcess replaces it with a freshly constructed application.
	 */
	private Application mApp = RuntimeEnvironment.getApplication();
	/**
	 * The back stack in start order; the last controller is the activity in front.
	 */
	private final List<ActivityController<?>> mStack = new ArrayList<>();
	/**
	 * The toast count already reported, so each step prints only a toast shown since the previous
	 * step.
	 */
	private int mToasts;
	/**
	 * Permissions denied once already; a second denial turns the rationale flag off.
	 */
	private final Set<String> mDenied = new HashSet<>();

	@Test
	public void launch() throws Exception {
		String url = Xml.parse(mApp.getAssets().open("initialScreen.xml")).getChildValue("provisioningUrl");
		// The stub listens on the port of the provisioning URL from the app's initial screen
		// asset, so the app's requests reach it.
		ProvisioningServer server = ProvisioningServer.start(Uri.parse(url).getPort());
		// Lets placed calls go through and offers an earpiece and a speaker, so call routing has
		// devices to choose from.
		shadowOf(mApp.getSystemService(TelecomManager.class)).setCallRequestMode(ShadowTelecomManager.CallRequestMode.ALLOW_ALL);
		shadowOf(mApp.getSystemService(AudioManager.class)).setAvailableCommunicationDevices(List.of(AudioDeviceInfoBuilder.newBuilder()
				.setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build(), AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()));
		try {
			String arg = System.getProperty("intent", "").trim();
			// A value containing a colon is treated as a URI to view; anything else is treated as
			// an action name.
			start(arg.isEmpty() ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(mApp.getPackageName())
					: arg.contains(":") ? new Intent(Intent.ACTION_VIEW, Uri.parse(arg)) : new Intent(arg));
			step(arg.isEmpty() ? "start from the launcher" : "start " + arg);
			// An empty -Dtap splits into one empty entry, which the isBlank check skips.
			for (String text : System.getProperty("tap", "").split(",")) {
				if (text.startsWith("@")) {
					start(new Intent(Intent.ACTION_VIEW, Uri.parse(text.substring(1))));
					step("open " + text.substring(1));
				} else if (text.startsWith("=") || text.startsWith("!")) {
					act(text.trim());
					step(text.trim());
				} else if (!text.isBlank()) tap(text.trim());
			}
		} finally {
			server.stop();
		}
		Assert.assertTrue(mApp instanceof CloudphoneApplication);
	}

	/** =text types into the first field; !answered, !busy, !call uri [video], !cellular: README. */
	private void act(String what) {
		// The last call in the list is the one the remote answers or rejects; with no calls it is
		// null.
		CallEvent[] calls = Instance.Calls.list();
		CallEvent latest = calls.length > 0 ? calls[calls.length - 1] : null;
		// Example: "!call sip:100 video" gives the words [call, sip:100, video], and the third
		// word passes true as the last argument.
		String[] words = what.substring(1).split(" ");
		// Typing goes to the first visible EditText of the front activity in depth-first order;
		// dialogs are not searched.
		if (what.startsWith("=")) shown(mStack.get(mStack.size() - 1).get().getWindow().getDecorView(), new ArrayList<>()).stream()
				.filter(v -> v instanceof EditText).findFirst().ifPresent(v -> ((EditText) v).setText(words[0]));
		else if (words[0].equals("answered")) Remote.answered(latest);
		else if (words[0].equals("busy")) Remote.busy(latest);
		else if (words[0].equals("call")) Remote.incomingCall(Instance.Registration.getDefaultAccountId(), words[1], null, words.length > 2);
		else if (words[0].equals("cellular")) shadowOf(mApp.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);
	}

	/** Starts the activity the intent resolves to, as Android does. */
	private void start(Intent intent) throws Exception {
		PackageManager pm = mApp.getPackageManager();
		// An explicit component is looked up directly; otherwise the last matching activity wins.
		// Launcher intents are queried without MATCH_DEFAULT_ONLY because launcher entries need
		// not carry the default category.
		ActivityInfo info = intent.getComponent() != null ? pm.getActivityInfo(intent.getComponent(), 0) : null;
		for (ResolveInfo r : info != null ? List.<ResolveInfo>of()
				: pm.queryIntentActivities(intent, intent.hasCategory(Intent.CATEGORY_LAUNCHER) ? 0 : PackageManager.MATCH_DEFAULT_ONLY))
			info = r.activityInfo;
		// For an activity alias, the target class is the one instantiated.
		String name = info == null ? null : info.targetActivity != null ? info.targetActivity : info.name;
		say(name == null ? "(no activity takes it)" : "-> " + name);
		if (name == null) return;
		if (intent.getComponent() == null) intent.setComponent(new ComponentName(info.packageName, info.name));
		for (ActivityController<?> c : mStack) {
			// A running instance is reused unless it launches in standard mode without CLEAR_TOP.
			// The activities above it finish, and it receives the new intent, being paused first
			// when it is in front.
			if (c.get().getClass().getName().equals(name) && !c.get().isFinishing()
					&& (info.launchMode != ActivityInfo.LAUNCH_MULTIPLE || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0)) {
				mStack.subList(mStack.indexOf(c) + 1, mStack.size()).forEach(a -> a.get().finish());
				if (stage(c) == Stage.RESUMED) c.pause().newIntent(intent).resume(); else c.newIntent(intent);
				arrange();
				return;
			}
		}
		// CLEAR_TASK finishes the whole stack; arrange then destroys those activities.
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) mStack.forEach(c -> c.get().finish());
		mStack.add(Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).create());
		arrange();
	}

	/** Destroys finished activities, resumes the top one, stops those below. */
	private void arrange() {
		for (ActivityController<?> c : new ArrayList<>(mStack)) {
			// A finishing activity in front is paused and stopped before it is destroyed, matching
			// the framework's order.
			if (c.get().isFinishing() && stage(c) == Stage.RESUMED) c.pause().stop();
			if (c.get().isFinishing()) mStack.remove(c.destroy());
		}
		for (ActivityController<?> c : mStack) {
			Stage s = stage(c);
			// Only the top activity is brought forward. A new one runs start, postCreate, resume
			// and visible; a stopped one restarts.
			if (c != mStack.get(mStack.size() - 1)) {
				if (s == Stage.RESUMED) c.pause().stop();
			} else if (s == Stage.CREATED) c.start().postCreate(null).resume().visible();
			else if (s == Stage.STOPPED) c.restart().resume();
		}
	}

	private static Stage stage(ActivityController<?> c) {
		return ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(c.get());
	}

	/** Runs the looper and starts what the app starts until ~1 s passes quietly; prints the screen. */
	private void step(String what) throws Exception {
		// Ends after 10 quiet rounds in a row or after 100 rounds at most. Each round advances the
		// looper by 100 ms and also sleeps 100 ms of real time.
		for (int quiet = 0, i = 0; quiet < 10 && i < 100; i++, Thread.sleep(100)) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Intent next = shadowOf(mApp).getNextStartedActivity();
			int size = mStack.size();
			// ProcessPhoenix's activity ends the process; Android then starts the intents it carries in a new one
			List<Intent> rebirth = next == null ? null : next.getParcelableArrayListExtra("phoenix_restart_intents");
			// The restart intents replace the process: the stack is cleared and a new application
			// is created before they are started.
			if (rebirth != null) newProcess();
			// A permission request intent is answered as the system dialog would answer it, rather
			// than started as an activity.
			if (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) answer(next);
			else for (Intent n : rebirth != null ? rebirth : next != null ? List.of(next) : List.<Intent>of()) start(n);
			// Also runs when nothing started, so activities the app finished during this round are
			// destroyed.
			if (next == null) arrange();
			// Comparing with the size before the round catches activities that finished, so a
			// round that only destroys one still resets the count.
			quiet = next == null && size == mStack.size() ? quiet + 1 : 0;
		}
		say("== " + what);
		Activity a = mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).get();
		say(a == null ? "no activity in front" : "activity " + a.getClass().getName() + " \"" + a.getTitle() + "\"");
		for (View v : shown(a == null ? null : a.getWindow().getDecorView(), new ArrayList<>())) print(v, "  ");
		for (View v : shown(dialog(), new ArrayList<>())) print(v, "  dialog: ");
		if (ShadowToast.shownToastCount() > mToasts) say("toast: " + ShadowToast.getTextOfLatestToast());
		mToasts = ShadowToast.shownToastCount();
		for (Notification n : shadowOf(mApp.getSystemService(NotificationManager.class)).getAllNotifications()) {
			String s = "notification: " + n.extras.get(Notification.EXTRA_TITLE) + " | " + n.extras.get(Notification.EXTRA_TEXT);
			for (Notification.Action act : n.actions == null ? new Notification.Action[0] : n.actions) s += " [" + act.title + "]";
			say(s.replace(" | null", ""));
		}
	}

	/** The process ends: its activities and the app's statics go; a new application on the same files starts (onCreate). */
	private void newProcess() {
		say("== restart");
		// The old controllers are dropped without being destroyed, as a killed process gets no
		// callbacks.
		mStack.clear();
		TestApp.reset();
		// The new application is attached to the old base context, so it sees the same files and
		// preferences. The context, package info and activity thread are then pointed at it.
		Application app = ReflectionHelpers.callConstructor(mApp.getClass());
		Context base = mApp.getBaseContext();
		ReflectionHelpers.callInstanceMethod(base, "setOuterContext", ReflectionHelpers.ClassParameter.from(Context.class, app));
		ReflectionHelpers.setField(ReflectionHelpers.getField(base, "mPackageInfo"), "mApplication", app);
		ReflectionHelpers.setField(RuntimeEnvironment.getActivityThread(), "mInitialApplication", app);
		RuntimeEnvironment.application = mApp = app;
		shadowOf(app).callAttach(base);
		app.onCreate();
	}

	/** Android's permission dialog: a person grants each permission unless -Ddeny lists it; the result returns to the activity. */
	private void answer(Intent dialog) {
		Activity a = mStack.get(mStack.size() - 1).get();
		String[] asked = dialog.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
		int[] results = new int[asked.length];
		for (int i = 0; i < asked.length; i++) {
			// A permission is granted unless its full name appears in the comma-separated -Ddeny
			// list.
			boolean grant = !List.of(System.getProperty("deny", "").split(",")).contains(asked[i]);
			// Android shows the rationale after the first denial and stops asking after the second.
			if (grant) shadowOf(mApp).grantPermissions(asked[i]);
			else shadowOf(mApp.getPackageManager()).setShouldShowRequestPermissionRationale(asked[i], mDenied.add(asked[i]));
			results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
			say("permission request: " + asked[i] + (grant ? " granted" : " denied"));
		}
		// Delivers the answers as the activity result of the last request, with that request's
		// code, so the activity's permission callback runs.
		shadowOf(a).internalCallDispatchActivityResult("@android:requestPermissions:", shadowOf(a).getLastRequestedPermission().requestCode, Activity.RESULT_OK,
				new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
	}

	private static void say(String line) {
		System.out.println(line);
	}

	private static View dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Only the latest dialog is considered, and only while it is still showing.
		return d != null && d.isShowing() ? d.getWindow().getDecorView() : null;
	}

	private static List<View> shown(View v, List<View> out) {
		if (v != null && v.getVisibility() == View.VISIBLE) {
			out.add(v);
			// Walks depth-first; an invisible group hides its whole subtree.
			for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) shown(((ViewGroup) v).getChildAt(i), out);
		}
		return out;
	}

	private static void print(View v, String prefix) {
		for (ViewParent p = v.getParent(); p != null; p = p.getParent())
			if (p.getClass().getName().contains("Snackbar")) prefix = "  snackbar: ";
		String s = v instanceof WebView ? "[web page] " + ((WebView) v).getUrl()
				: v.getContentDescription() != null && v.isClickable() ? "[button] (" + v.getContentDescription() + ")" : "";
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			// Password fields print one bullet per character, so their text never reaches the
			// output.
			s = t.getTransformationMethod() instanceof PasswordTransformationMethod ? "•".repeat(t.length()) : t.getText().toString();
			if (v instanceof EditText) s = "[field] " + (s.isEmpty() ? "(" + t.getHint() + ")" : s);
			else if (v instanceof CompoundButton) s = (((CompoundButton) v).isChecked() ? "[x] " : "[ ] ") + s;
			else if (v instanceof Button) s = "[button] " + s;
		}
		if (!s.isEmpty()) say(prefix + s);
	}

	/** Clicks the view showing the text (or its clickable parent, its list item) in the dialog or the activity in front. */
	private void tap(String text) throws Exception {
		View v = null;
		// A showing dialog takes precedence over the front activity. The target is the first
		// visible view, depth-first, whose text or description equals the tap text, ignoring case
		// and outer spaces.
		for (View c : shown(dialog() != null ? dialog() : mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).get().getWindow().getDecorView(), new ArrayList<>())) {
			CharSequence s = c instanceof TextView ? ((TextView) c).getText() : c.getContentDescription();
			if (v == null && s != null && text.equalsIgnoreCase(s.toString().trim())) v = c;
		}
		while (v != null && !v.isClickable() && v.getParent() instanceof View && !(v.getParent() instanceof AdapterView)) v = (View) v.getParent();
		if (v != null && v.getParent() instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) v.getParent();
			list.performItemClick(v, list.getPositionForView(v), list.getItemIdAtPosition(list.getPositionForView(v)));
		} else if (v != null) v.performClick();
		// A miss still runs a step, so the output records it and shows the unchanged screen.
		step(v == null ? "nothing shows \"" + text + "\"" : "tap \"" + text + "\"");
	}
}
