package cz.dorvezo.softphone.notification.impl;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Parcelable;
import android.service.notification.StatusBarNotification;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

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
	private final Set<Integer> mPosted = new HashSet<>();

	private NotificationEmitter(Context context, Callback callback) {
		mManager = context.getSystemService(NotificationManager.class);
		mCallback = callback;
	}

	public static NotificationEmitter create(Context context, Callback callback) {
		return new NotificationEmitter(context, callback);
	}

	public void show(Type type, Notification notification) {
		mManager.notify(type.getId(), notification);
		synchronized (mPosted) {
			mPosted.add(type.getId());
		}
		mCallback.onEmitted(type, notification);
	}

	public void hide(Type type) {
		mManager.cancel(type.getId());
		synchronized (mPosted) {
			mPosted.remove(type.getId());
		}
	}

	/**
	 * Cancels what this emitter posted and any notification left by an earlier instance whose id
	 * the callback resolves to a type.
	 */
	public void hideAll() {
		List<Integer> ids;
		synchronized (mPosted) {
			ids = new ArrayList<>(mPosted);
			mPosted.clear();
		}
		for (StatusBarNotification active : mManager.getActiveNotifications()) {
			if (mCallback.resolveType(active.getId()) != null) {
				ids.add(active.getId());
			}
		}
		for (int id : ids) {
			mManager.cancel(id);
		}
	}
}
