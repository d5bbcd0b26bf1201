/*
 * Describes the meeting chat notification channel: the chime channel label, high importance and
 * the system default notification sound.
 */
package cz.dorvezo.softphone.chime.notification.channel;

import android.app.NotificationManager;
import android.provider.Settings;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.notification.channel.ChannelInfo;

public final class ChimeChannelFactory {
	private ChimeChannelFactory() {
	}

	public static ChannelInfo chimeMessage() {
		return new ChannelInfo(R.string.notify_channel_chime, NotificationManager.IMPORTANCE_HIGH, Settings.System.DEFAULT_NOTIFICATION_URI, true);
	}
}
