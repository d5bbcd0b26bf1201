package cz.dorvezo.libsoftphone.permission;

import java.util.Map;

/** Whether each permission of a requested group is granted. */
public class AggregatePermissionResult {
    private final Map<String, Boolean> mGranted;

    AggregatePermissionResult(Map<String, Boolean> granted) {
        mGranted = granted;
    }

    public boolean allGranted() {
        return !mGranted.containsValue(false);
    }
}
