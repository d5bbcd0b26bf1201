package cz.dorvezo.softphone.notification.channel;

import android.net.Uri;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

/**
 * The settings a notification channel is created with.
 */
public class ChannelInfo {
	@StringRes
	public final int name;
	/** One of the {@code NotificationManager.IMPORTANCE_*} values. */
	public final int importance;
	/** Null for a silent channel. */
	@Nullable
	public final Uri sound;
	public final boolean vibration;

	public ChannelInfo(@StringRes int name, int importance, @Nullable Uri sound, boolean vibration) {
		this.name = name;
		this.importance = importance;
		this.sound = sound;
		this.vibration = vibration;
	}
}
