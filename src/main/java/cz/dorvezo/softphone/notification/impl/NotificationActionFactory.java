/*
 * Builds the notification action buttons and PendingIntents for calls, messages and missed calls.
 * Call actions either start CallActivity through an activity PendingIntent or send a broadcast
 * carrying the event id to NotificationBroadcastReceiver. Message actions tag their action string
 * with the notification type id and add an ACTION_TYPE_EXTRA value to the action's own extras.
 * Android matches PendingIntents by action, component and data but not by extras, and
 * FLAG_UPDATE_CURRENT overwrites the extras of a match, so each method picks its action string or
 * request code to keep separate targets apart.
 */
package cz.dorvezo.softphone.notification.impl;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.softphone.app.NotificationActionsDispatcherActivity;
import cz.dorvezo.softphone.app.NotificationBroadcastReceiver;
import cz.dorvezo.softphone.call.CallActivity;
import cz.dorvezo.softphone.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Helper class to create notification actions, such as reply, view, etc.
 */
public final class NotificationActionFactory {

	/**
	 * Key in each message action's extras whose value is one of the three constants below, so the
	 * action's kind can be read without parsing its intent.
	 */
	static final String ACTION_TYPE_EXTRA = "action_type";
	static final String ACTION_REPLY      = "reply";
	static final String ACTION_MARK_READ  = "mark_read";
	static final String ACTION_VIEW       = "view";

	private NotificationActionFactory() {
		// Not instantiable
	}

	/**
	 * The "eventId" extra tells the receiver which call to decline; a later dismiss action for
	 * another call replaces that extra, because the action string and request code are the same.
	 */
	public static NotificationCompat.Action createDismissAction(Context context, long callEventId) {
		PendingIntent dismissPendingIntent = createBroadcastWithAction(context, "cz.dorvezo.gui.ACTION_DECLINE_INCOMING_CALL", callEventId);
		return new NotificationCompat.Action(R.drawable.ic_call_end_black_24dp, AndroidUtil.getResources().getString(R.string.dismiss),
				dismissPendingIntent);
	}

	/**
	 * The answer intents differ only in their video flag, and createPendingIntent derives the
	 * request code from the whole intent, so audio and video answers for one call stay separate
	 * PendingIntents.
	 */
	public static NotificationCompat.Action createAnswerAction(Context context, long callEventId) {
		Intent intent = CallActivity.getIntentForAnswerCall(context, callEventId, false);
		PendingIntent answerPendingIntent = createPendingIntent(context, intent);
		return new NotificationCompat.Action(R.drawable.ic_call_black_24dp,
				AndroidUtil.getResources().getString(R.string.answer_call),
				answerPendingIntent);
	}

	public static NotificationCompat.Action createAnswerVideoAction(Context context, long callEventId) {
		Intent intent = CallActivity.getIntentForAnswerCall(context, callEventId, true);
		PendingIntent answerVideoPendingIntent = createPendingIntent(context, intent);
		return new NotificationCompat.Action(R.drawable.ic_videocam_black_24dp,
				AndroidUtil.getResources().getString(R.string.lbl_answer_video_short),
				answerVideoPendingIntent);
	}

	public static NotificationCompat.Action createAnswerNoVideoAction(Context context, long callEventId) {
		Intent intent = CallActivity.getIntentForAnswerCall(context, callEventId, false);
		PendingIntent answerNoVideoPendingIntent = createPendingIntent(context, intent);
		return new NotificationCompat.Action(R.drawable.ic_videocam_off_black,
				AndroidUtil.getResources().getString(R.string.lbl_answer_audio_short),
				answerNoVideoPendingIntent);
	}

	public static NotificationCompat.Action createHangupAction(Context context, long callId) {
		// More than one conference counts as a multi-call situation, which switches both the
		// broadcast action and the label.
		boolean isConferenceCall = Instance.Calls.Conferences.count() > 1;
		// Uses the same shared request-code-0 broadcast as dismiss, so only the most recent callId
		// is kept. The action does what the label says: hang up this call, or all of them.
		PendingIntent hangupPendingIntent = createBroadcastWithAction(context, isConferenceCall
				? "cz.dorvezo.gui.ACTION_HANG_UP_ALL_CALLS" : "cz.dorvezo.gui.ACTION_HANG_UP_ONGOING_CALL", callId);
		String hangupLabel = AndroidUtil.getResources().getString(isConferenceCall ? R.string.lbl_hang_up_all : R.string.lbl_hang_up);
		return new NotificationCompat.Action(R.drawable.ic_call_end_black_24dp, hangupLabel,
				hangupPendingIntent);
	}

