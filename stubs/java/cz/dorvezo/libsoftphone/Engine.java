/*
 * Stand-in for the app's native SIP/media engine (libsoftphone.so), which is not rebuilt: the Java
 * side of its JNI functions. stubs/native/softphone.c forwards every native method of the app to
 * a static method here (parameters typed Object keep the JNI signatures simple). Also the engine's
 * network monitoring, its watch of the phone's own (cellular) calls, and what tests read back
 * (tracking events, pushes).
 */
package cz.dorvezo.libsoftphone;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;

import androidx.annotation.RequiresApi;

import com.google.firebase.FirebaseApp;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.ali.internal.network.NetworkMonitor;
import cz.dorvezo.ali.internal.network.NetworkSnapshot;
import cz.dorvezo.cloudsoftphone.InitialScreen;
import cz.dorvezo.cloudsoftphone.LoginActivity;
import cz.dorvezo.cloudsoftphone.app.CloudphoneApplication;
import cz.dorvezo.cloudsoftphone.content.CloudphoneContext;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.mergeable.MergeableNodeAttributes;
import cz.dorvezo.libsoftphone.mergeable.MergeableXml;
import cz.dorvezo.libsoftphone.network.Network;
import cz.dorvezo.softphone.quickdial.QuickDialItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Engine {
    private static final List<TrackingEvent> sTracking = new ArrayList<>();
    private static NetworkMonitor sNetworkMonitor;
    private static Network sNetwork;
    private static TelephonyManager sTelephony;
    private static Object sCellularListener;

    /** One event submitted through {@code TrackingNative.submit}. */
    public record TrackingEvent(String type, Map<String, String> data) {
    }

    /** @return the tracking events submitted, oldest first */
    public static synchronized List<TrackingEvent> trackingEvents() {
        return new ArrayList<>(sTracking);
    }

    /** @return the pushes handed to {@code Instance.Notifications.Push.handle}, oldest first */
    public static List<Xml> pushes() {
        return new ArrayList<>(Instance.Notifications.Push.sReceived);
    }

    static synchronized void clear() {
        sTracking.clear();
    }

    // Application.Path (temp is the cache directory too)

    static File data() {
        return context().getDir("data", Context.MODE_PRIVATE);
    }

    static File cache() {
        return context().getCacheDir();
    }

    // CloudphoneApplication

    static void createContext(Object application, Object provisioning) {
        Instance.preferences = CloudphoneContext.create((Xml) provisioning);
        Instance.Registration.load((Xml) provisioning);
        Instance.Log.add("context created");
    }

    /** Marks a reset, carried out by the next {@link #resetIfRequested} (this run or a later one). */
    static void requestReset(Object application) throws IOException {
        resetMarker().createNewFile();
        Instance.Log.add("reset requested");
    }

    /** Removes the provisioning and the data directory's content, forgets the engine state and tells the application. */
    static void resetIfRequested(Object application) {
        if (!resetMarker().exists())
            return;
        CloudphoneApplication app = (CloudphoneApplication) application;
        app.getProvisioningFile().delete();
        deleteContents(data());
        Instance.clear();
        Instance.Log.add("reset done");
        app.onReset();
    }

    /**
     * Downloads the provisioning again with the signed-in cloud account's credentials, as sign-in does (which saves
     * it), on another thread, then applies it to the settings and accounts on the main thread and tells the result.
     */
    static void reprovision(Object application) {
        CloudphoneApplication app = (CloudphoneApplication) application;
        String cloudId = CloudphoneContext.instance().provCode.get();
        AccountXml account = Instance.Registration.getDefaultAccount();
        new Thread(() -> {
            Xml provisioning = null;
            try {
                if (account != null)
                    provisioning = LoginActivity.download(cloudId, account.getString("cloud_username"), account.getString("cloud_password"));
            } catch (IOException e) {
                Instance.Log.add("reprovisioning: %s", e);
            }
            Xml result = provisioning;
            AndroidUtil.handler.post(() -> {
                if (result != null) {
                    Instance.preferences.load(result);
                    Instance.Registration.load(result);
                    Instance.Registration.updateAll();
                }
                Instance.Log.add("reprovisioning %s", result != null ? "done" : "failed");
                app.onReprovisioningResult(result != null);
            });
        }).start();
    }

    /** The engine would replace its strings of the same names with the initial screen's texts. */
    static void propagateInitialScreenStrings(Object application, Object screen) {
        Instance.Log.add("initial screen strings: %s", ((InitialScreen) screen).strings.keySet());
    }

    // Audio managers

    static void audioFocusChanged(Object manager, boolean granted) {
        Instance.Log.add("audio focus %s", granted ? "granted" : "lost");
    }

    static void audioModeSwitched(Object manager, int mode, boolean success) {
        Instance.Log.add("audio mode %d: switch %s", mode, success ? "done" : "failed");
    }

    static void audioRouteChanged(Object manager, boolean currentRoute) {
        Instance.Log.add(currentRoute ? "audio route changed" : "available audio routes changed");
    }

    // QuickDialItem: the getters read the item's attributes, named like the getter without "get"

    static Object quickDialClone(Object item) {
        return new QuickDialItem(new MergeableNodeAttributes(((MergeableXml) item).getAttributes()));
    }

    static void quickDialConstruct(Object item, Object attributes) {
        ((MergeableXml) item).setAttributes((MergeableNodeAttributes) attributes);
    }

    static String quickDialString(Object item, String attribute) {
        return ((MergeableXml) item).getString(attribute);
    }

    static int quickDialPriority(Object item) {
        String priority = ((MergeableXml) item).getString("itemPriority");
        return priority != null ? Integer.parseInt(priority) : 0;
    }

    // Tracking

    @SuppressWarnings("unchecked")
    static synchronized void track(Object tracking, Object type, Object data) {
        sTracking.add(new TrackingEvent(type.toString(), new HashMap<>((Map<String, String>) data)));
        Instance.Log.add("tracking %s %s", type, data);
    }

    static void recordException(Object firebase, Object throwable) {
        Instance.Log.add("firebase: exception recorded: %s", throwable);
    }

    static void raiseTestingEvent(Object firebase) {
        Instance.Log.add("firebase: testing event raised");
    }

    static boolean isFirebaseEnabled(Object firebase) {
        return !FirebaseApp.getApps(context()).isEmpty();
    }

    // Network

    static void startNetworkMonitor() {
        sNetworkMonitor = NetworkMonitor.forGeneralInterfaceMonitoring(() -> AndroidUtil.handler.post(Engine::onNetworkChange));
        sNetworkMonitor.start();
    }

    static void stopNetworkMonitor() {
        if (sNetworkMonitor != null)
            sNetworkMonitor.stop();
        sNetworkMonitor = null;
        sNetwork = null;
    }

    /** Reports the network in use when it changed. */
    private static void onNetworkChange() {
        if (sNetworkMonitor == null)
            return;
        Network network = toNetwork(NetworkSnapshot.buildNetworkSnapshot(
                AndroidUtil.getSystemService(ConnectivityManager.class), sNetworkMonitor.getNetworks()));
        if (network == sNetwork)
            return;
        sNetwork = network;
        Instance.Log.add("network: %s", network);
        Instance.report(o -> o.onNetworkChangeDetected(network));
    }

    /** @return the kind of the active (first) interface's underlying transport, None without interfaces */
    private static Network toNetwork(NetworkSnapshot snapshot) {
        if (snapshot.getNetworkInterfaces().isEmpty())
            return Network.None;
        switch (snapshot.getNetworkInterfaces().get(0).getUnderlyingTransport()) {
            case NetworkCapabilities.TRANSPORT_CELLULAR:
                return Network.Mobile;
            case NetworkCapabilities.TRANSPORT_WIFI:
                return Network.Wifi;
            case NetworkCapabilities.TRANSPORT_ETHERNET:
                return Network.Ethernet;
            default:
                return Network.Other;
        }
    }

    // Cellular calls

    /**
     * Listens to the telephony call state while watch is on (a call established): TelephonyCallback
     * from API 31 (with READ_PHONE_STATE, which it needs there), PhoneStateListener below.
     */
    static void watchCellularCalls(boolean watch) {
        if (watch == (sTelephony != null) || watch && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && !AndroidUtil.checkPermission(Manifest.permission.READ_PHONE_STATE))
            return;
        if (!watch) {
            if (sCellularListener instanceof PhoneStateListener)
                sTelephony.listen((PhoneStateListener) sCellularListener, PhoneStateListener.LISTEN_NONE);
            else
                sTelephony.unregisterTelephonyCallback((TelephonyCallback) sCellularListener);
            sTelephony = null;
            sCellularListener = null;
        } else {
            sTelephony = context().getSystemService(TelephonyManager.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                sCellularListener = new CellularCallState();
                sTelephony.registerTelephonyCallback(context().getMainExecutor(), (TelephonyCallback) sCellularListener);
            } else {
                sCellularListener = new PhoneStateListener() {
                    @Override
                    public void onCallStateChanged(int state, String phoneNumber) {
                        onCellularCallState(state);
                    }
                };
                sTelephony.listen((PhoneStateListener) sCellularListener, PhoneStateListener.LISTEN_CALL_STATE);
            }
        }
        Instance.Log.add("cellular calls %s", watch ? "watched" : "not watched");
    }

    /** A cellular call ringing or in progress puts the established calls on hold. */
    private static void onCellularCallState(int state) {
        Instance.Log.add("cellular call state %d", state);
        if (state != TelephonyManager.CALL_STATE_IDLE)
            Instance.Calls.holdForCellularCall();
    }

    @RequiresApi(Build.VERSION_CODES.S)
    private static final class CellularCallState extends TelephonyCallback implements TelephonyCallback.CallStateListener {
        @Override
        public void onCallStateChanged(int state) {
            onCellularCallState(state);
        }
    }

    private static File resetMarker() {
        return new File(data(), ".reset");
    }

    private static void deleteContents(File directory) {
        File[] files = directory.listFiles();
        if (files == null)
            return;
        for (File file : files) {
            deleteContents(file);
            file.delete();
        }
    }

    private static Context context() {
        return AndroidUtil.getApplicationContext();
    }
}
