package cz.dorvezo.softphone.notification.impl;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.event.EventAttachment;
import cz.dorvezo.libsoftphone.internal.MediaType;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.app.NotificationBroadcastReceiver;
import cz.dorvezo.softphone.app.SoftphoneApplication;
import cz.dorvezo.softphone.notification.channel.ChannelIntent;
import cz.dorvezo.softphone.notification.channel.ChannelManager;
import cz.dorvezo.softphone.notification.channel.impl.SoftphoneChannelIntent;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Static helpers that build Notification objects; they do not post them.
 */
public final class NotificationFactory {

	/**
	 * Sentinel for the number argument; with it, no number is set on the notification.
	 */
	static final int NO_COUNT = -1;

	private NotificationFactory() {  // non-instantiable class
	}

	@IntDef(flag = true, value = {
			NotificationCompat.DEFAULT_VIBRATE,
			NotificationCompat.DEFAULT_LIGHTS,
			NotificationCompat.DEFAULT_ALL,
			NotificationCompat.DEFAULT_SOUND
	})
	@Retention(RetentionPolicy.SOURCE)
	public @interface Defaults {
	}

	/**
	 * Creates a new status notification
	 * @param context                      Application context
	 * @param ticker                       Text to display in the ticker, null is OK.
	 * @param icon                         Small Icon Resource id
	 * @param priority                     Notification priority
	 * @param addExitAction                if true - will add exit action to notif action buttons
	 * @return Notification object that already contains data for status bar notification
	 */
	public static Notification createStatusNotification(Context context, String ticker, int icon, int priority,
												 boolean addExitAction) {
		// Targets the launcher alias by class name, so the name must match a component declared
		// for the app.
		final Intent notificationIntent = new Intent()
				.setComponent(new ComponentName(context, SoftphoneApplication.ALIAS_LAUNCHER))
				.setAction(Intent.ACTION_MAIN)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// The status notification always uses this fixed channel id, whatever channels
		// ChannelManager provides.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "SDKForegroundServiceRepository");
		builder.setContentIntent(PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		builder.setTicker(ticker);
		// Below API 24 the app name is the title and the ticker is the body text. From 24 on, the
		// ticker alone is the title.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			builder.setContentText(ticker);
			builder.setContentTitle(AndroidUtil.getResources().getString(R.string.app_name));
		} else {
			builder.setContentTitle(ticker);
		}

		builder.setSmallIcon(icon);
		builder.setLargeIcon(AndroidUtil.getBitmap(R.drawable.icon_notification));
		builder.setPriority(priority);
		// When addExitAction is true, an exit button is added that broadcasts the exit request to
		// NotificationBroadcastReceiver.
		if (addExitAction) {
			Intent exitIntent = new Intent("cz.dorvezo.gui.ACTION_EXIT_APP_REQUEST", null, context,
					NotificationBroadcastReceiver.class);
			NotificationCompat.Action action = new NotificationCompat.Action(R.drawable.ic_exit,
					AndroidUtil.getResources().getString(R.string.exit),
					PendingIntent.getBroadcast(context,
							0,
							exitIntent,
							PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
			builder.addAction(action);
		}
		return builder.build();
	}

	/**
	 * Only TEXT and the default case use the filename, and they fall back to a generic label when
	 * it is null.
	 */
	static String getSingleAttachmentTitle(String filename, MediaType mediaType) {
		switch (mediaType) {
			case IMAGE:
				return AndroidUtil.getResources().getString(R.string.qd_photo);
			case VIDEO:
				return AndroidUtil.getResources().getString(R.string.single_attachment_name_placeholder_video);
			case AUDIO:
				return AndroidUtil.getResources().getString(R.string.single_attachment_name_placeholder_audio);
			case TEXT:
				return filename == null ? AndroidUtil.getResources().getString(R.string.document) : filename;
			default:
				return filename == null ? AndroidUtil.getResources().getString(R.string.file) : filename;
		}
	}

	static String getMultipleAttachmentsTitle(MediaType mediaType) {
		switch (mediaType) {
			case IMAGE:
				return AndroidUtil.getResources().getString(R.string.multiple_attachment_name_placeholder_photo);
			case VIDEO:
				return AndroidUtil.getResources().getString(R.string.multiple_attachment_name_placeholder_video);
			case AUDIO:
				return AndroidUtil.getResources().getString(R.string.multiple_attachment_name_placeholder_audio);
			case TEXT:
				return AndroidUtil.getResources().getString(R.string.documents);
			default:
				return AndroidUtil.getResources().getString(R.string.multiple_attachment_name_placeholder_file);
		}
	}

	/**
	 * Returns a single entry when singleLined is true. Otherwise it returns up to two entries: the
	 * text, then the attachment summary.
	 */
	static List<String> buildContentStringForMessage(String messageContent, List<EventAttachment> attachments, boolean singleLined) {
		boolean hasAttachments = attachments != null && !attachments.isEmpty();

		// Example: a 40-character single-line message with attachments is cut to its first 30
		// characters followed by " …". Without attachments, the text is never cut.
		final int MAX_CHAR = 30;

		if (!TextUtils.isEmpty(messageContent)) {
			if (singleLined && hasAttachments && messageContent.length() > MAX_CHAR) {
				messageContent = String.format("%s \u2026", messageContent.substring(0, MAX_CHAR));
			}
		} else {
			// null or empty text is normalised to "", so the later isEmpty checks cannot hit null.
			messageContent = "";
		}

		String attachmentSummary = "";
		if (hasAttachments) {
			boolean moreThanOne = attachments.size() > 1;
			// The first attachment sets the type. Any attachment of another type turns the result
			// into UNKNOWN and stops the loop. This step only runs when the list has at least one
			// attachment.
			MediaType commonMediaType = null;

			for (EventAttachment attachment : attachments) {
				MediaType thisAttachmentType = MediaType.fromMimeType(attachment.getContentType());
				if (commonMediaType == null) {
					commonMediaType = thisAttachmentType;
				}

				if (thisAttachmentType != commonMediaType) {
					commonMediaType = MediaType.UNKNOWN;
					break;
				}
			}

			String mediaIcon;
			switch (commonMediaType) {
				case IMAGE:
					mediaIcon = "\uD83D\uDDBC";
					break;
				case VIDEO:
					mediaIcon = "\uD83C\uDF9E";
					break;
				case AUDIO:
					mediaIcon = "\uD83C\uDFB5";
					break;
				case TEXT:
					mediaIcon = "\uD83D\uDCC4";
					break;
				default:
					mediaIcon = "\uD83D\uDCCE";
			}

			// Example: three images give "<icon> 3 <plural photo label>". A single attachment uses
			// its own title and filename instead.
			if (moreThanOne) {
				attachmentSummary = String.format("%s %s %s", mediaIcon, attachments.size(),
						getMultipleAttachmentsTitle(commonMediaType));
			} else {
				attachmentSummary = String.format("%s %s", mediaIcon,
						getSingleAttachmentTitle(attachments.get(0).getOriginalFilename(),
								commonMediaType));
			}
		}

		List<String> result = new ArrayList<>();
		if (singleLined) {
			String content = attachmentSummary;
			// With no text, the single line is just the attachment summary. It may be "" when
			// there are no attachments either.
			if (!TextUtils.isEmpty(messageContent)) {
				content = String.format("%s %s", messageContent, attachmentSummary);
			}
			result.add(content);
		} else {
			if (!messageContent.isEmpty()) {
				result.add(messageContent);
			}
			if (hasAttachments) {
				result.add(attachmentSummary);
			}
		}
		return result;
	}

	/**
	 * Tap on the returned notification opens {@link HomeActivity}.
	 * @param context Context used to build notification.
	 * @param channelManager Provides the id of the message channel.
	 * @param contentText Content text to show
	 * @param smallIcon Small icon to show in notification badge and other surfaces (e.g. on Samsung phones)
	 * @return Created notification.
	 */
	public static Notification buildNotificationPointingToHomeActivity(Context context, ChannelManager channelManager, String contentText, int smallIcon) {
		Intent intent = new Intent(context, HomeActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		return new NotificationCompat.Builder(context, channelManager.getChannelIdFor(SoftphoneChannelIntent.Message))
				.setSmallIcon(smallIcon)
				.setContentText(contentText)
				.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
				.build();
	}

	/**
	 * Builds a notification from the provided arguments.
	 *
	 * @param title         The title of a notification.
	 * @param message       The plain text part of a notification.
	 * @param tickerMessage The ticker message.
	 * @param style         An optional parameter for the notification (e.g. Messaging style etc.)
	 * @param actions       An optional list of actions.
	 * @param defaults      Default notification behaviour flags; the sound flag is dropped when a sound is given.
	 * @param sound         The URI of the sound.
	 * @param largeIcon     Bitmap to use as large icon.
	 * @param smallIcon     Small icon to show in notification badge and other surfaces (e.g. on Samsung phones)
	 * @param showOngoingByDefault When true, the notification is marked as ongoing.
	 * @param autoCancel    When true, the notification is auto canceled by the OS when user clicks on it.
	 * @param priority      The priority of the notification.
	 * @param category      An optional notification category.
	 * @param channelIntent Channel type to build id for.
	 * @param number        Number of events related to this notification if more than one, {@link #NO_COUNT} otherwise
	 * @param groupParams   Group parameters for notification.
	 * @param personKey     Added to notification if available.
	 * @return A new notification out of the provided arguments.
	 */
	static Notification buildNotificationFromArgumentList(@NonNull ChannelManager channelManager,
														  @Nullable NotificationIntentFactory.Intents intents,
														  @Nullable String title,
														  @Nullable String message,
														  @Nullable String tickerMessage,
														  @Nullable NotificationCompat.Style style,
														  @Nullable List<NotificationCompat.Action> actions,
														  @Defaults int defaults,
														  @Nullable Uri sound,
														  @Nullable Bitmap largeIcon,
														  int smallIcon,
														  boolean showOngoingByDefault,
														  boolean autoCancel,
														  int priority,
														  @Nullable String category,
														  @NonNull ChannelIntent channelIntent,
														  int number,
														  @Nullable GroupParams groupParams,
														  @Nullable String personKey
	) {
		Context context = AndroidUtil.getContext();
		// The channel id comes from ChannelManager, so channelIntent decides which user-visible
		// channel settings apply.
		String channelId = channelManager.getChannelIdFor(channelIntent);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
				.setSmallIcon(smallIcon)
				.setPriority(priority);

		if (intents != null) {
			Optional.ofNullable(intents.contentIntent).ifPresent(intent -> {
				// Mutability is chosen from the actions list, and the content PendingIntent always
				// uses request code 0.
				builder.setContentIntent(PendingIntent.getActivity(context,
						0,
						intent,
						PendingIntentNotificationCompat.getMutabilityFlag(actions) | PendingIntent.FLAG_UPDATE_CURRENT));
			});
			// Any null fields in intents are passed to the builder as they are.
			builder.setFullScreenIntent(intents.fullscreenIntent, true).setDeleteIntent(intents.deleteIntent);
		}

		if (tickerMessage != null) {
			builder.setTicker(tickerMessage);
		}

		if (largeIcon != null) {
			builder.setLargeIcon(largeIcon);
		}
		if (title != null) {
			builder.setContentTitle(title);
		}

		if (personKey != null) {
			builder.addPerson(personKey);
		}

		if (message != null) {
			builder.setContentText(message);
		}

		if (style != null) {
			builder.setStyle(style);
		}

		if (category != null) {
			builder.setCategory(category);
		}
		if (number != NO_COUNT) {
			builder.setNumber(number);
		}
		if (autoCancel) {
			builder.setAutoCancel(true);
		}

		if (actions != null) {
			for (NotificationCompat.Action action : actions) {
				builder.addAction(action);
			}
		}

		if (groupParams != null) {
			// Both the group key and the summary flag are needed for the system to bundle this
			// notification with others sharing the key.
			builder.setGroup(groupParams.groupKey).setSortKey(groupParams.sortKey).setGroupSummary(groupParams.isGroupSummary);
		}

		if (showOngoingByDefault) {
			builder.setOngoing(true);
		}

		if (sound != null) {
			builder.setSound(sound);
			// Clears DEFAULT_SOUND so the default sound cannot override the custom one given here.
			defaults &= ~NotificationCompat.DEFAULT_SOUND;

			// If the notification has sound then it should not vibrate
			builder.setVibrate(null);
		}

		// Defaults are applied last, after the sound bit may have been masked out above.
		builder.setDefaults(defaults);
		return builder.build();
	}

	/**
	 * Grouping data for one notification. sortKey may be null, and isGroupSummary marks the
	 * group's summary entry.
	 */
	public static class GroupParams {
		public final boolean isGroupSummary;

		@NonNull
		public final String groupKey;

		@Nullable
		public final String sortKey;

		public GroupParams(@NonNull String groupKey, @Nullable String sortKey, boolean isGroupSummary) {
			this.groupKey = groupKey;
			this.sortKey = sortKey;
			this.isGroupSummary = isGroupSummary;
		}
	}
}
