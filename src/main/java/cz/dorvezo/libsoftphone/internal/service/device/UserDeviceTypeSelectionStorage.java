/*
 * Keeps the user's phone-or-tablet choice as the enum constant's name under one key in a private
 * preferences file, and reads it back as a StoredDeviceType. The Eventual from create is already
 * set when returned, so anyone waiting on it continues at once. Unselected stands for no stored
 * choice.
 */
package cz.dorvezo.libsoftphone.internal.service.device;

import android.content.Context;
import android.content.SharedPreferences;

import cz.dorvezo.commons.ref.Eventual;

/**
 * The device type the user chose, kept in SharedPreferences.
 */
public class UserDeviceTypeSelectionStorage {
    private static final String PREFERENCES = "device_characteristics";
    private static final String KEY_USER_SET_DEVICE_TYPE = "user_set_device_type";

    public enum StoredDeviceType {
        Phone, Tablet, Unselected
    }

    private final SharedPreferences mPreferences;

    private UserDeviceTypeSelectionStorage(SharedPreferences preferences) {
        mPreferences = preferences;
    }

    /** The storage; already there, as SharedPreferences loads on first read. */
    public static Eventual<UserDeviceTypeSelectionStorage> create(Context context) {
        final Eventual<UserDeviceTypeSelectionStorage> storage = new Eventual<>();
        storage.set(new UserDeviceTypeSelectionStorage(context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)));
        return storage;
    }

    public StoredDeviceType getUserSetDeviceType() {
        // A missing key gives Unselected. The stored text must equal a constant's name exactly,
        // since valueOf throws for any other string.
        return StoredDeviceType.valueOf(mPreferences.getString(KEY_USER_SET_DEVICE_TYPE, StoredDeviceType.Unselected.name()));
    }

    public void setUserSetDeviceType(StoredDeviceType type) {
        // apply updates the in-memory preferences at once and writes to disk later, so a following
        // get already sees the new value.
        mPreferences.edit().putString(KEY_USER_SET_DEVICE_TYPE, type.name()).apply();
    }
}
