/*
 * Bridges engine call events to the notifier. onServiceStarted builds the CallNotifier, then waits
 * for the application context before registering as a listener, and records the unregistration in
 * the same holder. onServiceStopped disposes the holder, dropping both the context callback and
 * the listener registration. Every callback runs on the main thread, posted there when it arrives
 * on another thread.
 */
package cz.dorvezo.softphone.call;

import android.os.Looper;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Application;
import cz.dorvezo.commons.Disposable;
import cz.dorvezo.commons.DisposableHolder;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.internal.ServiceManager;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.libsoftphone.telecom.TelecomUtil;
import cz.dorvezo.softphone.notification.SoftphoneNotificationHandler;

/**
 * Hands the engine's call events (new call, state change, missed calls) to a {@link CallNotifier},
 * on the main thread; hands each new call to Telecom first ({@link TelecomUtil#addCall}).
 */
public class GuiCallHandler extends ServiceManager.RuntimeService<Application.Service>
        implements Application.Service, Listeners.OnNewCall, Listeners.OnCallStateChanged, Listeners.OnMissedCalls {

    private final DisposableHolder mDisposableHolder = new DisposableHolder();
    private CallNotifier mCallNotifier;

    @Override
    public void onServiceCreated() {
    }

    @Override
    public void onServiceStarted() {
        // The notifier is built before the listener registration below, so callbacks never find it
        // null.
        mCallNotifier = new CallNotifier(getService(SoftphoneNotificationHandler.class));
        mDisposableHolder.add(Application.instance().registerOnContextCreatedListener(() -> {
            Application.listeners.register(this);
            // The unregister is queued only once registration has happened, so disposing before
            // the context exists unregisters nothing.
            mDisposableHolder.add(Disposable.fromRunnable(() -> Application.listeners.unregister(this)));
        }));
    }

    @Override
    public void onServiceStopped() {
        mDisposableHolder.dispose();
    }

    @Override
    public void onNewCall(CallEvent event) {
        onMainThread(() -> {
            // The call reaches Telecom before the notifier sees it.
            TelecomUtil.addCall(this, event);
            mCallNotifier.onNewCall(event);
        });
    }

    @Override
    public void onCallStateChanged(CallEvent event, Call.State state) {
        onMainThread(() -> mCallNotifier.onCallStateChanged(event, state));
    }

    @Override
    public void onMissedCalls(CallEvent[] events) {
        onMainThread(() -> mCallNotifier.onMissedCalls(events));
    }

    private static void onMainThread(Runnable action) {
        // Calls already on the main thread run at once, keeping their order with the caller; all
        // others are posted to AndroidUtil.handler.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            AndroidUtil.handler.post(action);
        }
    }
}
