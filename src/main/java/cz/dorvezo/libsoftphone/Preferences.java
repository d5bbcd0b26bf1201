package cz.dorvezo.libsoftphone;

import android.content.Context;
import android.content.SharedPreferences;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.app.Application;
import cz.dorvezo.util.Types;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Settings: a key's value is the one set (SharedPreferences "settings"), else the provisioned one, else its default. */
public class Preferences {

    private final Context mContext = AndroidUtil.getApplicationContext();
    /**
     * Kept apart from the stored layer; load only adds or overwrites entries, so a key dropped
     * from a later provisioning keeps its earlier provisioned value.
     */
    private final Map<String, String> mProvisioned = new ConcurrentHashMap<>();
    /**
     * Each Key adds itself here from its constructor, so this field must stay declared above the
     * Key fields; field initializers run in textual order.
     */
    private final List<Key<?>> mKeys = new CopyOnWriteArrayList<>();

    /** Call integration with the system: "off", "bestEffort" or "managed". */
    public final Key<String> callIntegrationMode = new Key<>("callIntegrationMode", "off");
    public final Key<Boolean> trafficLogging = new Key<>("trafficLogging", false);
    public final Key<Boolean> strictAudioRoutePriorityLists = new Key<>("strictAudioRoutePriorityLists", false);

    /** Reads the {@code <settings>} children of the provisioning into the provisioned layer; a changed key is told as {@link Key#set} tells it. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void load(Xml provisioning) {
        Xml settings = provisioning == null ? null : provisioning.getChild("settings");
        // Without a settings element nothing changes and no listener is told.
        if (settings == null) return;
        // Old values are taken before the provisioned layer changes, so each key can compare
        // afterwards and tell only a real change.
        Map<Key<?>, Object> old = new HashMap<>();
        for (Key<?> key : mKeys) old.put(key, key.get());
        for (Xml setting : settings.getChildren()) {
            mProvisioned.put(setting.getName(), setting.getValue());
        }
        // Raw type, so the Object from the map can be passed as the key's old value.
        for (Key key : mKeys) key.changed(old.get(key));
    }

    /** Called when the value of a key changed, before the settings-changed round. */
    protected void onKeyChanged(Key<?> key) {
    }

    private SharedPreferences storage() {
        return mContext.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /** A named setting of type Boolean or String. */
    public class Key<T> {
        private final String mName;
        private final T mDefault;
        private volatile boolean mChanged;

        public Key(String name, T defaultValue) {
            mName = name;
            mDefault = defaultValue;
            mKeys.add(this);
        }

        public String getName() {
            return mName;
        }

        public T get() {
            // A layer counts as unset when parse yields null, and the next layer is asked.
            T value = parse(storage().getString(mName, null));
            if (value == null) value = parse(mProvisioned.get(mName));
            return value != null ? value : mDefault;
        }

        /** Stores the value; a change is told to the key's listeners, then to the settings-changed ones. */
        public void set(T value) {
            T old = get();
            // Values are stored as text and parsed back by get. apply updates the in-memory
            // preferences at once, so changed(old) already reads the new value.
            storage().edit().putString(mName, String.valueOf(value)).apply();
            changed(old);
        }

        /** Forgets the set value, so the provisioned or default one applies again. */
        public void reset() {
            T old = get();
            storage().edit().remove(mName).apply();
            changed(old);
        }

        /** @return whether the value changed in the current settings-changed round */
        public boolean hasChanged() {
            return mChanged;
        }

        private void changed(T old) {
            if (Objects.equals(old, get())) return;
            // True only during the notification round, so hasChanged tells listeners which keys
            // this round is about. The finally resets it even when a listener throws.
            mChanged = true;
            try {
                onKeyChanged(this);
                Application.listeners.onSettingsChanged();
            } finally {
                mChanged = false;
            }
        }

        @SuppressWarnings("unchecked")
        private T parse(String text) {
            // Boolean parsing is chosen by the default's type; a key with a null default is read
            // as a String.
            return (T) (mDefault instanceof Boolean ? Types.toBool(text) : text);
        }
    }
}
