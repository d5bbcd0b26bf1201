/*
 * Carries what the notification of one conversation needs: the inbox style its lines go into, the
 * title, the collapsed text, the stream key and an optional party. The count starts at 1 for the
 * first message, and incrementCount adds one for each further message.
 */
package cz.dorvezo.softphone.message.data;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import cz.dorvezo.libsoftphone.event.StreamParty;

/**
 * The notification of one conversation: its inbox lines, title, collapsed text and message count.
 */
public class NotificationGroup {
	private final NotificationCompat.InboxStyle mStyle;
	private final String mTitle;
	private final String mText;
	private final String mStreamKey;
	/**
	 * May be null, so callers of getStreamParty must check it before use.
	 */
	@Nullable
	private final StreamParty mStreamParty;
	private int mCount = 1;

	public NotificationGroup(NotificationCompat.InboxStyle style, String title, String text, String streamKey, @Nullable StreamParty streamParty) {
		mStyle = style;
		mTitle = title;
		mText = text;
		mStreamKey = streamKey;
		mStreamParty = streamParty;
	}

	public void incrementCount() {
		mCount++;
	}

	public NotificationCompat.InboxStyle getStyle() {
		return mStyle;
	}

	public String getStreamKey() {
		return mStreamKey;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getText() {
		return mText;
	}

	@Nullable
	public StreamParty getStreamParty() {
		return mStreamParty;
	}
}
