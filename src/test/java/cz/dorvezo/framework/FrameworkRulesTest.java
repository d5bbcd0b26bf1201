/*
 * Robolectric tests of the framework building blocks: settings keys layered over provisioning, the
 * service manager's create, start and stop order, listener dispatch by interface, and runtime
 * permission status. Each test appends labels to mSeen and asserts the whole sequence, so the
 * order of callbacks is checked as well as which ran. Only permissionStatus builds an activity,
 * which tearDown destroys.
 */
package cz.dorvezo.framework;

import static android.Manifest.permission.CAMERA;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.app.Activity;
import cz.dorvezo.app.Application;
import cz.dorvezo.cloudsoftphone.R;
import cz.dorvezo.cloudsoftphone.content.CloudphoneContext;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.libsoftphone.internal.ServiceManager;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.libsoftphone.support.Listeners;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Rules of the framework types. */
@RunWith(RobolectricTestRunner.class)
public class FrameworkRulesTest {
    private final List<String> mSeen = new ArrayList<>();
    private ActivityController<Activity> mActivity;

    @After
    public void tearDown() {
        if (mActivity != null) mActivity.destroy();
    }

    @Test
    public void keysLayerNotifyTheirListenersAndReportChange() {
        // Creating the context from a provisioning document also makes it the GuiContext instance;
        // webUserAgent, absent from the document, reads as an empty string, and "1" reads as true
        // for the boolean key.
        CloudphoneContext ctx = CloudphoneContext.create(Xml.parse(
                "<provisioning><settings><eulaUrl>prov</eulaUrl><resetOnAccountsLost>1</resetOnAccountsLost></settings></provisioning>"));
        assertSame(ctx, GuiContext.instance());
        assertEquals("", ctx.webUserAgent.get());
        assertEquals("prov", ctx.eulaUrl.get());
        assertTrue(ctx.resetOnAccountsLost.get());

        // The per-key listener logs the key name when eulaUrl changes; the round listener runs
        // after each set that changes something and sees hasChanged true only for the key changed
        // that round. Trace: "mine" gives "eulaUrl" and "round true false", the agent gives "round
        // false true", and setting "mine" again adds nothing.
        ctx.register(key -> mSeen.add(key.getName()), ctx.eulaUrl);
        Listeners.OnSettingsChanged round = () -> mSeen.add("round " + ctx.eulaUrl.hasChanged() + " " + ctx.webUserAgent.hasChanged());
        Application.listeners.register(round);
        ctx.eulaUrl.set("mine");
        ctx.webUserAgent.set("agent");
        ctx.eulaUrl.set("mine");
        Application.listeners.unregister(round);

        assertEquals(Arrays.asList("eulaUrl", "round true false", "round false true"), mSeen);
        assertEquals("mine", ctx.eulaUrl.get());
        // hasChanged is cleared once the round is over, and reset() drops the own value so the
        // provisioned "prov" shows again.
        assertFalse(ctx.eulaUrl.hasChanged());
        ctx.eulaUrl.reset();
        assertEquals("prov", ctx.eulaUrl.get());
    }

    interface A extends Application.Service {}
    interface B extends Application.Service {}
    interface C extends Application.Service {}

    /**
     * One instance implementing A, B and C can be registered under several interfaces; its hooks
     * log with its name, and onServiceCreated also logs the package name, showing a context is
     * attached by then.
     */
    class Svc extends ServiceManager.RuntimeService<Application.Service> implements A, B, C {
        final String mName;
        Svc(String name) { mName = name; }
        @Override public void onServiceCreated() { mSeen.add("create " + mName + " " + getPackageName()); }
        @Override public void onServiceStarted() { mSeen.add("start " + mName); }
        @Override public void onServiceStopped() { mSeen.add("stop " + mName); }
    }

    @Test
    public void servicesAreCreatedThenStartedInRegistrationOrder() {
        ServiceManager<Application.Service> sm = new ServiceManager<>();
        Svc a = new Svc("a"), b = new Svc("b");
        sm.register(A.class, a);
        sm.register(B.class, b);
        sm.register(C.class, a);
        // Services registered before this call are all created first, then all started, in
        // registration order; a, registered under A and C, is created and started once. Afterwards
        // a new registration is created and started at once, unregistering C stops nothing while a
        // is still registered under A, unregistering B stops b, and getting B then throws.
        sm.concludeRegistrationAndStart(RuntimeEnvironment.getApplication());
        sm.unregister(C.class);
        sm.register(C.class, new Svc("late"));
        sm.unregister(B.class);

        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        assertEquals(Arrays.asList("create a " + pkg, "create b " + pkg, "start a", "start b",
                "create late " + pkg, "start late", "stop b"), mSeen);
        assertSame(a, sm.get(A.class));
        assertThrows(RuntimeException.class, () -> sm.get(B.class));
    }

    @Test
    public void listenersDispatchByInterface() {
        Listeners listeners = new Listeners();
        Listeners.OnSettingsChanged settings = () -> mSeen.add("settings");
        listeners.register(settings);
        // The duplicate registration still produces one "settings" call, and an object
        // implementing no listener interface is accepted and ignored; after unregister, settings
        // no longer fires.
        listeners.register(settings);
        listeners.register((Listeners.OnPushTestArrived) id -> mSeen.add("push " + id));
        listeners.register("not a listener");
        listeners.onSettingsChanged();
        listeners.onPushTestArrived("acc1");
        listeners.unregister(settings);
        listeners.onSettingsChanged();
        assertEquals(Arrays.asList("settings", "push acc1"), mSeen);
    }

    @Test
    public void permissionStatus() {
        mActivity = Robolectric.buildActivity(Activity.class);
        mActivity.get().setTheme(R.style.AppTheme);
        Activity activity = mActivity.setup().get();
        Permission camera = Permission.fromStrings(CAMERA);
        assertEquals(camera, Permission.fromStrings(Arrays.asList(CAMERA)));
        // With no grant and no request yet the status is DeniedForNow; after a denied request with
        // no rationale it becomes DeniedPermanently, and DeniedForNow again once the system says a
        // rationale should be shown.
        assertEquals(Permission.Status.DeniedForNow, camera.checkCurrentStatus());

        camera.request(result -> mSeen.add("granted " + result.allGranted()));
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        activity.onRequestPermissionsResult(code, new String[]{CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(Permission.Status.DeniedPermanently, camera.checkCurrentStatus());
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        assertEquals(Permission.Status.DeniedForNow, camera.checkCurrentStatus());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        assertEquals(Permission.Status.Granted, camera.checkCurrentStatus());
        // Once granted, request calls back with allGranted true; the list holds one entry per
        // request.
        camera.request(result -> mSeen.add("granted " + result.allGranted()));
        assertEquals(Arrays.asList("granted false", "granted true"), mSeen);
    }
}
