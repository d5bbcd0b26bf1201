/*
 * Records how an incoming call was presented to the user. When the incoming-call notification is
 * shown, it waits briefly and then checks whether the call activity is on top. It submits an Event
 * marked full screen or notification, together with whether overlay drawing is allowed.
 */
package cz.dorvezo.softphone.tracking

import android.app.Notification
import android.content.Context
import android.provider.Settings
import cz.dorvezo.app.Activity
import cz.dorvezo.softphone.call.CallActivity
import cz.dorvezo.softphone.notification.NotificationType
import cz.dorvezo.softphone.notification.SoftphoneNotificationHandler
import cz.dorvezo.softphone.notification.impl.NotificationEmitter
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.MainScope

class IncomingCallUiTracking(trackingNative: TrackingNative) : Tracking by trackingNative,
    SoftphoneNotificationHandler.NotificationListener {

    /**
     * TrackingNative is itself a Context, so it serves as the context for the overlay permission
     * check.
     */
    private val context: Context = trackingNative

    override fun onShown(type: NotificationEmitter.Type, notification: Notification) {
        // Only notifications whose type id matches CallIncoming are reported, and all other
        // notification types are ignored.
        if (type.id == NotificationType.CallIncoming.id) {
            // Each shown notification launches its own main-thread coroutine, so every report is
            // delayed and submitted on its own.
            MainScope().launch {
                // Give the OS a time to raise the call activity / prepare notification
                delay(250)
                // Entry order is fixed: "event"=incomingCallUI first, then the UI kind, then the
                // permission flag.
                val data = Tracking.Data(TrackingType.Event, Tracking.Contract.INCOMING_CALL_UI)
                    .addDetail(
                        Tracking.Contract.INCOMING_CALL_UI,
                        if (isCallScreenShown()) {
                            Tracking.Contract.INCOMING_CALL_FULL_SCREEN
                        } else {
                            Tracking.Contract.INCOMING_CALL_NOTIFICATION
                        },
                    )
                    .addDetail(
                        key = Tracking.Contract.INCOMING_CALL_FULLSCREEN_PERMISSION,
                        value = Settings.canDrawOverlays(context).toString(),
                    )
                submitData(data)
            }
        }
    }

    /**
     * Returns true only when the value from Activity.getLast is a CallActivity. Any other
     * activity, or null, counts as notification UI.
     */
    private fun isCallScreenShown(): Boolean {
        val last = Activity.getLast()
        return last is CallActivity
    }
}
