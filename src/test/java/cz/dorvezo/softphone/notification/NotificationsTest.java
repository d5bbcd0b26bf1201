package cz.dorvezo.softphone.notification;

import static cz.dorvezo.softphone.notification.NotifyTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import cz.dorvezo.app.Application;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Remote;
import cz.dorvezo.libsoftphone.data.PushTestScheduleResult;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.libsoftphone.event.EventAttachment;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.softphone.chime.MeetingActivity;
import cz.dorvezo.softphone.chime.data.ChimeChatMessage;
import cz.dorvezo.softphone.chime.notification.ChimeNotificationHandler;
import cz.dorvezo.softphone.notification.impl.NotificationActionFactory;
import cz.dorvezo.softphone.notification.impl.NotificationEmitter;
import cz.dorvezo.softphone.notification.impl.NotificationIntentFactory;
import cz.dorvezo.testing.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Notifications of status, messages, voicemail, pushes, meeting chat. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

	/**
	 * Each test starts from the launcher on the provisioned install, so account acc1, titled
	 * Office, shows as registered before any step of the test body.
	 */
	@Before
	public void setUp() {
		TestApp.start();
	}

	/**
	 * The status notification is always posted under id 1; idle() first lets posts still queued on
	 * the main looper land.
	 */
	private static Notification status() {
		idle();
		return shadowOf(nm()).getNotification(1);
	}

	private static void push(Map<String, String> data) {
		// The sender is fixed; the tests vary only the data map.
		Application.handlePush(new RemoteMessage.Builder("sender@fcm.googleapis.com").setData(data).build());
		idle();
	}

	@Test
	public void statusNotificationFollowsTheAccount() {
		Notification status = status();
		assertEquals("Office: Registered", title(status));
		assertEquals(R.drawable.account_status_registered, status.getSmallIcon().getResId());
		assertEquals("Background activity", channel(status));

		// Error changes both the title and the small icon; None drops the account title
		// altogether.
		Remote.registrationState("acc1", RegistrationState.Error);
		assertEquals("Office: Registration failed", title(status()));
		assertEquals(R.drawable.account_status_error, status().getSmallIcon().getResId());
		Remote.registrationState("acc1", RegistrationState.None);
		assertEquals("Not registered", title(status()));
	}

	@Test
	public void messageNotificationsReplyAndMarkRead() {
		MessageEvent bob = Remote.incomingMessage("acc1", "sip:bob@sip.example.test", "Bob", "Hello there");
		// A conversation's notification id comes from its stream key, so this finds Bob's own
		// notification and not the group summary.
		NotificationEmitter.Type bobType = NotificationType.createDynamic(bob.getStreamKey());
		Notification single = posted(bobType);
		assertEquals("Bob", title(single));
		assertTrue(text(single).startsWith("Hello there"));
		assertEquals(Arrays.asList("Mark as read", "Reply"), actions(single));
		assertEquals(SoftphoneNotificationHandler.MESSAGE_GROUP_NAME, single.getGroup());
		assertEquals("Messages", channel(single));
		// A single conversation gets no summary notification.
		assertNull(posted(NotificationType.MessageGeneral));

		// A second conversation, with a picture: per-conversation notifications plus a summary
		MessageEvent carol = Remote.incomingMessage("acc1", "sip:carol@sip.example.test", "Carol", "Look",
				new EventAttachment("image/png", "a.png"));
		// With two conversations the MessageGeneral id holds the group summary: the app name as
		// title and the counts as text.
		Notification summary = posted(NotificationType.MessageGeneral);
		assertTrue(isSummary(summary));
		assertEquals(app().getString(R.string.app_name), title(summary));
		assertEquals("2 messages in 2 conversations", text(summary));
		assertEquals(Arrays.asList("Mark as read", "View"), actions(summary));
		NotificationEmitter.Type carolType = NotificationType.createDynamic(carol.getStreamKey());
		assertEquals("Carol", title(posted(carolType)));
		assertTrue(text(posted(carolType)).contains("Photo"));
		// This is a third conversation, so the summary still counts two after Bob's is read.
		Remote.incomingMessage("acc1", "sip:dave@sip.example.test", "Dave", "Hi");

		// Reply to Bob: sent into his conversation, which is then read
		fire(action(posted(bobType), "Reply"), "On my way");
		// The reply is appended to Bob's conversation as an outgoing message. Replying also marks
		// the conversation read, which removes his notification.
		List<MessageEvent> conversation = Instance.Events.getMessages(bob.getStreamKey());
		assertEquals("On my way", conversation.get(conversation.size() - 1).getText());
		assertFalse(conversation.get(conversation.size() - 1).isIncoming());
		assertNull(posted(bobType));
		assertNotNull(posted(carolType));
		// Carol's and Dave's messages are left, which gives 2 messages in 2 conversations.
		assertEquals("2 messages in 2 conversations", text(posted(NotificationType.MessageGeneral)));

		// Mark all read from the summary
		fire(action(posted(NotificationType.MessageGeneral), "Mark as read"), null);
		// The summary's Mark as read covers every conversation, so the summary and all
		// per-conversation notifications go.
		assertTrue(Instance.Events.getUnreadMessages().isEmpty());
		assertNull(posted(carolType));
		assertNull(posted(NotificationType.MessageGeneral));

		// View actions whose intents differ in the conversation only open each their own
		Intent view = NotificationIntentFactory.getConversationIntent(app(), true);
		NotificationActionFactory.createMessageViewAction(new Intent(view).putExtra("streamKey", "bob"));
		assertEquals("carol", saved(NotificationActionFactory.createMessageViewAction(
				new Intent(view).putExtra("streamKey", "carol")).actionIntent).getStringExtra("streamKey"));
	}

	@Test
	public void voicemailNotificationWithCounts() {
		// Arguments are account, new count and old count, which shows as "2 new, 1 old".
		Remote.voicemail("acc1", 2, 1);
		Notification voicemail = posted(NotificationType.Voicemail);
		assertEquals("Office: 2 new, 1 old voicemails", text(voicemail));
		assertEquals("Voicemail", channel(voicemail));
		// The default of -1 tells a missing key apart from a stored count.
		assertEquals(2, app().getSharedPreferences("SHARED_PREFERENCE_NEW_VOICEMAIL_COUNT", Context.MODE_PRIVATE).getInt("acc1", -1));

		// No new voicemails cancels the notification even with old ones left, and stores 0 rather
		// than removing the key.
		Remote.voicemail("acc1", 0, 3);
		assertNull(posted(NotificationType.Voicemail));
		assertEquals(0, app().getSharedPreferences("SHARED_PREFERENCE_NEW_VOICEMAIL_COUNT", Context.MODE_PRIVATE).getInt("acc1", -1));
	}

	@Test
	public void pushAlertsCustomTextAndPushTest() {
		// The alert is three '|'-separated fields; with MESSAGE the last one becomes the text.
		push(Map.of("alert", "MESSAGE||Meeting moved to 3pm"));
		Notification alert = posted(NotificationType.Push);
		assertEquals("Meeting moved to 3pm", text(alert));
		assertEquals("Call alerts", channel(alert));

		// A malformed alert is dropped; a missed-call alert goes to the engine
		nm().cancelAll();
		// cancelAll above makes this null about this alert, not the MESSAGE one still posted.
		push(Map.of("alert", "NOPE|x|y"));
		assertNull(posted(NotificationType.Push));
		push(Map.of("alert", "CALL_MISSED||", "callId", "42"));
		// The engine log is the only trace asserted for a forwarded missed call.
		assertTrue(Instance.Log.get().contains("42"));

		// A custom text push: notification whose tap runs its app path
		push(Map.of("type", "text", "title", "Portal", "message", "Invoice ready", "appPath", "app://history"));
		// A custom text push is posted under the MessageGeneral id, not Push.
		Notification custom = posted(NotificationType.MessageGeneral);
		assertEquals("Portal", title(custom));
		assertEquals("Invoice ready", text(custom));
		Intent tap = saved(custom.contentIntent);
		assertEquals("cz.dorvezo.deeplink.DeeplinkActivity", tap.getComponent().getClassName());
		assertTrue(tap.getDataString().contains("_cmd=app") && tap.getDataString().endsWith("history"));

		Remote.pushTestScheduled("acc1", PushTestScheduleResult.Success);
		idle();
		assertEquals(app().getString(R.string.push_test_scheduled), ShadowToast.getTextOfLatestToast());
		// A failed schedule puts the result's name, Failed, into the toast text.
		Remote.pushTestScheduled("acc1", PushTestScheduleResult.Failed);
		idle();
		assertEquals(app().getString(R.string.push_test_failed, "Failed"), ShadowToast.getTextOfLatestToast());

		// An arriving test push both posts a Push notification and shows a toast.
		Remote.pushTestArrived("acc1");
		idle();
		assertEquals(app().getString(R.string.push_test_arrived), text(posted(NotificationType.Push)));
		assertEquals(app().getString(R.string.push_test_working), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void meetingChatNotifications() {
		ChimeNotificationHandler chime = Application.getService(ChimeNotificationHandler.class);
		// Three messages from two sender ids, a1 twice, give "3 meeting messages from 2 senders"
		// and one notification per sender id.
		chime.showChimeChatMessageNotification(Arrays.asList(
				new ChimeChatMessage("a1", "Ann", "Hi all"),
				new ChimeChatMessage("b2", "Ben", "Hello"),
				new ChimeChatMessage("a1", "Ann", "Agenda?")), "Weekly sync", NotificationType.Chime);

		Notification summary = posted(NotificationType.Chime);
		assertEquals("Weekly sync", title(summary));
		assertEquals("3 meeting messages from 2 senders", text(summary));
		assertTrue(isSummary(summary));
		assertEquals(ChimeNotificationHandler.Companion.getCHIME_MESSAGE_GROUP_NAME(), summary.getGroup());
		assertEquals("Meeting chat", channel(summary));
		// Per-sender notifications are keyed by the sender id, not the name.
		Notification ann = posted(NotificationType.createDynamic("a1"));
		assertEquals("Ann", title(ann));
		// Of Ann's two messages, only the first appears in the text.
		assertEquals("Ann: Hi all", text(ann));

		// The content intent opens MeetingActivity on its chat view.
		MeetingActivity meeting = Robolectric.buildActivity(MeetingActivity.class, saved(ann.contentIntent)).setup().get();
		assertEquals("Meeting chat", ((TextView) meeting.getContentView()).getText().toString());

		// Cancelling removes the summary and every sender's notification.
		chime.cancelAllChimeMessageNotifications();
		assertNull(posted(NotificationType.Chime));
		assertNull(posted(NotificationType.createDynamic("a1")));
		assertNull(posted(NotificationType.createDynamic("b2")));
	}
}
