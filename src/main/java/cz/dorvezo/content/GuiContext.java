/*
 * Holds the GUI settings as typed Preferences keys and shares one instance through a static
 * volatile field, read by instance() and peekInstance(). register() files each listener under
 * every key it names, in a concurrent map of copy-on-write sets. The onKeyChanged override then
 * fans a key's change out to that key's set. A register call with no keys goes to the
 * application's listeners instead.
 */
package cz.dorvezo.content;

import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;
import cz.dorvezo.libsoftphone.Preferences;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/** Settings of the GUI; one instance per application, created with the engine context. */
public class GuiContext extends Preferences {
    private static final Log LOG = new Log(GuiContext.class);

    /**
     * Volatile, so a context published on one thread is seen by instance() and peekInstance() on
     * others.
     */
    protected static volatile GuiContext sInstance;

    private final Map<Key<?>, Set<OnKeyChanged>> mKeyListeners = new ConcurrentHashMap<>();

    public final Key<String> eulaUrl = new Key<>("eulaUrl", "");
    public final Key<Boolean> eulaAgreed = new Key<>("eulaAgreed", false);
    public final Key<String> webUserAgent = new Key<>("webUserAgent", "");
    public final Key<Boolean> allowIPCInCustomTab = new Key<>("allowIPCInCustomTab", true);
    public final Key<Boolean> allowWebViewPermissions = new Key<>("allowWebViewPermissions", true);
    public final Key<Boolean> pushNotificationsEnabled = new Key<>("pushNotificationsEnabled", true);
    public final Key<Boolean> remoteDebugWebview = new Key<>("remoteDebugWebview", false);

    /** @throws IllegalStateException before the context is created */
    public static GuiContext instance() {
        GuiContext context = peekInstance();
        if (context == null) {
            throw new IllegalStateException("GUI context not created");
        }
        return context;
    }

    /** @return the context, null before it is created */
    public static GuiContext peekInstance() {
        return sInstance;
    }

    public void onInitialized() {
        LOG.info("GUI context initialized");
    }

    /** Without keys the listener gets settings changes as a whole (as a {@code Listeners.OnSettingsChanged}). */
    public void register(OnKeyChanged listener, Key<?>... keys) {
        if (keys.length == 0) {
            Application.listeners.register(listener);
            return;
        }
        for (Key<?> key : keys) {
            // computeIfAbsent creates each key's set once even when registrations race; the set
            // ignores a listener added twice for the same key, so it is called once per change.
            mKeyListeners.computeIfAbsent(key, k -> new CopyOnWriteArraySet<>()).add(listener);
        }
    }

    @Override
    protected void onKeyChanged(Key<?> key) {
        // A key nobody registered for gives null and is ignored; the copy-on-write set lets a
        // listener register others while being notified without breaking this iteration.
        Set<OnKeyChanged> listeners = mKeyListeners.get(key);
        if (listeners != null) {
            for (OnKeyChanged listener : listeners) listener.onKeyChanged(key);
        }
    }

    public interface OnKeyChanged {
        void onKeyChanged(Preferences.Key<?> key);
    }
}
