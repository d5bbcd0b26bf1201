/*
 * Builds the plain Intents that notifications open: the home screen, a message conversation, or a
 * call-back into HomeActivity. Each one goes through getIntentForActivity, which adds
 * FLAG_ACTIVITY_NEW_TASK because it is launched from a notification rather than from an activity.
 * Intents bundles one content intent with ready fullscreen and delete PendingIntents; the
 * notification builder wraps the content intent itself.
 */
package cz.dorvezo.softphone.notification.impl;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Activity;
import cz.dorvezo.deeplink.entity.TelecomNumber;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.message.MessageDetailActivity;
import cz.dorvezo.softphone.message.MessageUtil;

public final class NotificationIntentFactory {
	private NotificationIntentFactory() { /* not instantiable */ }

	static public class Intents {
		/**
		 * Kept as a plain Intent; the notification builder turns it into an activity PendingIntent
		 * with request code 0.
		 */
		@Nullable public final Intent contentIntent;
		@Nullable public final PendingIntent fullscreenIntent;
		@Nullable public final PendingIntent deleteIntent;

		public Intents(@Nullable Intent contentIntent,
					   @Nullable PendingIntent fullscreenIntent,
					   @Nullable PendingIntent deleteIntent) {
			this.contentIntent = contentIntent;
			this.fullscreenIntent = fullscreenIntent;
			this.deleteIntent = deleteIntent;
		}
	}

	public static Intent getIntentForActivity(Context context,
											   Class<? extends Activity> klass,
											   String intentAction) {
		Intent intentForActivity = new Intent(context, klass).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// A null or empty action leaves the intent without one.
		if (!TextUtils.isEmpty(intentAction)) {
			intentForActivity.setAction(intentAction);
		}
		return intentForActivity;
	}

	/**
	 * @param showList True to open the {@link MessageDetailActivity}, false to open the {@link HomeActivity}.
	 */
	public static Intent getConversationIntent(@NonNull Context context, boolean showList) {
		Class<? extends Activity> klass = showList ? MessageDetailActivity.class : HomeActivity.class;
		return getIntentForActivity(context, klass, "cz.dorvezo.softphone.MESSAGE");
	}

	/**
	 * Opens the {@link MessageDetailActivity} for the given stream.
	 */
	public static Intent getConversationIntent(@NonNull Context context, String streamKey) {
		// The stream key is appended to the action because PendingIntent matching ignores extras;
		// stream "abc" gets action "cz.dorvezo.softphone.MESSAGEabc", so each conversation keeps
		// its own PendingIntent.
		Intent intent = getIntentForActivity(context,
				MessageDetailActivity.class,
				"cz.dorvezo.softphone.MESSAGE" + streamKey);

		intent.putExtra("streamKey", streamKey);
		return intent;
	}

	public static Intent getCallBackIntent(@NonNull Context context, String number) {
		// The extra holds a two-item array, the parsed number followed by DialAction.VOICE_CALL,
		// stored under the same key as the action.
		return getIntentForActivity(context, HomeActivity.class, "cz.dorvezo.softphone.ROUTER_PHONE")
				.putExtra("cz.dorvezo.softphone.ROUTER_PHONE",
						new Parcelable[] {
								TelecomNumber.parse(number),
								DialAction.VOICE_CALL });
	}

	public static String getCallNotificationTitle(@NonNull CallEvent event) {
		String address = MessageUtil.getEventAddress(event);
		// Before Android N the title combines the address with the app name through
		// notification_bullet; from N on it is the address alone.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? AndroidUtil.getResources()
				.getString(R.string.notification_bullet, address, AndroidUtil.getResources().getString(R.string.app_name)) : address;
	}
}
