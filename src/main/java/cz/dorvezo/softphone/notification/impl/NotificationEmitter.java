package cz.dorvezo.softphone.notification.impl;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Parcelable;
import android.service.notification.StatusBarNotification;

import androidx.annotation.Nullable;

/**
 * Posts and cancels notifications through {@link NotificationManager}, each under its type's id.
 */
public class NotificationEmitter {

	/**
	 * What a notification is; its id is the notification id.
	 */
	public interface Type extends Parcelable {
		int getId();
	}

	public interface Callback {
		/**
		 * @return the type posted under this notification id, null when it is not one of ours
		 */
		@Nullable
		Type resolveType(int notificationObjectId);

		void onEmitted(Type type, Notification notification);
	}

	private final NotificationManager mManager;
	private final Callback mCallback;

	private NotificationEmitter(Context context, Callback callback) {
		mManager = context.getSystemService(NotificationManager.class);
		mCallback = callback;
	}

	public static NotificationEmitter create(Context context, Callback callback) {
		return new NotificationEmitter(context, callback);
	}

	public void show(Type type, Notification notification) {
		mManager.notify(type.getId(), notification);
		// The callback runs only after the post has been handed to NotificationManager.
		mCallback.onEmitted(type, notification);
	}

	public void hide(Type type) {
		// Cancels by id only. A dynamic type recreated from the same key has the same id and
		// cancels the same notification.
		mManager.cancel(type.getId());
	}

	/**
	 * Cancels every posted notification whose id the callback resolves to a type, also those left
	 * by an earlier instance.
	 */
	public void hideAll() {
		for (StatusBarNotification active : mManager.getActiveNotifications()) {
			// Ids the callback does not resolve, such as other components' notifications, are left
			// posted.
			if (mCallback.resolveType(active.getId()) != null) {
				mManager.cancel(active.getId());
			}
		}
	}
}
