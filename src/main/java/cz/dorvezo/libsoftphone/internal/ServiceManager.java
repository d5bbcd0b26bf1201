/*
 * Keeps services by the class they are registered under and drives the lifecycle of those that are
 * runtime services. Until concludeRegistrationAndStart supplies the application context, register
 * only records services; that call then creates every recorded service in insertion order and only
 * afterwards starts them, while services registered later are created and started at once. One
 * object may be registered under several types and is still created and started once.
 */
package cz.dorvezo.libsoftphone.internal;

import android.content.Context;
import android.content.ContextWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Services by type; runtime services are created then started in registration order, late ones at once. */
public class ServiceManager<S> {

    private final Map<Class<?>, Object> mServices = new LinkedHashMap<>();
    /**
     * Identity set of started services, so an object registered under several types, or equal to
     * another, gets onServiceStarted just once.
     */
    private final Set<Object> mStarted = Collections.newSetFromMap(new IdentityHashMap<>());
    private Context mContext;

    public synchronized <T extends S> void register(Class<T> type, T service) {
        mServices.put(type, service);
        if (mContext != null) {
            create(service);
            start(service);
        }
    }

    /** A started service no longer registered under any type is stopped. */
    public synchronized void unregister(Class<?> type) {
        Object service = mServices.remove(type);
        // Stops the object only when this was the last type it was registered under and it had
        // been started; dropping it from mStarted lets a later register start it again.
        if (service != null && !mServices.containsValue(service) && mStarted.remove(service)
                && service instanceof RuntimeService) {
            ((RuntimeService<?>) service).onServiceStopped();
        }
    }

    /** @throws RuntimeException when no service is registered for the type */
    @SuppressWarnings("unchecked")
    public synchronized <T> T get(Class<T> type) {
        Object service = mServices.get(type);
        if (service == null) {
            throw new RuntimeException("No service registered for " + type.getName());
        }
        return (T) service;
    }

    public synchronized boolean has(Class<?> type) {
        return mServices.containsKey(type);
    }

    public void concludeRegistrationAndStart(Context context) {
        List<Object> services;
        // The context and a snapshot of the services are taken under the lock, while the callbacks
        // run outside it; every service is created before any is started, so onServiceStarted can
        // rely on the others being created.
        synchronized (this) {
            mContext = context.getApplicationContext();
            services = new ArrayList<>(mServices.values());
        }
        for (Object service : services) create(service);
        for (Object service : services) start(service);
    }

    private void create(Object service) {
        // A service whose base context is already set counts as created and is skipped, which
        // keeps a service registered under two types from being attached twice.
        if (service instanceof RuntimeService && ((RuntimeService<?>) service).getBaseContext() == null) {
            RuntimeService<?> rs = (RuntimeService<?>) service;
            rs.attach(mContext, this);
            rs.onServiceCreated();
        }
    }

    private void start(Object service) {
        if (mStarted.add(service) && service instanceof RuntimeService) {
            ((RuntimeService<?>) service).onServiceStarted();
        }
    }

    public interface Service {
    }

    /** A service living with the application: a {@link ContextWrapper} over it. */
    public abstract static class RuntimeService<S extends Service> extends ContextWrapper {
        private ServiceManager<?> mManager;

        public RuntimeService() {
            // Starts with no base context; getBaseContext() staying null until attach marks the
            // service as not yet created.
            super(null);
        }

        void attach(Context application, ServiceManager<?> manager) {
            attachBaseContext(application);
            mManager = manager;
        }

        /**
         * Resolves through the manager that attached this service, so it works only after
         * creation.
         */
        public <T extends S> T getService(Class<T> type) {
            return mManager.get(type);
        }

        public abstract void onServiceCreated();

        public void onServiceStarted() {
        }

        public void onServiceStopped() {
        }
    }
}
