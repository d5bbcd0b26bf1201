/*
 * Robolectric tests of the call notifications, the missed-call group, the call screen's controls,
 * the cellular-call hold and the in-call overlay. The calls are driven through the engine's Remote
 * and Instance objects; the static helpers of NotifyTestSupport read posted notifications by type,
 * fire their actions, set the app in the foreground or background, and list started activities as
 * class-and-action strings. Action intents are replayed into the activities they name, so each
 * test checks both the notification and what acting on it does to the call state. The long tests
 * are single paths whose steps depend on the calls left by the steps before.
 */
package cz.dorvezo.softphone.notification;

import static cz.dorvezo.softphone.notification.NotifyTestSupport.*;
import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cz.dorvezo.app.Application;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.InstanceExt;
import cz.dorvezo.libsoftphone.Remote;
import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.app.NotificationActionsDispatcherActivity;
import cz.dorvezo.softphone.call.CallActivity;
import cz.dorvezo.softphone.call.CallFunctions;
import cz.dorvezo.softphone.overlay.BlankOverlayActivity;
import cz.dorvezo.softphone.notification.impl.NotificationEmitter;
import cz.dorvezo.softphone.overlay.InCallOverlayManager;
import cz.dorvezo.testing.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.Arrays;
import java.util.List;

/** Call notifications, missed calls, call screen controls, in-call overlay. */
@RunWith(RobolectricTestRunner.class)
public class CallNotificationsTest {
	/**
	 * The remote URI used for Bob's calls; the call screen test reuses it with the name Carol.
	 */
	private static final String BOB = "sip:bob@sip.example.test";

	@Before
	public void setUp() {
		TestApp.start();
		// Clears the intents recorded during start, so later started() calls list only the intents
		// the test triggered.
		started();
	}

	@Test
	public void callNotificationsFollowTheCallAndTheirActionsWork() {
		// In the foreground the ringing notification has no full-screen intent, and the call
		// screen is started directly with the MAIN action.
		setForeground(true);
		CallEvent call = Remote.incomingCall("acc1", BOB, "Bob", false);
		Notification ringing = posted(NotificationType.CallIncoming);
		assertEquals("Bob", title(ringing));
		assertEquals(app().getString(R.string.notification_call_incoming), text(ringing));
		assertEquals(Arrays.asList("Answer", "Decline"), actions(ringing));
		assertEquals("Ongoing calls", channel(ringing));
		assertNull(ringing.fullScreenIntent);
		assertTrue(started().contains("CallActivity android.intent.action.MAIN"));

		// Answer: the action opens the call screen, which answers the call it names
		ActivityController<CallActivity> screen = Robolectric.buildActivity(CallActivity.class,
				saved(action(ringing, "Answer").actionIntent)).setup();
		// Built from the Answer action's intent, the call screen answers the call it names, so the
		// call is already established once setup() returns.
		assertEquals(Call.State.Established, Instance.Calls.getState(call));
		assertEquals("Bob", ((TextView) screen.get().findViewById(R.id.call_party)).getText().toString());
		// After the answer the incoming notification is replaced by an ongoing one that offers
		// only Hang up.
		assertNull(posted(NotificationType.CallIncoming));
		Notification ongoing = posted(NotificationType.CallInProgress);
		assertEquals(app().getString(R.string.notification_call_progress), text(ongoing));
		assertEquals(Arrays.asList("Hang up"), actions(ongoing));

		// A second call rings in the background: full-screen notification on the incoming-call channel
		setForeground(false);
		// A video call ringing while the app is in the background gets three actions, the
		// "Incoming calls" channel, and a full-screen intent.
		CallEvent second = Remote.incomingCall("acc1", "sip:carol@sip.example.test", "Carol", true);
		Notification video = posted(NotificationType.CallIncoming);
		assertEquals(Arrays.asList("Video", "Audio", "Decline"), actions(video));
		assertEquals(app().getString(R.string.notification_call_incoming_video), text(video));
		assertEquals("Incoming calls", channel(video));
		assertNotNull(video.fullScreenIntent);

		// Declined from the notification: the other call's notification comes back
		fire(action(video, "Decline"), null);
		// Declining rejects only the second call; Bob's ongoing notification is posted again.
		assertEquals(Call.State.IncomingRejected, Instance.Calls.getState(second));
		assertNull(posted(NotificationType.CallIncoming));
		Notification back = posted(NotificationType.CallInProgress);
		assertEquals("Bob", title(back));

		// Hang up from the notification ends the call and closes the call screen
		fire(action(back, "Hang up"), null);
		// Hang up from the notification terminates the call, removes its notification and finishes
		// the open call screen.
		assertEquals(Call.State.Terminated, Instance.Calls.getState(call));
		assertNull(posted(NotificationType.CallInProgress));
		assertTrue(screen.get().isFinishing());

		// Answered elsewhere (the account has notifyAnsweredElsewhere on)
		CallEvent third = Remote.incomingCall("acc1", "sip:dan@sip.example.test", "Dan", false);
		// When the call is answered elsewhere, its incoming notification gives way to one whose
		// text contains the caller's URI.
		assertNotNull(posted(NotificationType.CallIncoming));
		Remote.answeredElsewhere(third);
		assertNull(posted(NotificationType.CallIncoming));
		assertTrue(text(posted(NotificationType.CallIncomingAnsweredElsewhere)).contains("sip:dan@sip.example.test"));

		// Hang up ends the call it names, not another one ringing since
		CallEvent erin = Instance.Calls.dial("sip:erin@sip.example.test", DialAction.VOICE_CALL);
		// The notification is captured before Fay's call rings; its Hang up still ends Erin's call
		// and leaves Fay's call ringing.
		Notification calling = posted(NotificationType.CallInProgress);
		CallEvent fay = Remote.incomingCall("acc1", "sip:fay@sip.example.test", "Fay", false);
		fire(action(calling, "Hang up"), null);
		assertEquals(Call.State.Terminated, Instance.Calls.getState(erin));
		assertEquals(Call.State.IncomingRinging, Instance.Calls.getState(fay));
	}