	public static NotificationCompat.Action createMarkReadAction(Context context, ArrayList<String> streamKeys, NotificationEmitter.Type type) {
		// Suffixing the action with the type id keeps mark-as-read PendingIntents of different
		// notification types apart despite the shared request code 0.
		Intent intent = new Intent("cz.dorvezo.gui.ACTION_MESSAGE_MARK_AS_READ" + type.getId(), null, context, NotificationBroadcastReceiver.class);
		Bundle bundle = new Bundle();
		bundle.putStringArrayList("streamKey", streamKeys);
		intent.putExtras(bundle);

		Bundle actionTypeExtra = new Bundle();
		actionTypeExtra.putString(ACTION_TYPE_EXTRA, ACTION_MARK_READ);

		// Immutable is enough here because nothing is added to the intent when it is sent.
		PendingIntent pendingMarkReadBroadcastIntent = PendingIntent.getBroadcast(context,
				0,
				intent,
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		return new NotificationCompat.Action.Builder(R.drawable.ic_reply_white_24dp,
				AndroidUtil.getResources().getString(R.string.mark_as_read),
				pendingMarkReadBroadcastIntent).addExtras(actionTypeExtra).build();
	}


	public static NotificationCompat.Action createReplyAction(Context context, Intent conversationIntent, String streamKey, NotificationEmitter.Type type) {
		RemoteInput replyLabelInput = new RemoteInput.Builder("cz.dorvezo.gui.EXTRA_MESSAGE_REPLY_TEXT")
				.setLabel(AndroidUtil.getResources().getString(R.string.reply)).build();

		// The type id suffix separates reply PendingIntents per notification type, and the
		// parcelled type tells the receiver which notification to update after the reply is sent.
		Intent intent = new Intent("cz.dorvezo.gui.ACTION_MESSAGE_REPLY" + type.getId(), null, context, NotificationBroadcastReceiver.class);
		Bundle bundle = new Bundle();
		bundle.putString("streamKey", streamKey);
		bundle.putParcelable("cz.dorvezo.gui.EXTRA_NOTIFICATION_ID", type);
		intent.putExtras(bundle);

		Bundle actionTypeExtra = new Bundle();
		actionTypeExtra.putString(ACTION_TYPE_EXTRA, ACTION_REPLY);

		// The PendingIntent must be mutable so that the system can put the RemoteInput reply text
		// into the intent before the broadcast is delivered.
		PendingIntent pendingReplyBroadcastIntent = PendingIntent.getBroadcast(context,
				0,
				intent,
				PendingIntentNotificationCompat.getPendingIntentMutabilityFlag(true) | PendingIntent.FLAG_UPDATE_CURRENT);
		return new NotificationCompat.Action.Builder(R.drawable.ic_reply_white_24dp,
				AndroidUtil.getResources().getString(R.string.reply),
				pendingReplyBroadcastIntent).addRemoteInput(replyLabelInput).addExtras(actionTypeExtra).build();
	}

	/**
	 * Uses the application context from AndroidUtil rather than a passed-in context.
	 */
	public static NotificationCompat.Action createMessageViewAction(Intent conversationIntent) {

		Bundle actionTypeExtra = new Bundle();
		actionTypeExtra.putString(ACTION_TYPE_EXTRA, ACTION_VIEW);

		// FLAG_ONE_SHOT lets this PendingIntent be sent only once. The request code comes from the
		// whole intent, extras included, so intents for different conversations are not merged.
		return new NotificationCompat.Action.Builder(R.drawable.ic_view_stream_white_24dp,
					AndroidUtil.getResources().getString(R.string.view),
					PendingIntent.getActivity(AndroidUtil.getContext(),
							Utils.getUniqueIdFromString(PendingIntentNotificationCompat.serializeIntent(conversationIntent)),
							conversationIntent,
							PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE)).addExtras(actionTypeExtra).build();
	}

	public static NotificationCompat.Action createReadMissedCallAction(Context context, String title, NotificationEmitter.Type type,
	                                                                   NotificationActionsDispatcherActivity.ActionIntent actionIntent) {
		StringBuilder builder = new StringBuilder();
		// The request code hashes the type id, the title and the wrapped intent's action, so
		// buttons with a different title or target get their own dispatcher PendingIntent. For
		// example, type id 5, title "Call back" and action A hash the string "5Call back" followed
		// by A; a null action appends the text "null".
		int requestCode = Optional.of(builder)
				.map(b -> b.append(type.getId())
						.append(title)
						.append(actionIntent.getIntent().getAction()))
				.map(b -> b.toString())
				.map(Utils::getUniqueIdFromString).get();

		// Mark the missed call as read first, then run the given action
		List<NotificationActionsDispatcherActivity.ActionIntent> actions = new ArrayList<>();
		actions.add(new NotificationActionsDispatcherActivity.ActionIntent.BroadcastIntent(
				createBroadcastIntent(context,
						type,
						"cz.dorvezo.gui.ACTION_MISSED_CALL_MARK_AS_READ")));
		actions.add(actionIntent);

		// The button has no icon; its PendingIntent opens the dispatcher activity, which runs the
		// listed intents in order.
		return new NotificationCompat.Action.Builder(null,
				title,
				NotificationActionsDispatcherActivity.Companion.createIntent(requestCode, context, actions)
		).build();
	}

	/**
	 * The request code is the type id, so each notification type keeps one mark-as-read
	 * PendingIntent, and FLAG_UPDATE_CURRENT refreshes its extras on each call. It is built as
	 * mutable.
	 */
	public static PendingIntent createReadMissedCallIntent(Context context, NotificationEmitter.Type type) {
		return PendingIntent.getBroadcast(context,
				type.getId(),
				createBroadcastIntent(context, type, "cz.dorvezo.gui.ACTION_MISSED_CALL_MARK_AS_READ"),
				PendingIntentNotificationCompat.getPendingIntentMutabilityFlag(true) | PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * The caller supplies the whole broadcast intent; request code 0 with FLAG_UPDATE_CURRENT
	 * means a matching earlier PendingIntent takes the new extras.
	 */
	private static NotificationCompat.Action createDoNotShowDndNotificationAction(Intent doNotShowAgainDndIntent) {
		PendingIntent noDndAgainPendingIntent = PendingIntent.getBroadcast(AndroidUtil.getContext(),
				0,
				doNotShowAgainDndIntent,
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

		return new NotificationCompat.Action(R.drawable.ic_info_24dp, AndroidUtil.getResources().getString(R.string.do_not_show_again),
				noDndAgainPendingIntent);
	}

	/**
	 * The explicit NotificationBroadcastReceiver component limits delivery to that receiver, and
	 * the parcelled type tells it which notification the action came from.
	 */
	private static Intent createBroadcastIntent(Context context, NotificationEmitter.Type type, String action) {
		Intent intent = new Intent(action, null, context, NotificationBroadcastReceiver.class);
		Bundle bundle = new Bundle();
		bundle.putParcelable("cz.dorvezo.gui.EXTRA_NOTIFICATION_ID", type);
		intent.putExtras(bundle);
		return intent;
	}

	/**
	 * Every broadcast built here uses request code 0, so only the action string separates them;
	 * for the same action, the newest eventId replaces the stored one.
	 */
	private static PendingIntent createBroadcastWithAction(Context context, String action, long eventId) {
		Intent intent = new Intent(action, null, context, NotificationBroadcastReceiver.class);
		Bundle bundle = new Bundle();
		bundle.putLong("eventId", eventId);
		intent.putExtras(bundle);
		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private static PendingIntent createPendingIntent(Context context, Intent intent) {
		// Request code derived from the intent content so that different intents don't replace each other
		String hash = Utils.getSHA1(PendingIntentNotificationCompat.serializeIntent(intent));
		// When getSHA1 returns null, request code 1 is used as a fixed fallback, so all such
		// intents share one PendingIntent slot.
		return PendingIntent.getActivity(context, hash == null ? 1 : Utils.getUniqueIdFromString(hash), intent,
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
	}
}
