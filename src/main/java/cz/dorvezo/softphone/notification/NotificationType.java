package cz.dorvezo.softphone.notification;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import cz.dorvezo.softphone.notification.impl.NotificationEmitter;
import cz.dorvezo.softphone.util.Utils;

/**
 * The kinds of notification the app posts. The fixed ones have ids from 100 (1..99 are the
 * engine's); dynamic ones, one per key (a conversation, a missed call), have ids from 1000.
 */
public final class NotificationType implements NotificationEmitter.Type {
	private static final int FIRST_DYNAMIC_ID = 1000;

	public static final NotificationType CallIncoming = new NotificationType(100);
	public static final NotificationType CallInProgress = new NotificationType(101);
	public static final NotificationType CallIncomingAnsweredElsewhere = new NotificationType(102);
	public static final NotificationType CallPutOnHold = new NotificationType(103);
	public static final NotificationType MissedCall = new NotificationType(104);
	public static final NotificationType MessageGeneral = new NotificationType(105);
	public static final NotificationType MessageAutoHide = new NotificationType(106);
	public static final NotificationType Push = new NotificationType(107);
	public static final NotificationType Voicemail = new NotificationType(108);
	public static final NotificationType Chime = new NotificationType(109);

	private static final NotificationType[] FIXED = {CallIncoming, CallInProgress, CallIncomingAnsweredElsewhere,
			CallPutOnHold, MissedCall, MessageGeneral, MessageAutoHide, Push, Voicemail, Chime};

	private final int mId;

	private NotificationType(int id) {
		mId = id;
	}

	@Override
	public int getId() {
		return mId;
	}

	/**
	 * @return the type of the key, the same id for the same key
	 */
	public static NotificationEmitter.Type createDynamic(String key) {
		// hashCode is made non-negative, taken modulo (MAX_VALUE - 1000), and offset by 1000. The
		// result lies in 1000..MAX_VALUE-1 and never overflows. For example, a hash value of 5000
		// gives id 6000. Different keys can share an id.
		return new NotificationType(FIRST_DYNAMIC_ID + Utils.getUniqueIdFromString(key) % (Integer.MAX_VALUE - FIRST_DYNAMIC_ID));
	}

	/**
	 * @return the fixed type with the id, a dynamic type for a dynamic id, else null
	 */
	public static NotificationEmitter.Type createFromId(int notificationObjectId) {
		for (NotificationType type : FIXED) {
			if (type.mId == notificationObjectId) {
				return type;
			}
		}
		// Ids below 1000 that are not a fixed type (0..99, 110..999) give null.
		return notificationObjectId >= FIRST_DYNAMIC_ID ? new NotificationType(notificationObjectId) : null;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(@NonNull Parcel dest, int flags) {
		dest.writeInt(mId);
	}

	public static final Parcelable.Creator<NotificationType> CREATOR = new Parcelable.Creator<NotificationType>() {
		@Override
		public NotificationType createFromParcel(Parcel source) {
			// Goes through createFromId, so a fixed id is read back as the same constant instance.
			return (NotificationType) createFromId(source.readInt());
		}

		@Override
		public NotificationType[] newArray(int size) {
			return new NotificationType[size];
		}
	};
}