	@Test
	public void missedCallsNotificationAndMarkAsRead() {
		CallEvent call = Remote.incomingCall("acc1", BOB, "Bob", false);
		Remote.hungUp(call);
		CallEvent other = Remote.incomingCall("acc1", "sip:carol@sip.example.test", "Carol", false);
		Remote.hungUp(other);
		// Once both calls are hung up no incoming notification is left.
		assertNull(posted(NotificationType.CallIncoming));

		// Missed calls form a group: a summary plus one child per call, each child posted under a
		// type built from the call's event id.
		Notification summary = posted(NotificationType.MissedCall);
		assertTrue(isSummary(summary));
		assertEquals(SoftphoneNotificationHandler.MISSED_CALLS_GROUP_NAME, summary.getGroup());
		assertEquals("Missed calls", channel(summary));

		NotificationEmitter.Type type = NotificationType.createDynamic(String.valueOf(call.getEventId()));
		Notification child = posted(type);
		assertEquals("Bob", title(child));
		assertEquals("Missed call", text(child));
		assertEquals(SoftphoneNotificationHandler.MISSED_CALLS_GROUP_NAME, child.getGroup());
		assertFalse(isSummary(child));
		assertEquals(Arrays.asList("Call back", "Message"), actions(child));
		// Both calls count as unseen missed calls until the dispatcher marks them read.
		assertEquals(2, Instance.Events.getUnseenMissedCalls().size());

		// Call back: the dispatcher marks the missed calls read, then opens the dialer route
		started();
		NotificationActionsDispatcherActivity dispatcher = Robolectric.buildActivity(NotificationActionsDispatcherActivity.class,
				saved(action(child, "Call back").actionIntent)).create().get();
		idle();
		assertTrue(dispatcher.isFinishing());
		assertEquals(Arrays.asList("HomeActivity cz.dorvezo.softphone.ROUTER_PHONE"), started());
		// Calling back one call marks both missed calls read and removes the summary and both
		// children.
		assertTrue(Instance.Events.getUnseenMissedCalls().isEmpty());
		assertNull(posted(type));
		assertNull(posted(NotificationType.createDynamic(String.valueOf(other.getEventId()))));
		assertNull(posted(NotificationType.MissedCall));
	}

