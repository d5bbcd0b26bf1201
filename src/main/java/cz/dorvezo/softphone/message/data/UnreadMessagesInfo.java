/*
 * Holds a list of unread message events and counts the distinct stream keys among them once, at
 * construction, as the number of conversations.
 */
package cz.dorvezo.softphone.message.data;

import cz.dorvezo.libsoftphone.event.MessageEvent;

import java.util.List;

/**
 * The unread messages, oldest first, and how many conversations they are in.
 */
public class UnreadMessagesInfo {
	private final List<MessageEvent> mMessages;
	private final int mConversationCount;

	public UnreadMessagesInfo(List<MessageEvent> messages) {
		mMessages = messages;
		// An empty list gives a count of zero, so isOnlyOneConversationUnread is false.
		mConversationCount = (int) messages.stream().map(MessageEvent::getStreamKey).distinct().count();
	}

	public int getConversationCount() {
		return mConversationCount;
	}

	public List<MessageEvent> getUnreadMessageList() {
		return mMessages;
	}

	public boolean isOnlyOneConversationUnread() {
		return mConversationCount == 1;
	}
}
