package cz.dorvezo.softphone.message.handler;

import cz.dorvezo.app.Application;
import cz.dorvezo.commons.Disposable;
import cz.dorvezo.commons.DisposableHolder;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.internal.ServiceManager;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.softphone.message.data.UnreadMessagesInfo;
import cz.dorvezo.softphone.notification.NotificationType;
import cz.dorvezo.softphone.notification.SoftphoneNotificationHandler;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Keeps the message notifications in line with the engine's unread messages: shows them when the
 * app starts and on each new message, and again without the conversations read since.
 */
public class MessageHandler extends ServiceManager.RuntimeService<Application.Service>
		implements Application.Service, Listeners.OnMessageEvent, Listeners.OnEventsChanged {

	private final DisposableHolder mDisposableHolder = new DisposableHolder();
	/** Stream keys of the conversations notified and not read yet. */
	private final Set<String> mNotifiedStreams = new HashSet<>();

	@Override public void onServiceCreated() {
	}

	@Override public void onServiceStarted() {
		// The listeners are registered only once the application context exists. The matching
		// unregister is added to the holder so that stopping the service undoes it.
		mDisposableHolder.add(Application.instance().registerOnContextCreatedListener(() -> {
			Application.listeners.register(this);
			mDisposableHolder.add(Disposable.fromRunnable(() -> Application.listeners.unregister(this)));
		}));
	}

	@Override public void onServiceStopped() {
		// Disposes the context listener and, if registration happened, the event listener
		// registration too.
		mDisposableHolder.dispose();
	}

	public void onApplicationStarted() {
		showUnread(null);
	}

	@Override public void onMessageEvent(MessageEvent event) {
		showUnread(event);
	}

	@Override public void onEventsChanged() {
		// Nothing has been notified, so no notification can have gone stale; this also skips
		// querying the engine.
		if (mNotifiedStreams.isEmpty()) {
			return;
		}
		Set<String> unread = Instance.Events.getUnreadMessages().stream()
				.map(MessageEvent::getStreamKey)
				.collect(Collectors.toSet());
		// A conversation read: the unread ones are posted again, so the summary counts only those
		if (mNotifiedStreams.retainAll(unread)) {
			getService(SoftphoneNotificationHandler.class).cancelAllMessageNotifications();
			showUnread(null);
		}
	}

	/**
	 * @param event the new message, null to show the latest unread one
	 */
	private void showUnread(MessageEvent event) {
		// The list is oldest first, so its last element is the latest message.
		List<MessageEvent> unread = Instance.Events.getUnreadMessages();
		if (unread.isEmpty()) {
			return;
		}
		// The streams are recorded before posting, so that reading any of them later is noticed in
		// onEventsChanged.
		unread.forEach(message -> mNotifiedStreams.add(message.getStreamKey()));
		getService(SoftphoneNotificationHandler.class).showMessageEventNotification(
				event != null ? event : unread.get(unread.size() - 1),
				new UnreadMessagesInfo(unread),
				NotificationType.MessageGeneral);
	}
}
