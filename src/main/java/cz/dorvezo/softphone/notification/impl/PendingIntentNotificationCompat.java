package cz.dorvezo.softphone.notification.impl;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import java.util.List;

/**
 * PendingIntent flags and keys for notifications across API levels.
 */
public final class PendingIntentNotificationCompat {
	private PendingIntentNotificationCompat() {
	}

	/**
	 * FLAG_MUTABLE exists from API 31; before it a PendingIntent is mutable unless FLAG_IMMUTABLE.
	 */
	public static int getPendingIntentMutabilityFlag(boolean mutable) {
		if (!mutable) {
			return PendingIntent.FLAG_IMMUTABLE;
		}
		// Returning 0 before API 31 leaves the PendingIntent mutable, which is the default there.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
	}

	/**
	 * @return mutable when an action takes typed input (a reply), else immutable
	 */
	public static int getMutabilityFlag(@Nullable List<NotificationCompat.Action> actions) {
		// A reply action needs a mutable PendingIntent so the system can add the typed text to it.
		boolean input = actions != null && actions.stream()
				.anyMatch(action -> action.getRemoteInputs() != null && action.getRemoteInputs().length > 0);
		return getPendingIntentMutabilityFlag(input);
	}

	/**
	 * @return the intent with its component, action, data and primitive extras as a string
	 */
	public static String serializeIntent(Intent intent) {
		// The string can be turned back into an Intent with Intent.parseUri using the same flag.
		return intent.toUri(Intent.URI_INTENT_SCHEME);
	}
}
