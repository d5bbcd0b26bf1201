/*
 * Robolectric tests of the application-wide life cycle: starting, terminating by restart or by
 * exit, settings keys with outside effects, memory trimming and task removal, plus the snackbar
 * shown when a permission is denied. Several tests record callbacks as strings in mSeen and
 * compare the whole list, so order is checked too. Activities built by activity() are kept in
 * mActivities so tearDown can destroy the ones still alive. Helpers idle the main looper so posted
 * work runs, and drain the shadow application's queue of started activities so later checks see
 * only new starts.
 */
package cz.dorvezo.framework;

import static android.Manifest.permission.CAMERA;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ComponentCallbacks2;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;

import cz.dorvezo.app.Activity;
import cz.dorvezo.app.Application;
import cz.dorvezo.cloudsoftphone.LoginActivity;
import cz.dorvezo.cloudsoftphone.R;
import cz.dorvezo.cloudsoftphone.app.CloudphoneApplication;
import cz.dorvezo.cloudsoftphone.content.CloudphoneContext;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.notification.SoftphoneNotificationHandler;
import cz.dorvezo.softphone.service.ExitService;
import cz.dorvezo.testing.TestApp;
import cz.dorvezo.util.Permissions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The application's life cycle; the permission snackbar. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {
    /**
     * Callbacks append a label here so a test can assert both which fired and in what order.
     */
    private final List<String> mSeen = new ArrayList<>();
    /**
     * Every controller made by activity() is tracked so tearDown destroys it even when a test
     * fails midway; ones the test already destroyed are skipped there.
     */
    private final List<ActivityController<Activity>> mActivities = new ArrayList<>();
    private CloudphoneApplication mApp;

    @Before
    public void setUp() {
        mApp = (CloudphoneApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        for (ActivityController<Activity> c : mActivities) if (!c.get().isDestroyed()) c.destroy();
    }

    private ActivityController<Activity> activity() {
        ActivityController<Activity> c = Robolectric.buildActivity(Activity.class);
        // The theme is set on the instance before setup() runs onCreate, so views created
        // afterwards pick it up.
        c.get().setTheme(R.style.AppTheme);
        mActivities.add(c.setup());
        return c;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> startedActivities() {
        List<String> started = new ArrayList<>();
        // Pops started intents until the queue is empty, so each call also clears what it returns;
        // restart() calls it once only to discard earlier starts.
        for (Intent i; (i = shadowOf(mApp).getNextStartedActivity()) != null; )
            started.add(String.valueOf(i.getComponent()));
        return started;
    }

    @Test
    public void startNeedsProvisioning() {
        // Without provisioning, start leaves the application stopped and no GUI context exists;
        // TestApp.start then supplies what is needed.
        Application.start();
        assertFalse(Application.isRunning());
        assertNull(GuiContext.peekInstance());

        TestApp.start();
        assertTrue(Application.isRunning());
        assertTrue(CloudphoneContext.isInitialized());
        assertNotNull(Application.getService(SoftphoneNotificationHandler.class));
        List<String> started = startedActivities();
        // Either the home or the welcome wizard screen counts as the first screen; the pattern
        // ends in "}" because a ComponentName's string form does.
        assertTrue(started.toString(), started.stream().anyMatch(n -> n.matches(".*(HomeActivity|WelcomeWizardActivity)}")));
        assertFalse(TestApp.notifications().isEmpty());
    }

    @Test
    public void permissionDeniedSnackbar() {
        Activity activity = activity().get();
        activity.setContentView(new CoordinatorLayout(activity));
        Snackbar grant = new Permissions.PermissionDeniedSnackBarBuilder(activity, activity.getContentView())
                .withMessageAndActionForPermission(Permissions.CAMERA, r -> mSeen.add("granted " + r.allGranted())).buildAndShow();
        // text() reads the snackbar's message and action labels through the material library's
        // view IDs.
        assertEquals(activity.getString(R.string.permission_camera_denied), text(grant, com.google.android.material.R.id.snackbar_text));
        assertEquals(activity.getString(R.string.grant), text(grant, com.google.android.material.R.id.snackbar_action));

        // Clicking the grant action requests the permission; the result is fed back with the
        // request code the shadow recorded, and a denial reaches the callback as allGranted false.
        grant.getView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        activity.onRequestPermissionsResult(code, new String[]{CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(Arrays.asList("granted false"), mSeen);

        // After that denial, a freshly built snackbar offers the settings action instead of grant.
        Snackbar settings = new Permissions.PermissionDeniedSnackBarBuilder(activity, activity.getContentView())
                .withMessageAndActionForPermission(Permissions.CAMERA, r -> {}).build();
        assertEquals(activity.getString(R.string.settings), text(settings, com.google.android.material.R.id.snackbar_action));
        // API 33 and above ask for the runtime Bluetooth permission, as from 31
        assertArrayEquals(new String[]{"android.permission.BLUETOOTH_CONNECT"}, Permissions.BLUETOOTH.getPermissionStrings());
    }

    private static String text(Snackbar snackbar, int id) {
        return ((TextView) snackbar.getView().findViewById(id)).getText().toString();
    }

    /**
     * Kept in a field so one instance is added to onTerminated by startProvisioned; restart and
     * exit each expect it to fire once.
     */
    private final Application.OnTerminated mOnTerminated = () -> mSeen.add("terminated");

    private void startProvisioned() {
        TestApp.provision();
        Application.start();
        idle();
        Application.onTerminated.add(mOnTerminated);
    }

    @Test
    public void restart() {
        startProvisioned();
        // With provisioning present and no reset flagged, doResetIfNeeded returns false.
        assertFalse(mApp.doResetIfNeeded(mApp));
        assertNotNull(mApp.getTroubleshootingSetting());
        ActivityController<Activity> c = activity();
        // Discards the starts made during startup, so the first start read after termination is
        // the one caused by it.
        startedActivities();
        // A restart termination finishes open activities; after the last one is destroyed,
        // onTerminated has fired, the app is no longer running and the process-restart activity
        // has been started.
        Application.terminate(new Application.TerminationIntent.Restart(new Intent(mApp, LoginActivity.class)));
        idle();
        assertTrue(c.get().isFinishing());
        c.destroy();
        assertEquals(Arrays.asList("terminated"), mSeen);
        assertFalse(Application.isRunning());
        assertTrue(startedActivities().get(0).endsWith("PhoenixActivity}"));
    }

    @Test
    public void exit() {
        startProvisioned();
        ActivityController<Activity> c = activity();
        Application.terminate(new Application.TerminationIntent.Exit());
        idle();
        assertTrue(c.get().isFinishing());
        assertTrue(Instance.State.isTerminating());
        assertEquals(Arrays.asList("terminated"), mSeen);
        // Exit ends the process when the last activity goes; this security manager turns
        // System.exit into an exception carrying the status, and allows every other permission
        // check so the test itself keeps running.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) {}
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            c.destroy();
            fail();
        } catch (Throwable e) {
            while (e.getCause() != null && !(e instanceof SecurityException)) e = e.getCause();
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Cleared in finally so later tests in the same JVM are not blocked from exiting.
            System.setSecurityManager(null);
        }
    }

    @Test
    public void keyChangesTakeEffect() {
        TestApp.start();
        SoftphoneGuiContext ctx = SoftphoneGuiContext.instance();
        // Each key set here acts outside the context: rebootStart is mirrored into the boot
        // receiver's shared preferences, setting webUserAgent leaves the dial alias enabled after
        // the test disabled it, and turning off the persistent notification still leaves a
        // notification posted once the looper idles.
        ctx.rebootStart.set(true);
        assertTrue(mApp.getSharedPreferences("BOOT_RECEIVER_PREFERENCES", 0).getBoolean("rebootStart", false));

        PackageManager pm = mApp.getPackageManager();
        ComponentName dial = new ComponentName(mApp, "cz.dorvezo.softphone.DialAlias");
        pm.setComponentEnabledSetting(dial, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        ctx.webUserAgent.set("agent");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(dial));

        mApp.getSystemService(NotificationManager.class).cancelAll();
        ctx.usePersistentNotification.set(false);
        idle();
        assertFalse(TestApp.notifications().isEmpty());
    }

    @Test
    public void trimMemoryAndTaskRemovedFlushCaches() {
        Application.OnFlushCache flush = () -> mSeen.add("flush");
        Application.OnTaskRemoved removed = () -> mSeen.add("removed");
        Application.onFlushCache.add(flush);
        Application.onTaskRemoved.add(removed);
        // The two trim levels together yield a single "flush" before "removed", so only one of
        // them triggers the flush callback.
        mApp.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        mApp.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        Activity activity = activity().get();
        ExitService service = Robolectric.buildService(ExitService.class).create().get();
        // Removing the task fires onTaskRemoved and then flushes caches again, giving "removed",
        // "flush"; it also finishes the open activity and makes the service stop itself.
        service.onTaskRemoved(null);
        assertEquals(Arrays.asList("flush", "removed", "flush"), mSeen);
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
