package cz.dorvezo.softphone.message;

import android.text.TextUtils;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.StreamParty;

/**
 * Names and texts of calls and messages as the notifications show them.
 */
public final class MessageUtil {
	private static final int MAX_MESSAGE_LENGTH = 100;

	private MessageUtil() {
	}

	/**
	 * @return the caller's contact or network name, else the user part of the address
	 */
	public static String getEventAddress(CallEvent event) {
		StreamParty party = event.getRemoteUser().toStreamParty();
		return TextUtils.isEmpty(party.displayName) ? getAddress(event.getRemoteUri()) : party.displayName;
	}

	/**
	 * @return the conversation party's contact name, else the name the network gave, else its address
	 */
	public static String getChatName(EventStream stream) {
		// The name is built from the stream key. When it is still empty after the match, the name
		// a message carried is used next.
		StreamParty party = new StreamParty(stream.key);
		party.match(null);
		if (!TextUtils.isEmpty(party.displayName)) {
			return party.displayName;
		}
		// The messages are checked in the order the engine returns them, and the first non-empty
		// network name wins. Only when none has a name does the code fall back to the address.
		for (MessageEvent message : Instance.Events.getMessages(stream.key)) {
			String name = message.getRemoteUser(0).getDisplayName();
			if (!TextUtils.isEmpty(name)) {
				return name;
			}
		}
		return getAddress(stream.key);
	}

	/**
	 * @param summary prefix the sender's name, for lists mixing conversations
	 */
	public static String getAbbreviatedMessage(MessageEvent event, boolean summary) {
		// Without a summary the sender is left out, since the notification is already titled with
		// the conversation.
		if (!summary) {
			return abbreviate(event.getText());
		}
		StreamParty sender = event.getRemoteUser(0).toStreamParty();
		String name = TextUtils.isEmpty(sender.displayName) ? getAddress(sender.getCurrentTransportUri()) : sender.displayName;
		return getAbbreviatedMessage(name, event.getText());
	}

	public static String getAbbreviatedMessage(String displayName, String content) {
		return displayName + ": " + abbreviate(content);
	}

	/**
	 * Media can be sent once an account is enabled.
	 */
	public static boolean isMediaMessagingSupported() {
		return Instance.Registration.getEnabledAccountIndexes().length > 0;
	}

	/**
	 * Runs of whitespace, newlines included, become single spaces before the length cut. For
	 * example, 150 characters become the first 100 plus an ellipsis, 101 in all, and "a\n\n b"
	 * becomes "a b".
	 */
	private static String abbreviate(String text) {
		if (text == null) {
			return "";
		}
		text = text.replaceAll("\\s+", " ").trim();
		return text.length() > MAX_MESSAGE_LENGTH ? text.substring(0, MAX_MESSAGE_LENGTH) + "\u2026" : text;
	}

	/**
	 * @return the user part of a SIP or tel address, "" for null
	 */
	public static String getAddress(String uri) {
		// The scheme is stripped first, then everything from the first '@' or ';'. For example,
		// "sips:1001@host;transport=tls" gives "1001" and "tel:+123;ext=5" gives "+123".
		return uri == null ? "" : uri.replaceFirst("^(sips?|tel):", "").replaceFirst("[@;].*$", "");
	}
}
