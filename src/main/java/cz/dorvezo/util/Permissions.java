/*
 * Defines the app's permission groups as shared Permission constants, plus helpers that explain a
 * denied group to the user. Phone, Bluetooth and notification groups come from an API-level helper
 * picked at class load, so the same constant asks for different permissions on different Android
 * versions. A caller checks a group with shouldShowPermissionDeniedSnack, then builds an
 * indefinite snackbar through PermissionDeniedSnackBarBuilder. Its message comes from the matching
 * group, and its action either requests the group again or opens the app settings, depending on
 * the group's current status.
 */
package cz.dorvezo.util;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.view.View;

import androidx.annotation.RequiresApi;
import androidx.annotation.StringRes;

import com.google.android.material.snackbar.Snackbar;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.permission.OnPermissionResult;
import cz.dorvezo.libsoftphone.permission.Permission;

import java.util.HashSet;
import java.util.Set;

public class Permissions {

    /**
     * Picked once at class load; API levels 31-32 get Api31, 33 and above Api33, which adds the
     * notification permission to Api31.
     */
    private static final Api23 API = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? new Api33() : Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? new Api31() : new Api23();

    public static final Permission CAMERA = Permission.fromStrings(Manifest.permission.CAMERA);
    public static final Permission CONTACT = Permission.fromStrings(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
    public static final Permission MICROPHONE = Permission.fromStrings(Manifest.permission.RECORD_AUDIO);
    /**
     * PHONE, BLUETOOTH and NOTIFICATION read API, which works because static fields initialise in
     * source order and API is declared above them.
     */
    public static final Permission PHONE = API.getPhone();
    public static final Permission STORAGE = Permission.fromStrings(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    public static final Permission LOCATION = Permission.fromStrings(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    public static final Permission CALENDAR = Permission.fromStrings(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
    public static final Permission DND = Permission.fromStrings("android.permission.ACCESS_NOTIFICATION_POLICY");
    public static final Permission BLUETOOTH = API.getBluetooth();
    public static final Permission NOTIFICATION = API.getNotification();

    public static boolean shouldShowPermissionDeniedSnack(String permission) {
        // True when this single permission is not currently granted.
        return !AndroidUtil.checkPermission(permission);
    }

    public static boolean shouldShowPermissionDeniedSnack(Permission permission) {
        // True as soon as any permission in the group is missing; a group with no permission
        // strings gives false.
        for (String perm : permission.getPermissionStrings()) {
            if (!AndroidUtil.checkPermission(perm)) {
                return true;
            }
        }
        return false;
    }

    public static Snackbar buildPermissionDeniedSnack(View parent, String message, String actionLabel,
                                                      Runnable action, Set<Snackbar.Callback> callbacks) {
        // Indefinite length keeps the snackbar on screen until it is dismissed or its action is
        // used.
        Snackbar snackbar = Snackbar.make(parent, message, Snackbar.LENGTH_INDEFINITE);
        snackbar.getView().setBackgroundColor(AndroidUtil.getColor(R.color.permission_snackbar));
        snackbar.setActionTextColor(AndroidUtil.getColor(R.color.actionbar_background_color));

        // Without an action no button is added and actionLabel goes unused; a null callbacks set
        // is accepted as well.
        if (action != null) {
            snackbar.setAction(actionLabel, v -> action.run());
        }

        if (callbacks != null) {
            callbacks.stream().forEach(snackbar::addCallback);
        }

        ViewUtil.applyFontToSnackbar(snackbar);

        return snackbar;
    }

    public static String getPermissionDeniedMessage(Context context, Permission permission) {
        String message;

        // Compares against the known groups in order with Permission.equals, and the first match
        // picks its string; a group equal to none of them gets the generic denied message.
        if (Permissions.PHONE.equals(permission)) {
            message = context.getString(R.string.permission_phone_denied);
        } else if (Permissions.CAMERA.equals(permission)) {
            message = context.getString(R.string.permission_camera_denied);
        } else if (Permissions.CONTACT.equals(permission)) {
            message = context.getString(R.string.permission_contact_denied);
        } else if (Permissions.MICROPHONE.equals(permission)) {
            message = context.getString(R.string.permission_microphone_denied);
        } else if (Permissions.STORAGE.equals(permission)) {
            message = context.getString(R.string.permission_storage_denied);
        } else if (Permissions.LOCATION.equals(permission)) {
            message = context.getString(R.string.permission_location_denied);
        } else if (Permissions.CALENDAR.equals(permission)) {
            message = context.getString(R.string.permission_calendar_denied);
        } else if (Permissions.DND.equals(permission)) {
            message = context.getString(R.string.permission_dnd_denied);
        } else if (Permissions.BLUETOOTH.equals(permission)) {
            message = context.getString(R.string.permission_bluetooth_denied);
        } else if (Permissions.NOTIFICATION.equals(permission)) {
            message = context.getString(R.string.permission_notification_denied);
        } else {
            message = context.getString(R.string.permission_denied);
        }

        return message;
    }

    /**
     * Collects message, action and callbacks for buildPermissionDeniedSnack; every setter returns
     * the builder for chaining, and a later message or action replaces the earlier one.
     */
    public static final class PermissionDeniedSnackBarBuilder {
        private final Context mContext;
        private final View mParent;
        private String mMessage;
        private String mActionLabel;
        private Runnable mAction;
        /**
         * A set, so adding a callback equal to one already present attaches it only once.
         */
        private Set<Snackbar.Callback> mCallbacks = new HashSet<>();

        public PermissionDeniedSnackBarBuilder(Context context, View parent) {
            this.mContext = context;
            this.mParent = parent;
        }

        public PermissionDeniedSnackBarBuilder withMessage(String message) {
            this.mMessage = message;
            return this;
        }

        /**
         * Resolves the string resource through the builder's context before storing it.
         */
        public PermissionDeniedSnackBarBuilder withMessage(@StringRes int message) {
            return withMessage(mContext.getString(message));
        }

        public PermissionDeniedSnackBarBuilder withMessageForPermission(Permission permission) {
            return withMessage(getPermissionDeniedMessage(mContext, permission));
        }

        public PermissionDeniedSnackBarBuilder withAction(String label, Runnable action) {
            this.mActionLabel = label;
            this.mAction = action;
            return this;
        }

        public PermissionDeniedSnackBarBuilder withAction(@StringRes int label, Runnable action) {
            return withAction(mContext.getString(label), action);
        }

        /**
         * Uses the standard grant label for the button.
         */
        public PermissionDeniedSnackBarBuilder withAction(Runnable action) {
            return withAction(mContext.getString(R.string.grant), action);
        }

        /**
         * The settings button calls Util.showAppSettings, for groups the system will no longer
         * prompt for.
         */
        public PermissionDeniedSnackBarBuilder withOpenSettingsAction() {
            return withAction(R.string.settings, Util::showAppSettings);
        }

        public PermissionDeniedSnackBarBuilder withActionForPermission(Permission permission, OnPermissionResult callback) {
            // DeniedForNow gives a grant button that requests the group again and reports to
            // callback; DeniedPermanently gives a settings button; any other status leaves the
            // action as it was.
            switch (permission.checkCurrentStatus()) {
                case DeniedForNow:
                    return withAction(R.string.grant, () -> permission.request(callback));
                case DeniedPermanently:
                    return withOpenSettingsAction();
            }
            return this;
        }

        public PermissionDeniedSnackBarBuilder withMessageAndActionForPermission(Permission permission, OnPermissionResult callback) {
            // Action and message are both derived from the same group, so their order makes no
            // difference to the result.
            return withActionForPermission(permission, callback).withMessageForPermission(permission);
        }

        public PermissionDeniedSnackBarBuilder withCallback(Snackbar.Callback callback) {
            mCallbacks.add(callback);
            return this;
        }

        /**
         * Each call makes a new Snackbar from the current fields, so a builder can be reused; the
         * message stays null unless a withMessage variant ran.
         */
        public Snackbar build() {
            return buildPermissionDeniedSnack(mParent, mMessage, mActionLabel, mAction, mCallbacks);
        }

        public Snackbar buildAndShow() {
            Snackbar snackbar = build();
            snackbar.show();
            return snackbar;
        }
    }

    /**
     * Used below API 31: legacy Bluetooth permission, and notifications that need no runtime
     * grant, so they count as granted.
     */
    static class Api23 {
        protected Permission getPhone() {
            return Permission.fromStrings(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE);
        }

        protected Permission getBluetooth() {
            return Permission.fromStrings("android.permission.BLUETOOTH");
        }

        protected Permission getNotification() {
            return Permission.alwaysGranted();
        }
    }

    @RequiresApi(Build.VERSION_CODES.S)
    static class Api31 extends Api23 {
        @Override
        @RequiresApi(Build.VERSION_CODES.S)
        protected Permission getPhone() {
            return Permission.fromStrings(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE);
        }

        @Override
        @RequiresApi(Build.VERSION_CODES.S)
        protected Permission getBluetooth() {
            return Permission.fromStrings("android.permission.BLUETOOTH_CONNECT");
        }
    }

    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    static class Api33 extends Api31 {
        @Override
        protected Permission getNotification() {
            return Permission.fromStrings("android.permission.POST_NOTIFICATIONS");
        }
    }
}
