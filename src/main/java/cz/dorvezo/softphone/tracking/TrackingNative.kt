/*
 * Provides tracking as a runtime service that hands every Tracking.Data to native code as its type
 * plus a string map. On start it wires up the screen-view and incoming-call listeners. The Factory
 * extensions build the other trackers, and each of them delegates submitData back to this
 * instance.
 */
package cz.dorvezo.softphone.tracking

import com.amazonaws.services.chime.sdk.meetings.analytics.EventAnalyticsObserver
import com.google.android.material.snackbar.Snackbar
import cz.dorvezo.ali.JNI
import cz.dorvezo.app.Application
import cz.dorvezo.libsoftphone.internal.ServiceManager
import cz.dorvezo.libsoftphone.permission.Permission
import cz.dorvezo.libsoftphone.support.lifecycle.LifecycleTracker
import cz.dorvezo.libsoftphone.support.lifecycle.listeners.LifecycleListeners
import cz.dorvezo.softphone.notification.SoftphoneNotificationHandler

class TrackingNative : ServiceManager.RuntimeService<Application.Service>(), Tracking,
    Application.Service {

    override fun onServiceCreated() {}

    /**
     * The lifecycle listener is registered only once the eventual tracker instance delivers its
     * value. The notification listener, by contrast, is added straight away.
     */
    override fun onServiceStarted() {
        LifecycleTracker.getEventualInstance().onValue { tracker ->
            tracker.registerLifecycleListener(screenView())
        }

        getService(SoftphoneNotificationHandler::class.java).addListener(incomingCallUi())
    }

    override fun submitData(data: Tracking.Data) {
        // toMap copies the LinkedHashMap in insertion order, so native code receives the title key
        // first.
        submit(data.type, data.toMap())
    }

    /**
     * The native implementation receives the enum constant and the flattened details.
     */
    @JNI
    @Suppress("FunctionName")
    private external fun submit(type: TrackingType, data: Map<String, String>)

    /**
     * These are extension builders, so a TrackingNative instance is passed as the delegate of each
     * tracker. screenView and incomingCallUi stay private and are used by onServiceStarted.
     */
    companion object Factory {
        fun TrackingNative.permissionSnack(permission: String): Snackbar.Callback {
            return PermissionSnackTracking(this, permission)
        }

        fun TrackingNative.permissionSnack(permission: Permission): Snackbar.Callback {
            return PermissionSnackTracking(this, permission)
        }

        fun TrackingNative.chimeMeeting(): EventAnalyticsObserver {
            return ChimeMeetingTracking(this)
        }

        private fun TrackingNative.screenView(): LifecycleListeners.OnActivityCreated {
            return ScreenViewTracking(this)
        }

        private fun TrackingNative.incomingCallUi(): SoftphoneNotificationHandler.NotificationListener {
            return IncomingCallUiTracking(this)
        }
    }
}