	@Test
	public void callScreenControlsPerState() {
		CallEvent call = Remote.incomingCall("acc1", BOB, "Bob", true);
		// A ringing video call can be answered by voice or video, rejected or ignored, but not
		// hung up.
		CallFunctions ringing = CallFunctions.getFunctions(call, Call.State.IncomingRinging, false);
		assertTrue(ringing.answer && ringing.answer_video && ringing.reject && ringing.ignore);
		assertFalse(ringing.hangup);

		Instance.Calls.answer(call, false);
		// With one established call, conferencing offers ADD, the keypad is enabled, and there is
		// no switch button.
		CallFunctions established = CallFunctions.getFunctions(call, Call.State.Established, false);
		assertTrue(established.hangup && established.hold && established.mute);
		assertEquals(CallFunctions.ConferenceMode.ADD, established.conferenceMode);
		assertEquals(CallFunctions.ControlState.ENABLED, established.keypad);
		assertFalse(established.switchButton);

		CallEvent other = Instance.Calls.dial("sip:erin@sip.example.test", DialAction.VOICE_CALL);
		established = CallFunctions.getFunctions(call, Call.State.Established, false);
		// A second call makes conferencing JOIN and adds the switch button; with the group flag
		// set the mode is CONFERENCE and video is off.
		assertEquals(CallFunctions.ConferenceMode.JOIN, established.conferenceMode);
		assertTrue(established.switchButton);
		CallFunctions group = CallFunctions.getFunctions(call, Call.State.Established, true);
		assertEquals(CallFunctions.ConferenceMode.CONFERENCE, group.conferenceMode);
		assertTrue(group.hangup && !group.video && group.switchButton);

		Instance.Calls.hangup(other);
		// A terminated call offers close and main without hangup, while IncomingMissed has no
		// controls at all: the result is null.
		CallFunctions ended = CallFunctions.getFunctions(other, Call.State.Terminated, false);
		assertTrue(ended.close && ended.main && !ended.hangup);
		assertNull(CallFunctions.getFunctions(other, Call.State.IncomingMissed, false));
	}

	@Test
	public void callScreenShowsEachStateControlsThatAct() {
		// A built-in speaker is made available as a communication device before the call screen is
		// built.
		shadowOf(app().getSystemService(AudioManager.class)).setAvailableCommunicationDevices(
				List.of(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()));
		CallEvent call = Instance.Calls.dial("5550100", DialAction.VOICE_CALL);
		CallActivity screen = Robolectric.buildActivity(CallActivity.class).setup().get();
		assertEquals("5550100, Hang up, Mute, Speaker, Record, Send tones, Volume", shown(screen));
		Remote.busy(call);
		// A busy call keeps Volume and adds Retry and Close instead of the call controls.
		assertEquals("5550100, Volume, Retry, Close", shown(screen));
		tap(screen, "Retry");
		// Retry dials again, so the new call is read back from the engine's call list before it is
		// answered.
		Remote.answered(call = Instance.Calls.list()[0]);
		tap(screen, "Mute");
		tap(screen, "Speaker");
		tap(screen, "Hold");
		assertTrue(Instance.Audio.isMuted() && InstanceExt.Calls.isLocallyOrRemotelyHeld(call));
		assertEquals(AudioRoute.Speaker, Instance.Audio.getRoute());
		// Mute, speaker and hold turn those buttons into Unmute and Resume and disable Send tones
		// while held, shown as "-Send tones".
		assertEquals("5550100, Hang up, Unmute, Resume, Record, -Send tones, Volume, Transfer, Attended transfer, Add to call", shown(screen));

		Remote.incomingCall("acc1", BOB, "Carol", false);
		// The ringing call takes over the screen, while the mute and speaker state carry over as
		// Unmute and Speaker off.
		assertEquals("Carol, Answer, Decline, Ignore, Unmute, Speaker off, Volume", shown(screen));
		tap(screen, "Answer");
		tap(screen, "Switch call");
		// Switch call brings the first, held call back on screen with Hold available.
		assertTrue(shown(screen).startsWith("5550100, Hang up, Unmute, Hold,"));
		tap(screen, "Hang up");
		tap(screen, "Hang up");
		// Two hang ups end both calls; the screen finishes only after the last one.
		assertTrue(screen.isFinishing());
	}

