/*
 * Routes call events to the UI. Outgoing calls open CallActivity, and incoming ones go through an
 * Api23/Api29/Api30 strategy chosen once by platform level. Missed-call, state-change and cancel
 * requests pass straight to the SoftphoneNotificationHandler. The strategies chain through super:
 * Api30 may start an overlay, Api29 may skip the call screen, and Api23 opens the call screen
 * unless the system call screen should be used.
 */
package cz.dorvezo.softphone.call;

import android.content.Context;
import android.os.Build;

import androidx.annotation.MainThread;
import androidx.annotation.RequiresApi;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.call.util.CallUtil;
import cz.dorvezo.softphone.notification.SoftphoneNotificationHandler;
import cz.dorvezo.softphone.notification.impl.NotificationEmitter;
import cz.dorvezo.softphone.overlay.BlankOverlayActivity;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.telecom.PhoneAccountService;
import cz.dorvezo.util.Types;

import java.util.Arrays;

public class CallNotifier {
    private static final Log LOG = new Log(CallNotifier.class);

    /**
     * Chosen once at class load: R and later get Api30, Q gets Api29, and older levels get Api23.
     */
    private static final Api23 API = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? new Api30() : Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? new Api29() : new Api23();

    private final SoftphoneNotificationHandler mNotificationHandler;

    public CallNotifier(SoftphoneNotificationHandler notificationHandler) {
        mNotificationHandler = notificationHandler;
    }

    public void onNewCall(CallEvent event) {
        if (event.getDirection() == CallEvent.OUTGOING) {
            CallActivity.startCallActivity(Application.instance());
        } else if (Types.toBool(event.transients.get("notifyUser"), true)) {
            API.onNewCall(Application.instance(), event);
        }
    }

    public void onMissedCalls(CallEvent[] events) {
        mNotificationHandler.showMissedCallsNotification(AndroidUtil.getContext(), Arrays.asList(events));
    }

    public void onCallStateChanged(CallEvent event, Call.State state) {
        mNotificationHandler.showNotificationForCallEvent(event, state);
    }

    public void cancelNotification(NotificationEmitter.Type tag) {
        mNotificationHandler.cancelNotificationType(tag);
    }

    @RequiresApi(Build.VERSION_CODES.M)
    private static class Api23 {
        @MainThread
        public void onNewCall(final Context context, CallEvent event) {
            PhoneAccountService phoneAccountService = Application.getService(PhoneAccountService.class);

            // When the system call screen should be used, no activity is started here.
            if (phoneAccountService.shouldUseSystemCallScreen()) {
                LOG.debug("Not showing app call UI, system call UI should appear automatically.");
            }
            else {
                CallActivity.startCallActivity(context);
            }
        }
    }

    @RequiresApi(Build.VERSION_CODES.Q)
    private static class Api29 extends Api23 {
        @MainThread
        public void onNewCall(final Context context, CallEvent event) {
            // Only an incoming, not yet established call while the app is in the background and
            // shouldShowCallScreen is false skips the call screen; every other case goes on to
            // Api23.
            final boolean showCallScreen = CallUtil.shouldShowCallScreen() || !Utils.isAppInBackground() || event.getDirection() != CallEvent.INCOMING || Instance.Calls.getState(event) == Call.State.Established;
            if (showCallScreen) {
                super.onNewCall(context, event);
            }
        }
    }

    @RequiresApi(Build.VERSION_CODES.R)
    private static class Api30 extends Api29 {
        @MainThread
        public void onNewCall(final Context context, CallEvent event) {
            // The overlay starts before deferring, whether or not Api29 then opens the call
            // screen.
            if (AndroidUtil.isSystemManagedCallIntegrationEnabled()) {
                BlankOverlayActivity.start(context);
            }
            super.onNewCall(context, event);
        }
    }
}
