/*
 * Creates and updates Android notification channels for ChannelIntent values and maps each intent
 * to the channel id currently in use. An intent's key is its class's simple name, a dot and its
 * string form; the id defaults to that key, and SharedPreferences store a replacement id and a
 * version counter per key. Callers change channels through edit, which hands them an Editor backed
 * by updateChannel; getChannelIdFor then gives the id to post under.
 */
package cz.dorvezo.softphone.notification.channel;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;

import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.softphone.R;

import java.util.Objects;
import java.util.function.Consumer;

/**
 * Creates the app's Android notification channels and tells which channel serves a
 * {@link ChannelIntent}. A channel's sound and vibration cannot change once created, so a change
 * replaces the channel with a new one under a new id; the ids in use are kept in
 * SharedPreferences.
 */
public class ChannelManager {
	private static final Log LOG = new Log(ChannelManager.class);
	private static final String PREFERENCES = "notification_channels";

	public interface Editor {
		void updateChannel(ChannelIntent intent, ChannelInfo info);
	}

	private final Context mContext;
	private final NotificationManager mManager;
	private final SharedPreferences mChannelIds;

	private ChannelManager(Context context) {
		mContext = context;
		mManager = context.getSystemService(NotificationManager.class);
		mChannelIds = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	public static ChannelManager create(Context context) {
		return new ChannelManager(context);
	}

	/**
	 * Before any replacement the id is the key itself, e.g. SoftphoneChannelIntent.Message.
	 */
	public String getChannelIdFor(ChannelIntent intent) {
		return mChannelIds.getString(key(intent), key(intent));
	}

	/**
	 * Creates a low-importance channel with this id unless it exists.
	 */
	public void addPersistentChannel(String channelId) {
		if (mManager.getNotificationChannel(channelId) == null) {
			mManager.createNotificationChannel(new NotificationChannel(channelId,
					mContext.getString(R.string.notify_channel_persistent), NotificationManager.IMPORTANCE_LOW));
		}
	}

	public void edit(Consumer<Editor> edits) {
		edits.accept(this::updateChannel);
	}

	/**
	 * Synchronized so two concurrent updates of one key cannot read the same version and pick the
	 * same new id.
	 */
	private synchronized void updateChannel(ChannelIntent intent, ChannelInfo info) {
		String key = key(intent);
		String id = mChannelIds.getString(key, key);
		NotificationChannel existing = mManager.getNotificationChannel(id);
		// A sound or vibration mismatch deletes the channel and moves the key to key_N, N being
		// one above the stored version, e.g. SoftphoneChannelIntent.Message_1 after the first
		// change; a change of name or importance alone keeps the id.
		if (existing != null && (!Objects.equals(existing.getSound(), info.sound) || existing.shouldVibrate() != info.vibration)) {
			mManager.deleteNotificationChannel(id);
			int version = mChannelIds.getInt(key + ".version", 0) + 1;
			id = key + "_" + version;
			mChannelIds.edit().putInt(key + ".version", version).putString(key, id).apply();
			LOG.info("Channel %s replaced by %s", existing.getId(), id);
		}
		// For an id that already exists, Android applies only some fields, such as the name.
		NotificationChannel channel = new NotificationChannel(id, mContext.getString(info.name), info.importance);
		// Audio attributes are set only with a sound; a null sound gives a silent channel.
		channel.setSound(info.sound, info.sound == null ? null : new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_NOTIFICATION)
				.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
				.build());
		channel.enableVibration(info.vibration);
		mManager.createNotificationChannel(channel);
	}

	private static String key(ChannelIntent intent) {
		return intent.getClass().getSimpleName() + "." + intent;
	}
}
