package cz.dorvezo.libsoftphone.permission;

/** Whether every permission of a requested group is granted. */
public class AggregatePermissionResult {
    private final boolean mAllGranted;

    /**
     * Package-private, so only Permission creates results.
     */
    AggregatePermissionResult(boolean allGranted) {
        mAllGranted = allGranted;
    }

    public boolean allGranted() {
        return mAllGranted;
    }
}
