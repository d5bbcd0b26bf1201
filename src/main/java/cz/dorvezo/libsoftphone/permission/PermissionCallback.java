package cz.dorvezo.libsoftphone.permission;

/** Answer to a permission the engine asked for. */
public interface PermissionCallback {
    /**
     * Called once per request, possibly before onPermissionRequested returns.
     */
    void onResult(boolean granted);
}