	@Test
	public void callScreenControlsForAGroup() {
		Remote.answered(Instance.Calls.dial("5550100", DialAction.VOICE_CALL));
		Remote.answered(Instance.Calls.dial("5550101", DialAction.VOICE_CALL));
		CallActivity screen = Robolectric.buildActivity(CallActivity.class).setup().get();
		tap(screen, "Join calls");
		// After Join calls the screen lists both parties and offers Hang up all.
		assertEquals("5550100, 5550101, Hang up all, Mute, Hold, Speaker, Record, Send tones, Volume, Transfer, Add to call", shown(screen));
		tap(screen, "Hold");
		assertTrue(shown(screen).contains("Resume, Record, -Send tones"));
		tap(screen, "Hang up all");
		assertTrue(screen.isFinishing());
	}

	@Test
	public void cellularCallPutsTheEstablishedCallOnHold() {
		shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		ShadowTelephonyManager telephony = shadowOf(app().getSystemService(TelephonyManager.class));
		telephony.setCallState(TelephonyManager.CALL_STATE_RINGING);
		// A cellular call that rings and ends while no SIP call is active posts no hold
		// notification.
		telephony.setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertNull(posted(NotificationType.CallPutOnHold));

		CallEvent call = Instance.Calls.dial("5550100", DialAction.VOICE_CALL);
		Remote.answered(call);
		telephony.setCallState(TelephonyManager.CALL_STATE_RINGING);
		// A ringing cellular call holds the established call and posts a notification whose
		// content intent opens the call screen.
		assertTrue(InstanceExt.Calls.isLocallyOrRemotelyHeld(call));
		Notification held = posted(NotificationType.CallPutOnHold);
		assertEquals(app().getString(R.string.on_hold_automatically), text(held));
		assertEquals(CallActivity.class.getName(), saved(held.contentIntent).getComponent().getClassName());
	}

	/** @return the party, then the buttons ("-" marks a disabled one) */
	private static String shown(CallActivity screen) {
		// Builds "party, label, label": each button's label follows ", ", or ", -" when the button
		// is disabled.
		StringBuilder shown = new StringBuilder(((TextView) screen.findViewById(R.id.call_party)).getText());
		ViewGroup controls = screen.findViewById(R.id.call_controls);
		for (int i = 0; i < controls.getChildCount(); i++)
			shown.append(controls.getChildAt(i).isEnabled() ? ", " : ", -").append(((Button) controls.getChildAt(i)).getText());
		return shown.toString();
	}

	private static void tap(CallActivity screen, String label) {
		ViewGroup controls = screen.findViewById(R.id.call_controls);
		// Only the first button with the label is clicked; if none matches, nothing is clicked,
		// but the looper is still drained.
		for (int i = 0; i < controls.getChildCount(); i++)
			if (label.contentEquals(((Button) controls.getChildAt(i)).getText())) {
				controls.getChildAt(i).performClick();
				break;
			}
		idle();
	}

	@Test
	public void blankOverlayActivityReenablesTheOverlayFromTheBackground() {
		InCallOverlayManager overlay = Application.getService(InCallOverlayManager.class);
		// The overlay is switched off before the call rings, so it is not active once the blank
		// activity is started below.
		overlay.setDoNotShowOverlay(true);
		Remote.incomingCall("acc1", BOB, "Bob", false);
		started();

		setForeground(true);
		BlankOverlayActivity.start(app());
		// In the foreground start() starts no activity.
		assertTrue(started().isEmpty());

		setForeground(false);
		BlankOverlayActivity.start(app());
		// In the background it starts the blank activity with no action; the activity finishes in
		// onCreate and turns the overlay back on.
		assertEquals(Arrays.asList("BlankOverlayActivity null"), started());
		BlankOverlayActivity activity = Robolectric.buildActivity(BlankOverlayActivity.class).create().get();
		assertTrue(activity.isFinishing());
		assertTrue(overlay.isActive());

		overlay.setDoNotShowOverlay(true);
		overlay.updateActiveOverlay();
		// Switching the overlay off again and updating it makes it inactive.
		assertFalse(overlay.isActive());
	}
}
