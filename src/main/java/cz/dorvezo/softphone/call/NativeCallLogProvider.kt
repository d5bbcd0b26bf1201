/*
 * Listens for call state changes once the application context exists, and registers and
 * unregisters through one disposable holder. While the setting is on, each terminal state becomes
 * one call log row. The type is chosen from the state and direction, the row is built and
 * inserted, and an insert failure is only logged. isAvailable checks both call log permissions and
 * is separate from the writing path.
 */
package cz.dorvezo.softphone.call

import android.Manifest
import android.content.ContentValues
import android.provider.CallLog
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.ali.Log
import cz.dorvezo.app.Application
import cz.dorvezo.commons.Disposable
import cz.dorvezo.commons.DisposableHolder
import cz.dorvezo.libsoftphone.data.Call
import cz.dorvezo.libsoftphone.event.CallEvent
import cz.dorvezo.libsoftphone.internal.ServiceManager
import cz.dorvezo.libsoftphone.support.Listeners
import cz.dorvezo.softphone.content.SoftphoneGuiContext
import cz.dorvezo.softphone.message.MessageUtil

/**
 * Writes each finished call to the system call log while the `writeToNativeHistory` setting is on.
 */
class NativeCallLogProvider : ServiceManager.RuntimeService<Application.Service>(), Application.Service,
    Listeners.OnCallStateChanged {

    private val disposables = DisposableHolder()

    override fun onServiceCreated() {}

    override fun onServiceStarted() {
        disposables.add(Application.instance().registerOnContextCreatedListener {
            Application.listeners.register(this)
            disposables.add(Disposable.fromRunnable { Application.listeners.unregister(this) })
        })
    }

    override fun onServiceStopped() {
        disposables.dispose()
    }

    override fun onCallStateChanged(event: CallEvent, state: Call.State) {
        // Only terminal states are logged. The setting is read on every change, so toggling it
        // takes effect with the next call that ends.
        if (!state.isTerminal || !SoftphoneGuiContext.instance().writeToNativeHistory.get()) return
        val type = when {
            // Missed and rejected are checked before direction, so an incoming missed call is
            // logged as MISSED, not INCOMING. Any other terminal outgoing state is logged as
            // OUTGOING.
            state == Call.State.IncomingMissed -> CallLog.Calls.MISSED_TYPE
            state == Call.State.IncomingRejected -> CallLog.Calls.REJECTED_TYPE
            event.direction == CallEvent.INCOMING -> CallLog.Calls.INCOMING_TYPE
            else -> CallLog.Calls.OUTGOING_TYPE
        }
        val values = ContentValues().apply {
            put(CallLog.Calls.NUMBER, MessageUtil.getAddress(event.remoteUri))
            put(CallLog.Calls.CACHED_NAME, event.displayName)
            put(CallLog.Calls.TYPE, type)
            put(CallLog.Calls.DATE, event.startTime)
            // Milliseconds since startTime, truncated to whole seconds: 65,500 ms gives 65. Only
            // Terminated gets a duration; other terminal states log 0.
            put(CallLog.Calls.DURATION, if (state == Call.State.Terminated) (System.currentTimeMillis() - event.startTime) / 1000 else 0L)
        }
        try {
            contentResolver.insert(CallLog.Calls.CONTENT_URI, values)
        } catch (e: RuntimeException) {
            LOG.error("Cannot write call %d to the call log: %s", event.eventId, e)
        }
    }

    companion object {
        private val LOG = Log(NativeCallLogProvider::class.java)

        /**
         * @return true when the app may read and write the system call log
         */
        fun isAvailable(): Boolean =
            AndroidUtil.checkPermission(Manifest.permission.READ_CALL_LOG) &&
                AndroidUtil.checkPermission(Manifest.permission.WRITE_CALL_LOG)
    }
}
