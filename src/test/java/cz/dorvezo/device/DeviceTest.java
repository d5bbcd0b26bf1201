package cz.dorvezo.device;

import static cz.dorvezo.libsoftphone.internal.service.device.HardwareDeviceDetector.DetectionResult.*;
import static org.junit.Assert.*;
import static cz.dorvezo.libsoftphone.network.Network.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telecom.PhoneAccount;
import android.telecom.TelecomManager;
import android.view.View;

import com.amazonaws.services.chime.sdk.meetings.analytics.EventAnalyticsObserver;
import com.amazonaws.services.chime.sdk.meetings.analytics.EventAttributeName;
import com.amazonaws.services.chime.sdk.meetings.analytics.EventName;
import com.google.android.material.snackbar.Snackbar;

import cz.dorvezo.ali.internal.network.NetworkSnapshot;
import cz.dorvezo.app.Activity;
import cz.dorvezo.app.Application;
import cz.dorvezo.cloudsoftphone.R;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.data.nrewrite.RuleItem;
import cz.dorvezo.libsoftphone.Engine;
import cz.dorvezo.libsoftphone.Remote;
import cz.dorvezo.libsoftphone.internal.service.device.DeviceCharacteristicsService;
import cz.dorvezo.libsoftphone.internal.service.device.DeviceCharacteristicsService.ResolvedDeviceType;
import cz.dorvezo.libsoftphone.internal.service.device.HardwareDeviceDetector;
import cz.dorvezo.libsoftphone.internal.service.device.UserDeviceTypeSelectionStorage;
import cz.dorvezo.libsoftphone.internal.util.StandbyBucketUtil;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.libsoftphone.support.SDKServices;
import cz.dorvezo.softphone.telecom.ConnectionService;
import cz.dorvezo.softphone.tracking.TrackingNative;
import cz.dorvezo.telecom.PhoneAccountService;
import cz.dorvezo.telecom.PhoneAccountService.PhoneAccountMode;
import cz.dorvezo.testing.TestApp;
import cz.dorvezo.util.Permissions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/** Device type, networks, phone accounts, tracking, standby bucket, rules. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    private Context mContext;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
    }

    @Test
    public void deviceType() {
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("SM-F926B");
        RuntimeEnvironment.setQualifiers("xlarge");
        HardwareDeviceDetector known = HardwareDeviceDetector.create(mContext);
        assertEquals(Detected, known.detectDevice(HardwareDeviceDetector.DeviceType.Phone));
        assertEquals(NotDetected, known.detectDevice(HardwareDeviceDetector.DeviceType.Tablet));

        ShadowBuild.setModel("Unknown Tab");
        HardwareDeviceDetector large = HardwareDeviceDetector.create(mContext);
        assertEquals(PossiblyDetected, large.detectDevice(HardwareDeviceDetector.DeviceType.Tablet));
        assertEquals(PossiblyDetected, large.detectDevice(HardwareDeviceDetector.DeviceType.Phone));
        DeviceCharacteristicsService service = SDKServices.get(DeviceCharacteristicsService.class);
        ResolvedDeviceType guessed = service.resolveDeviceType().get();
        assertEquals(ResolvedDeviceType.ProbablyPhone, guessed);
        assertFalse(guessed.areWeCertain());

        service.setUserOverride(DeviceCharacteristicsService.UserSetDeviceType.Tablet);
        assertEquals(ResolvedDeviceType.Tablet, service.resolveDeviceType().get());
        assertTrue(service.resolveDeviceType().get().areWeCertain());
        assertEquals(UserDeviceTypeSelectionStorage.StoredDeviceType.Tablet,
                UserDeviceTypeSelectionStorage.create(mContext).get().getUserSetDeviceType());
        service.clearUserOverride();
        assertEquals(ResolvedDeviceType.ProbablyPhone, service.resolveDeviceType().get());

        RuntimeEnvironment.setQualifiers("normal");
        HardwareDeviceDetector normal = HardwareDeviceDetector.create(mContext);
        assertEquals(Detected, normal.detectDevice(HardwareDeviceDetector.DeviceType.Phone));
        assertEquals(NotDetected, normal.detectDevice(HardwareDeviceDetector.DeviceType.Tablet));
    }

    @Test
    public void networkSnapshot() throws Exception {
        ConnectivityManager cm = mContext.getSystemService(ConnectivityManager.class);
        shadowOf(cm).clearAllNetworks();
        Network cell = network(cm, ConnectivityManager.TYPE_MOBILE, NetworkCapabilities.TRANSPORT_CELLULAR,
                links("rmnet0", "198.51.100.53,192.0.2.53", "198.51.100.7/30"));
        Network wifi = network(cm, ConnectivityManager.TYPE_WIFI, NetworkCapabilities.TRANSPORT_WIFI,
                links("wlan0", "2001:db8::53,192.0.2.53", "fe80::2/64,192.0.2.10/24"));
        shadowOf(cm).setActiveNetworkInfo(cm.getNetworkInfo(wifi));

        NetworkSnapshot snapshot = NetworkSnapshot.buildNetworkSnapshot(cm, List.of(cell, wifi));
        assertEquals(List.of("wlan0 1 192.0.2.10/24", "rmnet0 0 198.51.100.7/30"), snapshot.getNetworkInterfaces().stream()
                .map(i -> i.getName() + " " + i.getTransport() + " " + i.getAddress().getHostAddress() + "/" + i.getMask())
                .collect(Collectors.toList()));
        assertEquals(List.of(InetAddress.getByName("192.0.2.53"), InetAddress.getByName("2001:db8::53"),
                InetAddress.getByName("198.51.100.53")), snapshot.getNameServers());
    }

    @Test
    public void networkMonitorReachesTheApp() throws Exception {
        TestApp.start();
        ConnectivityManager cm = mContext.getSystemService(ConnectivityManager.class);
        shadowOf(cm).clearAllNetworks();
        Network wifi = network(cm, ConnectivityManager.TYPE_WIFI, NetworkCapabilities.TRANSPORT_WIFI,
                links("wlan0", "192.0.2.53", "192.0.2.10/24"));
        List<Object> seen = new ArrayList<>();
        Application.listeners.register((Listeners.OnNetworkChangeDetected) seen::add);
        NotificationManager nm = mContext.getSystemService(NotificationManager.class);
        nm.cancelAll();
        for (ConnectivityManager.NetworkCallback c : shadowOf(cm).getNetworkCallbacks()) {
            c.onAvailable(wifi);
            c.onCapabilitiesChanged(wifi, cm.getNetworkCapabilities(wifi));
        }
        idle(1000);
        assertEquals(List.of(Wifi), seen);
        assertNotNull("status notification updated", shadowOf(nm).getNotification(1));

        for (ConnectivityManager.NetworkCallback c : shadowOf(cm).getNetworkCallbacks()) c.onLost(wifi);
        idle(1000);
        assertEquals(List.of(Wifi, None), seen);
    }

    private static Network network(ConnectivityManager cm, int type, int transport, LinkProperties links) {
        Network network = ShadowNetwork.newInstance(type);
        shadowOf(cm).addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, true));
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(network, caps);
        shadowOf(cm).setLinkProperties(network, links);
        return network;
    }

    private static LinkProperties links(String iface, String dns, String addresses) throws Exception {
        LinkProperties links = new LinkProperties();
        links.setInterfaceName(iface);
        for (String server : dns.split(",")) links.addDnsServer(InetAddress.getByName(server));
        for (String address : addresses.split(",")) links.addLinkAddress(new LinkAddress(address));
        return links;
    }

    @Test
    public void phoneAccountModes() throws Exception {
        TestApp.start();
        PhoneAccountService service = Application.getService(PhoneAccountService.class);
        TelecomManager telecom = mContext.getSystemService(TelecomManager.class);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        assertThrows(PhoneAccountService.PhoneAccountException.class, () -> service.changePhoneAccountMode(PhoneAccountMode.SelfManaged));
        assertTrue(shadowOf(telecom).getAllPhoneAccounts().isEmpty());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        service.changePhoneAccountMode(PhoneAccountMode.SelfManaged);
        PhoneAccount account = shadowOf(telecom).getAllPhoneAccounts().get(0);
        assertTrue(account.hasCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED));
        assertEquals(ConnectionService.class.getName(), account.getAccountHandle().getComponentName().getClassName());

        GuiContext.instance().callIntegrationMode.set("managed");
        service.trySync();
        assertEquals(1, shadowOf(telecom).getAllPhoneAccounts().size());
        assertTrue(shadowOf(telecom).getAllPhoneAccounts().get(0).hasCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER));
        assertTrue(service.shouldUseSystemCallScreen());

        GuiContext.instance().callIntegrationMode.set("bestEffort");
        service.trySync();
        assertFalse(service.shouldUseSystemCallScreen());
        assertTrue(shadowOf(telecom).getAllPhoneAccounts().get(0).hasCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED));

        GuiContext.instance().callIntegrationMode.set("off");
        service.trySync();
        assertTrue(shadowOf(telecom).getAllPhoneAccounts().isEmpty());
    }

    @Test
    public void trackingEvents() {
        TestApp.start();
        TrackingNative tracking = Application.getService(TrackingNative.class);
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class);
        controller.get().setTheme(R.style.AppTheme);
        Activity activity = controller.setup().get();
        Engine.TrackingEvent view = new Engine.TrackingEvent("ScreenView", Map.of("screen", activity.getLocalClassName()));
        assertTrue(events().contains(view));

        EventAnalyticsObserver chime = TrackingNative.Factory.chimeMeeting(tracking);
        chime.onEventReceived(EventName.meetingStartSucceeded, Map.of());
        chime.onEventReceived(EventName.meetingEnded, Map.of());
        chime.onEventReceived(EventName.meetingFailed, Map.of(EventAttributeName.meetingErrorMessage, "timeout"));
        assertEquals(List.of("meetingStartSucceeded", "meetingFailed"), events().stream()
                .filter(e -> "chimeMeetingEvent".equals(e.data().get("event")))
                .map(e -> e.data().get("chimeMeetingEvent")).collect(Collectors.toList()));

        View content = activity.findViewById(android.R.id.content);
        Snackbar.Callback snack = TrackingNative.Factory.permissionSnack(tracking, Manifest.permission.CAMERA);
        Permissions.buildPermissionDeniedSnack(content, "No camera", "Settings", () -> { }, Set.of(snack)).show();
        idle(2000);
        assertTrue(events().contains(new Engine.TrackingEvent("Event",
                Map.of("event", "missingPermission", "missingPermission", Manifest.permission.CAMERA))));

        Remote.incomingCall("acc1", "sip:bob@sip.example.test", "Bob", false);
        idle(1000);
        Engine.TrackingEvent ui = events().stream().filter(e -> "incomingCallUI".equals(e.data().get("event"))).findFirst().orElseThrow();
        assertTrue(Set.of("fullScreen", "notification").contains(ui.data().get("incomingCallUI")));
        assertEquals("false", ui.data().get("fullscreenPermission"));

        controller.recreate();
        assertEquals(1, events().stream().filter(view::equals).count());
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static List<Engine.TrackingEvent> events() {
        return Engine.trackingEvents();
    }

    @Test
    public void standbyBucketLogging() {
        ShadowUsageStatsManager usage = shadowOf(mContext.getSystemService(UsageStatsManager.class));
        long now = System.currentTimeMillis();
        usage.addEvent(bucketChange(now - 120_000, UsageStatsManager.STANDBY_BUCKET_FREQUENT));
        usage.addEvent(bucketChange(now - 60_000, UsageStatsManager.STANDBY_BUCKET_RESTRICTED));
        usage.setCurrentAppStandbyBucket(UsageStatsManager.STANDBY_BUCKET_RESTRICTED);
        assertEquals(StandbyBucketUtil.StandbyBucket.RESTRICTED, StandbyBucketUtil.getStandbyBucket(mContext));

        ShadowLog.clear();
        StandbyBucketUtil.logCurrentStandbyBucket(mContext, false);
        String log = ShadowLog.getLogsForTag("StandbyBucketUtil").stream().map(l -> l.msg).collect(Collectors.joining("\n"));
        assertTrue(log, log.contains("Current standby bucket: RESTRICTED"));
        assertTrue(log, log.contains("RESTRICTED or worse"));
        assertTrue(log, log.matches("(?s).*: FREQUENT\n.*: RESTRICTED\n.*"));
    }

    private UsageEvents.Event bucketChange(long time, int bucket) {
        return ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage(mContext.getPackageName()).setTimeStamp(time)
                .setEventType(UsageEvents.Event.STANDBY_BUCKET_CHANGED).setAppStandbyBucket(bucket).build();
    }

    @Test
    public void ruleItemParams() {
        RuleItem text = item(RuleItem.Param.Companion.invoke("0042", "Prefix", 3));
        text.setParam("0049");
        assertEquals("0049", text.getParam().getValue());
        assertEquals(Integer.valueOf(3), text.getParam().getInputType());
        text.setParam((String) null);
        assertEquals("0049", text.getParam().getValue());

        RuleItem flag = item(RuleItem.Param.Companion.ofBool(true, "Strip"));
        assertEquals("1", flag.getParam().getValue());
        assertNull(flag.getParam().getInputType());
        flag.setParam("0");
        assertEquals("0", flag.getParam().getValue());

        RuleItem none = item(null);
        none.setParam("1");
        assertNull(none.getParam());
    }

    private static RuleItem item(RuleItem.Param initial) {
        return new RuleItem() {
            private Param mParam = initial;

            @Override public int getType() { return 1; }
            @Override public String getTitle() { return "Add prefix"; }
            @Override public String getPrefix() { return "+"; }
            @Override public Param getParam() { return mParam; }
            @Override public void setParam(Param param) { mParam = param; }
        };
    }
}
