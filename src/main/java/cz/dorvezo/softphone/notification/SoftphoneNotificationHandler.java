package cz.dorvezo.softphone.notification;

import android.app.Notification;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Application;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.Voicemail;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.softphone.app.PushAlert;
import cz.dorvezo.softphone.message.data.UnreadMessagesInfo;
import cz.dorvezo.softphone.notification.impl.NotificationEmitter;

import java.util.List;

/**
 * Manages showing and canceling softphone-specific notifications.
 */
public interface SoftphoneNotificationHandler extends Application.Service {

	/**
	 * Use {@link #addListener(NotificationListener)}
	 */
	interface NotificationListener {
		/**
		 * Called with the type the notification was posted under, so a listener can tell which
		 * category it belongs to without inspecting the notification.
		 */
		void onShown(NotificationEmitter.Type type, Notification notification);
	}

	/**
	 * Generic group names to detect if a notification belongs to one of the category groups without
	 * going through the list of all channels.
	 */
	String MISSED_CALLS_GROUP_NAME = AndroidUtil.getApplicationId() + "_MISSING_CALLS_GROUP";

	/**
	 * Both group names are prefixed with the application id, so builds with different ids get
	 * distinct groups. Comparing a notification's group against these constants identifies its
	 * category.
	 */
	String MESSAGE_GROUP_NAME = AndroidUtil.getApplicationId() + "_MESSAGE_GROUP";

	/**
	 * Returns a Notification rather than posting it. Showing it is left to the caller. When
	 * addExitAction is true, an exit button is added to the notification actions.
	 */
	Notification createStatusNotification(Context context,
	                                      String text,
	                                      int iconResId,
	                                      int priority,
	                                      boolean addExitAction);


	/**
	 * Cancel all notifications which this module posts to status bar.<br>
	 * To cancel notifications of a single type use {@link #cancelNotificationType(NotificationEmitter.Type)}
	 */
	void cancelAllNotifications();

	/**
	 * Cancel messages notifications for streamKey
	 */
	void cancelMessageNotification(String streamKey);

	/**
	 * Cancel all message related notifications
	 */
	void cancelAllMessageNotifications();

	/**
	 * Cancel the notifications of the given type which this module might have posted to status bar.<br>
	 * For canceling *all* the notifications which this module knows about, use {@link #cancelAllNotifications()}
	 */
	void cancelNotificationType(NotificationEmitter.Type type);

	/**
	 * Shows a missed calls notification containing all events passed in parameter.
	 *
	 * @param missedCalls list of missed call events to post a notification for.
	 */
	void showMissedCallsNotification(Context context, List<CallEvent> missedCalls);

	/**
	 * Shows a notification for the given call event.
	 *
	 * @param callEvent                the call which the notification is showing.
	 * @param state                    The new state of that {@link CallEvent}.
	 */
	void showNotificationForCallEvent(CallEvent callEvent, Call.State state);

	/**
	 * Shows a notification for the given message event.
	 *
	 * @param type           Notification type to determine action intents uniqueness
	 */
	void showMessageEventNotification(@NonNull MessageEvent messageEvent, @NonNull UnreadMessagesInfo unreadMessages,
	                                  @NonNull NotificationEmitter.Type type);

	/**
	 * Shows the notification used while a call is on hold.
	 */
	void showCallOnHoldNotification();

	/**
	 * Re-applies the current notification attributes to this module's notifications.
	 */
	void updateNotificationAttributes();

	/**
	 * Like showPushCallNotification, but lets the caller supply the notification style.
	 */
	void showPushCallNotificationWithStyle(String data, NotificationCompat.Style style);

	/**
	 * "try" because the push alert may not lead to a notification.
	 */
	void tryShowNotificationForPushAlert(PushAlert pushAlert);

	void showPushCallNotification(String data);

	/**
	 * The type decides which category the simple text notification is posted and canceled under.
	 */
	void showSimpleNotificationWithText(Context context, NotificationEmitter.Type type, String text, int iconResId);

	/**
	 * Updates the voicemail notification for the given account with the given record.
	 */
	void updateVoicemailNotification(AccountXml account, Voicemail.Record voicemail);

	/**
	 * Listeners are told through NotificationListener#onShown each time a notification is shown.
	 */
	void addListener(NotificationListener listener);

	void removeListener(NotificationListener listener);
}
