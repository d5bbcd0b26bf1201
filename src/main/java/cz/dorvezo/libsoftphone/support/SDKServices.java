/*
 * Lazily builds one shared ServiceManager and fills it on demand. get asks the manager for the
 * type and, on a miss, create makes a new instance by comparing the class exactly, which is
 * registered and then read back from the manager. The manager is created and started on the first
 * get, which is synchronized on the class, so two threads asking for the same type register only
 * one instance.
 */
package cz.dorvezo.libsoftphone.support;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.libsoftphone.badge.BadgeService;
import cz.dorvezo.libsoftphone.call.CallRedirectionManager;
import cz.dorvezo.libsoftphone.internal.ServiceManager;
import cz.dorvezo.libsoftphone.internal.service.device.DeviceCharacteristicsService;
import cz.dorvezo.libsoftphone.internal.service.device.DeviceCharacteristicsServiceImpl;

/** The SDK-level services of the application, each created (and started) on its first {@link #get}. */
public final class SDKServices {

    /**
     * Null until the first get; after that it holds every service created so far.
     */
    private static ServiceManager<Object> sServices;

    private SDKServices() {
    }

    /** @throws RuntimeException for a type that is not an SDK service */
    public static synchronized <T> T get(Class<T> type) {
        ServiceManager<Object> services = services();
        if (!services.has(type)) {
            // type.cast checks create's Object against the requested type; if create throws,
            // nothing is registered and a later get tries again.
            services.register(type, type.cast(create(type)));
        }
        return services.get(type);
    }

    private static ServiceManager<Object> services() {
        if (sServices == null) {
            sServices = new ServiceManager<>();
            // The manager is started while still empty; services are registered into it
            // afterwards, one by one, by get.
            sServices.concludeRegistrationAndStart(AndroidUtil.getApplicationContext());
        }
        return sServices;
    }

    private static Object create(Class<?> type) {
        // Classes are compared exactly, so a subclass, or asking for
        // DeviceCharacteristicsServiceImpl.class itself, falls through to the exception.
        if (type == DeviceCharacteristicsService.class) return new DeviceCharacteristicsServiceImpl();
        if (type == BadgeService.class) return new BadgeService();
        if (type == CallRedirectionManager.class) return new CallRedirectionManager();
        throw new RuntimeException("No SDK service " + type.getName());
    }

    public interface Service extends ServiceManager.Service {
    }
}
