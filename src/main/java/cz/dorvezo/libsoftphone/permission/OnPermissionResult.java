package cz.dorvezo.libsoftphone.permission;

/** Result of {@link Permission#request}. */
@FunctionalInterface
public interface OnPermissionResult {
    /**
     * Called once per request. It may run inside request itself, when nothing is missing or no
     * activity can ask.
     */
    void onPermission(AggregatePermissionResult result);
}
