/*
 * Builds the ChannelInfo for each kind of channel: a name resource, an importance, a sound and
 * whether to vibrate. Messages get a caller-chosen sound with vibration, or a silent variant under
 * the same name; missed calls, push calls and voicemail use the system default notification sound
 * with vibration; the info channel uses the default sound without vibration.
 */
package cz.dorvezo.softphone.notification.channel.impl;

import android.app.NotificationManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.annotation.Nullable;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.notification.channel.ChannelInfo;

/**
 * The settings of the app's channels. Ringing is played by the engine, so the call channels are
 * silent.
 */
public final class SoftphoneChannelFactory {
	private SoftphoneChannelFactory() {
	}

	/**
	 * A null sound gives a channel that vibrates without a sound.
	 */
	public static ChannelInfo message(@Nullable Uri sound) {
		return new ChannelInfo(R.string.notify_channel_messages, NotificationManager.IMPORTANCE_HIGH, sound, true);
	}

	public static ChannelInfo silentMessage() {
		return new ChannelInfo(R.string.notify_channel_messages, NotificationManager.IMPORTANCE_HIGH, null, false);
	}

	public static ChannelInfo info() {
		return new ChannelInfo(R.string.notify_channel_info, NotificationManager.IMPORTANCE_DEFAULT, Settings.System.DEFAULT_NOTIFICATION_URI, false);
	}

	public static ChannelInfo callIncoming() {
		return new ChannelInfo(R.string.notify_channel_call_incoming, NotificationManager.IMPORTANCE_HIGH, null, false);
	}

	/**
	 * Low importance makes the in-progress notification show without a sound or a heads-up popup.
	 */
	public static ChannelInfo callInProgress() {
		return new ChannelInfo(R.string.notify_channel_call_in_progress, NotificationManager.IMPORTANCE_LOW, null, false);
	}

	public static ChannelInfo callMissed() {
		return new ChannelInfo(R.string.notify_channel_call_missed, NotificationManager.IMPORTANCE_DEFAULT, Settings.System.DEFAULT_NOTIFICATION_URI, true);
	}

	public static ChannelInfo callPush() {
		return new ChannelInfo(R.string.notify_channel_call_push, NotificationManager.IMPORTANCE_HIGH, Settings.System.DEFAULT_NOTIFICATION_URI, true);
	}

	public static ChannelInfo voiceMail() {
		return new ChannelInfo(R.string.notify_channel_voicemail, NotificationManager.IMPORTANCE_DEFAULT, Settings.System.DEFAULT_NOTIFICATION_URI, true);
	}
}
