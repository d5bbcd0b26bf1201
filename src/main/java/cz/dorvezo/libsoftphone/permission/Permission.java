/*
 * Wraps an ordered set of permission names without duplicates, and asks the system for the missing
 * ones through the last shown activity. Each request gets a code under which its callback waits in
 * a static map. The activity hands the system's answer to onRequestPermissionsResult, which takes
 * the callback out and builds the aggregate result. Requested names are recorded in
 * SharedPreferences, so checkCurrentStatus can tell a permanent denial from one that may be asked
 * again.
 */
package cz.dorvezo.libsoftphone.permission;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Activity;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/** A group of runtime permissions, requested through the current {@link Activity}. */
public class Permission {
    /** SharedPreferences file telling which permissions were asked for. */
    private static final String ASKED = "permissions_asked";
    /**
     * Callbacks waiting for the system's answer, keyed by request code. The map is shared by all
     * instances and guarded by synchronizing on itself.
     */
    private static final Map<Integer, Consumer<Map<String, Boolean>>> sPending = new HashMap<>();
    /**
     * The last code handed out; it is only read and changed under the sPending lock.
     */
    private static int sLastRequestCode;

    private final Set<String> mPermissions;

    public enum Status { Granted, DeniedForNow, DeniedPermanently }

    private Permission(Collection<String> permissions) {
        // LinkedHashSet keeps the given order for the request and drops duplicates. Set equality
        // ignores that order in equals and hashCode.
        mPermissions = new LinkedHashSet<>(permissions);
    }

    public static Permission fromStrings(String... permissions) {
        return new Permission(Arrays.asList(permissions));
    }

    public static Permission fromStrings(List<String> permissions) {
        return new Permission(permissions);
    }

    /** @return a group of no permission, so always granted */
    public static Permission alwaysGranted() {
        return new Permission(Collections.emptySet());
    }

    public static boolean check(String permission) {
        return ContextCompat.checkSelfPermission(AndroidUtil.getApplicationContext(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    public String[] getPermissionStrings() {
        return mPermissions.toArray(new String[0]);
    }

    public boolean isGranted() {
        // An empty group counts as granted, since the loop never runs.
        for (String permission : mPermissions) {
            if (!check(permission)) return false;
        }
        return true;
    }

    /** DeniedPermanently: a missing one was asked for before and the system shows no rationale. */
    public Status checkCurrentStatus() {
        if (isGranted()) return Status.Granted;
        // Without an activity no rationale can be checked, so the method can only report
        // DeniedForNow.
        Activity activity = Activity.getLast();
        for (String permission : mPermissions) {
            // A permission never asked for stays DeniedForNow even though no rationale shows,
            // because the system also shows none before the first request.
            if (!check(permission) && asked().getBoolean(permission, false) && activity != null
                    && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return Status.DeniedPermanently;
            }
        }
        return Status.DeniedForNow;
    }

    /** Requests the missing ones; answers at once when none is missing or no activity can ask. */
    public void request(OnPermissionResult callback) {
        Activity activity = Activity.getLast();
        // Only missing permissions go to the dialog. Granted ones are checked again when the
        // result is built.
        String[] missing = mPermissions.stream().filter(p -> !check(p)).toArray(String[]::new);
        if (missing.length == 0 || activity == null) {
            // With an empty map the result checks every permission afresh, so a missing one with
            // no activity gives allGranted false.
            callback.onPermission(result(Collections.emptyMap()));
            return;
        }
        int requestCode;
        synchronized (sPending) {
            // Cycles through codes 1 to 0xff00, which stay within 16 bits. For example, after
            // 0xff00 the remainder is 0 and the next code is 1.
            sLastRequestCode = sLastRequestCode % 0xff00 + 1;
            requestCode = sLastRequestCode;
            // The callback is stored before the dialog is shown, so an answer cannot arrive ahead
            // of it.
            sPending.put(requestCode, answered -> callback.onPermission(result(answered)));
        }
        SharedPreferences.Editor asked = asked().edit();
        // Marked as asked before the dialog appears, whatever the user answers.
        for (String permission : missing) asked.putBoolean(permission, true);
        asked.apply();
        ActivityCompat.requestPermissions(activity, missing, requestCode);
    }

    /** Hands the result of a {@link #request} to its callback (called by the activity). */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Consumer<Map<String, Boolean>> request;
        synchronized (sPending) {
            // remove lets each code be answered once. An unknown or repeated code finds nothing
            // and is dropped.
            request = sPending.remove(requestCode);
        }
        if (request == null) return;
        Map<String, Boolean> answered = new HashMap<>();
        // An interrupted dialog can deliver empty arrays. The map is then empty, and result falls
        // back to fresh checks.
        for (int i = 0; i < permissions.length; i++) {
            answered.put(permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED);
        }
        request.accept(answered);
    }

    private AggregatePermissionResult result(Map<String, Boolean> answered) {
        // A permission answered in this request uses that answer, and any other uses a fresh
        // check. For example, asking for A and B with A already granted shows only B, and A passes
        // through check.
        return new AggregatePermissionResult(mPermissions.stream().allMatch(p -> answered.getOrDefault(p, check(p))));
    }

    private static SharedPreferences asked() {
        return AndroidUtil.getApplicationContext().getSharedPreferences(ASKED, Context.MODE_PRIVATE);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Permission && mPermissions.equals(((Permission) o).mPermissions);
    }

    @Override
    public int hashCode() {
        return mPermissions.hashCode();
    }
}
