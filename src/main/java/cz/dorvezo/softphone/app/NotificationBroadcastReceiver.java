/*
 * Carries out notification action broadcasts, choosing the work by the action string. Exit
 * terminates the application and returns before anything else. Every other action first starts the
 * application if it is not running and then gets the notification handler. Call actions look up
 * the call by its eventId extra; message actions mark streams read and cancel their notifications,
 * and reply also sends the typed text. The missed-call action cancels the notification of each
 * unseen missed call. Mark-read and reply are matched by prefix, because their action strings have
 * a notification type id appended.
 */
package cz.dorvezo.softphone.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.RemoteInput;

import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.notification.NotificationType;
import cz.dorvezo.softphone.notification.SoftphoneNotificationHandler;
import cz.dorvezo.softphone.notification.impl.NotificationEmitter;

/**
 * Carries out the notification actions: decline or hang up calls, exit, mark messages read, reply,
 * mark missed calls seen.
 */
public class NotificationBroadcastReceiver extends BroadcastReceiver {
	private static final Log LOG = new Log(NotificationBroadcastReceiver.class);

	private static final String ACTION_DECLINE = "cz.dorvezo.gui.ACTION_DECLINE_INCOMING_CALL";
	private static final String ACTION_HANG_UP = "cz.dorvezo.gui.ACTION_HANG_UP_ONGOING_CALL";
	private static final String ACTION_HANG_UP_ALL = "cz.dorvezo.gui.ACTION_HANG_UP_ALL_CALLS";
	private static final String ACTION_EXIT = "cz.dorvezo.gui.ACTION_EXIT_APP_REQUEST";
	/** Followed by the notification type id. */
	private static final String ACTION_MARK_READ = "cz.dorvezo.gui.ACTION_MESSAGE_MARK_AS_READ";
	/** Followed by the notification type id. */
	private static final String ACTION_REPLY = "cz.dorvezo.gui.ACTION_MESSAGE_REPLY";
	private static final String ACTION_MISSED_CALL_READ = "cz.dorvezo.gui.ACTION_MISSED_CALL_MARK_AS_READ";
	private static final String EXTRA_NOTIFICATION_ID = "cz.dorvezo.gui.EXTRA_NOTIFICATION_ID";
	private static final String EXTRA_REPLY_TEXT = "cz.dorvezo.gui.EXTRA_MESSAGE_REPLY_TEXT";

	@Override
	public void onReceive(Context context, Intent intent) {
		// String.valueOf turns a null action into the text "null", which matches no action, so
		// such an intent only gets logged and starts the application.
		String action = String.valueOf(intent.getAction());
		LOG.info("Notification action %s", action);
		if (action.equals(ACTION_EXIT)) {
			Application.terminate(new Application.TerminationIntent.Exit());
			return;
		}
		// The application is started before getService, so the handler and the engine calls below
		// have a running application.
		if (!Application.isRunning()) {
			Application.start();
		}
		SoftphoneNotificationHandler notifications = Application.getService(SoftphoneNotificationHandler.class);
		if (action.equals(ACTION_DECLINE) || action.equals(ACTION_HANG_UP)) {
			// A missing extra gives -1; if no call is found, nothing is hung up.
			CallEvent call = Instance.Calls.getCall(intent.getLongExtra("eventId", -1));
			if (call != null) {
				Instance.Calls.hangup(call);
			}
		} else if (action.equals(ACTION_HANG_UP_ALL)) {
			Instance.Calls.hangupAll();
		} else if (action.startsWith(ACTION_MARK_READ)) {
			// Every stream in the list is marked read and has its own notification cancelled.
			for (String streamKey : intent.getStringArrayListExtra("streamKey")) {
				Instance.Events.markRead(streamKey);
				notifications.cancelMessageNotification(streamKey);
			}
		} else if (action.startsWith(ACTION_REPLY)) {
			String streamKey = intent.getStringExtra("streamKey");
			Bundle input = RemoteInput.getResultsFromIntent(intent);
			CharSequence text = input != null ? input.getCharSequence(EXTRA_REPLY_TEXT) : null;
			if (!TextUtils.isEmpty(text)) {
				Instance.Events.sendMessage(streamKey, text.toString());
			}
			// The stream is marked read and its notification cancelled even when the reply text is
			// empty and nothing is sent.
			Instance.Events.markRead(streamKey);
			notifications.cancelMessageNotification(streamKey);
			cancelType(notifications, intent);
		} else if (action.equals(ACTION_MISSED_CALL_READ)) {
			// All are marked seen, so the notifications of every unseen call go
			Instance.Events.getUnseenMissedCalls().forEach(call -> notifications.cancelNotificationType(
					NotificationType.createDynamic(String.valueOf(call.getEventId()))));
			// The loop above lists the unseen calls before this call marks them seen, so their
			// notifications are cancelled first.
			Instance.Events.markMissedCallsSeen();
			cancelType(notifications, intent);
			notifications.cancelNotificationType(NotificationType.MissedCall);
		}
	}

	private static void cancelType(SoftphoneNotificationHandler notifications, Intent intent) {
		// The extra is optional; without it this helper cancels nothing.
		NotificationEmitter.Type type = intent.getParcelableExtra(EXTRA_NOTIFICATION_ID);
		if (type != null) {
			notifications.cancelNotificationType(type);
		}
	}
}
