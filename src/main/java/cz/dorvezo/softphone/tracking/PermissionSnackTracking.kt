/*
 * Reports a missing permission each time its snackbar appears. The permission detail is one
 * string, which may hold several permission names.
 */
package cz.dorvezo.softphone.tracking

import com.google.android.material.snackbar.Snackbar
import cz.dorvezo.libsoftphone.permission.Permission

class PermissionSnackTracking(
    trackingNative: TrackingNative,
    private val permission: String,
) : Snackbar.Callback(), Tracking by trackingNative {

    /**
     * A Permission's strings are joined with semicolons, so two strings A and B become "A;B".
     */
    constructor(trackingNative: TrackingNative, permission: Permission) : this(trackingNative, permission.permissionStrings.joinToString(";"))

    /**
     * This runs on every showing, so a snackbar shown twice yields two events.
     */
    override fun onShown(sb: Snackbar) {
        submitData(
            Tracking.Data(TrackingType.Event, Tracking.Contract.MISSING_PERMISSION)
                .addDetail(Tracking.Contract.MISSING_PERMISSION, permission),
        )
    }
}
