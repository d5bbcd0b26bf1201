/*
 * Keeps one tracker, which init creates and registers with the Application, and hands it out
 * through an Eventual that gets its value on that first init. Listeners are held as plain Objects
 * in a copy-on-write set. Each callback walks the set and calls only the listeners that implement
 * the matching LifecycleListeners interface, so one object may take both events. Only created and
 * resumed events are passed on; the other lifecycle callbacks do nothing.
 */
package cz.dorvezo.libsoftphone.support.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.commons.ref.Eventual;
import cz.dorvezo.libsoftphone.support.lifecycle.listeners.LifecycleListeners;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/** Passes the application's activity lifecycle events to the registered {@link LifecycleListeners}. */
public class LifecycleTracker implements Application.ActivityLifecycleCallbacks {

    /**
     * Shared holder: the first init sets it, and later init calls find a value and return, so the
     * callbacks are registered with one Application only once.
     */
    private static Eventual<LifecycleTracker> sInstance = new Eventual<>();

    /**
     * Copy-on-write so a listener may unregister itself while an event is being dispatched; adding
     * the same listener twice keeps it once.
     */
    private final Set<Object> mListeners = new CopyOnWriteArraySet<>();

    private LifecycleTracker() {
    }

    public static synchronized void init(Application application) {
        Eventual<LifecycleTracker> instance = getEventualInstance();
        if (!instance.hasValue()) {
            LifecycleTracker tracker = new LifecycleTracker();
            application.registerActivityLifecycleCallbacks(tracker);
            instance.set(tracker);
        }
    }

    /** @return the tracker, resolved by {@link #init} */
    public static Eventual<LifecycleTracker> getEventualInstance() {
        return sInstance;
    }

    /** @param listener a {@link LifecycleListeners.OnActivityCreated} and/or OnActivityResumed */
    public void registerLifecycleListener(Object listener) {
        mListeners.add(listener);
    }

    public void unregisterLifecycleListener(Object listener) {
        mListeners.remove(listener);
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        // Iterates a snapshot of the set, so a listener registered during this loop gets only the
        // next event.
        for (Object l : mListeners)
            if (l instanceof LifecycleListeners.OnActivityCreated)
                ((LifecycleListeners.OnActivityCreated) l).onActivityCreated(activity, savedInstanceState);
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        for (Object l : mListeners)
            if (l instanceof LifecycleListeners.OnActivityResumed)
                ((LifecycleListeners.OnActivityResumed) l).onActivityResumed(activity);
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
    }
}
