/*
 * Drives the call screen from the engine's call list. onCreate and onNewIntent first answer any
 * call the intent asks for, then refresh. Every call state change (posted to the UI thread) and
 * every button tap refreshes again. Each refresh picks the front call into mCall, asks
 * CallFunctions which controls apply, and rebuilds the button row from scratch, so labels such as
 * mute or hold match the state at the last refresh. Actions on several calls go through group(),
 * which covers the front call's whole conference. mCall outlives the call list, and that is what
 * lets an ended call be retried.
 */
package cz.dorvezo.softphone.call;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cz.dorvezo.app.Application;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.InstanceExt;
import cz.dorvezo.libsoftphone.call.CallRedirectionManager;
import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.libsoftphone.support.SDKServices;
import cz.dorvezo.softphone.call.CallFunctions.ConferenceMode;
import cz.dorvezo.softphone.call.CallFunctions.ControlState;
import cz.dorvezo.softphone.call.util.CallUtil;
import cz.dorvezo.softphone.message.MessageUtil;

import java.util.Arrays;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * The call screen: the party and state of the call in front (a ringing one, else the latest one not
 * on hold, with its conference as a group) and one button for each control {@link CallFunctions}
 * gives it. A number the controls need (transfer, forward, conference add) and DTMF tones come from
 * the digits field. Its answer intent answers the call it names. It closes when no call is left,
 * unless the last one failed (retry).
 */
public class CallActivity extends cz.dorvezo.app.Activity implements Listeners.OnCallStateChanged {
    /**
     * getIntentForAnswerCall writes this action and these extras, and answerIfAsked reads them
     * back; any other action leaves calls untouched.
     */
    private static final String ACTION_ANSWER = "cz.dorvezo.softphone.ANSWER";
    private static final String EXTRA_EVENT_ID = "eventId";
    private static final String EXTRA_VIDEO = "video";

    private TextView mParty;
    private TextView mState;
    private EditText mDigits;
    private ViewGroup mControls;
    /**
     * The front call chosen by the last refresh. It is not cleared when the call list empties, so
     * the ended call's state still decides between closing and offering retry.
     */
    private CallEvent mCall;

    public static void startCallActivity(Context context) {
        context.startActivity(getCallActivityIntent(context));
    }

    /**
     * NEW_TASK lets callers without an activity start the screen; SINGLE_TOP sends a repeat start
     * to the top screen's onNewIntent instead of stacking a second one.
     */
    public static Intent getCallActivityIntent(Context context) {
        return new Intent(context, CallActivity.class)
                .setAction(Intent.ACTION_MAIN)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    /**
     * Same target and flags as the main intent with only the action swapped, so an open screen
     * gets the answer request through onNewIntent.
     */
    public static Intent getIntentForAnswerCall(Context context, long callEventId, boolean withVideo) {
        return getCallActivityIntent(context)
                .setAction(ACTION_ANSWER)
                .putExtra(EXTRA_EVENT_ID, callEventId)
                .putExtra(EXTRA_VIDEO, withVideo);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call);
        mParty = findViewById(R.id.call_party);
        mState = findViewById(R.id.call_state);
        mDigits = findViewById(R.id.call_digits);
        mControls = findViewById(R.id.call_controls);
        // Paired with the unregister in onDestroy; from here on, each call state change triggers a
        // refresh.
        Application.listeners.register(this);
        answerIfAsked(getIntent());
        refresh();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in line with the latest intent delivered to the single-top screen.
        setIntent(intent);
        answerIfAsked(intent);
        refresh();
    }

    @Override
    protected void onDestroy() {
        Application.listeners.unregister(this);
        super.onDestroy();
    }

    @Override
    public void onCallStateChanged(CallEvent event, Call.State state) {
        // Refresh touches views, and this callback may arrive on another thread, so it is posted
        // to the UI thread.
        runOnUiThread(this::refresh);
    }

    private void answerIfAsked(Intent intent) {
        if (!ACTION_ANSWER.equals(intent.getAction())) {
            return;
        }
        // A missing id reads as -1; the call is answered only when the engine returns a call for
        // the id.
        CallEvent call = Instance.Calls.getCall(intent.getLongExtra(EXTRA_EVENT_ID, -1));
        if (call != null) {
            Instance.Calls.answer(call, intent.getBooleanExtra(EXTRA_VIDEO, false));
        }
    }

    /**
     * Shows the ringing call if there is one, else the latest call not on hold, else the latest
     * call, with its controls; closes when none is left, unless the last one can be retried.
     */
    private void refresh() {
        CallEvent[] calls = Instance.Calls.list();
        if (calls.length > 0) {
            // Selection runs in three passes, each overriding the one before, and the last match
            // wins: the newest call, then the last one not on hold, then the last unanswered
            // incoming one. Example: calls [A held, B active, C held] give B; if A were ringing,
            // they give A.
            mCall = calls[calls.length - 1];
            for (CallEvent call : calls) {
                if (!InstanceExt.Calls.isLocallyOrRemotelyHeld(call)) {
                    mCall = call;
                }
            }
            for (CallEvent call : calls) {
                if (isUnanswered(Instance.Calls.getState(call))) {
                    mCall = call;
                }
            }
        }
        Call.State state = mCall != null ? Instance.Calls.getState(mCall) : null;
        // With no calls left, the conference check is skipped and the stale mCall is shown on its
        // own.
        boolean group = calls.length > 0 && CallUtil.isConference(mCall);
        CallFunctions functions = state != null ? CallFunctions.getFunctions(mCall, state, group) : null;
        // && binds before ||, so the screen closes when no functions apply (no front call yet) or
        // when the list is empty and the ended call offers no retry.
        if (functions == null || calls.length == 0 && !functions.retry) {
            finish();
            return;
        }
        // Every party of the front call's group, joined by commas.
        mParty.setText(Arrays.stream(group()).map(MessageUtil::getEventAddress).collect(Collectors.joining(", ")));
        mState.setText(getStateLabel(state));
        // The digits field stays visible whenever the keypad control is not gone or forwarding is
        // offered, since both read their input from it.
        mDigits.setVisibility(functions.keypad != ControlState.GONE || functions.forward ? View.VISIBLE : View.GONE);
        // Buttons are rebuilt on every refresh; without clearing, each refresh would append a
        // duplicate row.
        mControls.removeAllViews();
        showControls(functions, group);
    }

    private void showControls(CallFunctions f, boolean group) {
        // These flags are read once per rebuild, and each toggle sends the opposite of its
        // snapshot: with muted true, the tap calls setMuted(false). The refresh after the tap then
        // rebuilds with the new value.
        boolean muted = Instance.Audio.isMuted();
        boolean held = InstanceExt.Calls.isLocallyOrRemotelyHeld(mCall);
        boolean speaker = Instance.Audio.getRoute() == AudioRoute.Speaker;
        boolean recording = Instance.Calls.isRecording(mCall);
        boolean video = Instance.Calls.isSendingVideo(mCall);
        String conference = Instance.Calls.Conferences.get(mCall);
        CallRedirectionManager redirection = SDKServices.get(CallRedirectionManager.class);
        add(f.answer, R.string.answer_call, () -> Instance.Calls.answer(mCall, false));
        add(f.answer_video, R.string.call_answer_video, () -> Instance.Calls.answer(mCall, true));
        add(f.reject, R.string.dismiss, () -> Instance.Calls.hangup(mCall));
        add(f.ignore, R.string.call_ignore, () -> Instance.Calls.ignore(mCall));
        add(f.forward, R.string.call_forward, withDigits(number -> Instance.Calls.transfer(mCall, number)));
        // Hang up, hold and record act on every call of the group, not only the front one.
        add(f.hangup, group ? R.string.lbl_hang_up_all : R.string.lbl_hang_up, () -> forGroup(Instance.Calls::hangup));
        add(f.mute, muted ? R.string.call_unmute : R.string.call_mute, () -> Instance.Audio.setMuted(!muted));
        add(f.hold, held ? R.string.call_resume : R.string.call_hold, () -> forGroup(call -> Instance.Calls.hold(call, !held)));
        add(f.speaker, speaker ? R.string.call_speaker_off : R.string.call_speaker,
                () -> Instance.Audio.setRoute(speaker ? AudioRoute.Unselected : AudioRoute.Speaker));
        add(f.record, recording ? R.string.call_record_stop : R.string.call_record, () -> forGroup(call -> Instance.Calls.record(call, !recording)));
        add(f.video, video ? R.string.call_video_stop : R.string.call_video, () -> Instance.Calls.sendVideo(mCall, !video));
        add(f.keypad, R.string.call_keypad, withDigits(digits -> Instance.Calls.sendDtmf(mCall, digits)));
        add(f.volume, R.string.call_volume, () -> getSystemService(AudioManager.class)
                .adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI));
        add(f.transfer, R.string.call_transfer, withDigits(number -> Instance.Calls.transfer(mCall, number)));
        add(f.attTransfer, R.string.call_att_transfer, withDigits(number -> redirection.startAttendedTransfer(mCall, number)));
        add(f.performAttTransfer, R.string.call_complete_transfer, redirection::performAttendedTransfer);
        // Each other conference in progress is joined into the front call's conference.
        add(f.conferenceMode == ConferenceMode.JOIN, R.string.call_join, () -> CallUtil.getAlternativeConferences(mCall)
                .forEach(other -> Instance.Calls.Conferences.join(conference, other)));
        add(f.conferenceMode == ConferenceMode.ADD || f.conferenceMode == ConferenceMode.CONFERENCE, R.string.call_add, withDigits(number -> {
            // Dials the typed number and, if the engine returns a call, joins that call's
            // conference into the front one.
            CallEvent added = Instance.Calls.dial(number, DialAction.VOICE_CALL);
            if (added != null) {
                Instance.Calls.Conferences.join(conference, Instance.Calls.Conferences.get(added));
            }
        }));
        add(f.crm, R.string.call_crm, () -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(CallUtil.getCrmUrl(mCall)))));
        add(f.switchButton, R.string.call_switch, this::switchCalls);
        // Redials the front call's remote URI, which stays readable after the call has ended.
        add(f.retry, R.string.call_retry, () -> Instance.Calls.dial(mCall.getRemoteUri(), DialAction.VOICE_CALL));
        add(f.close, R.string.call_close, this::finish);
    }

    /**
     * Booleans map only to ENABLED or GONE, so these controls never show as a disabled button.
     */
    private void add(boolean shown, int label, Runnable action) {
        add(shown ? ControlState.ENABLED : ControlState.GONE, label, action);
    }

    /** Adds the control's button unless it is gone; a tap acts, then the screen shows the new state. */
    private void add(ControlState control, int label, Runnable action) {
        if (control == ControlState.GONE) {
            return;
        }
        Button button = new Button(this);
        button.setText(label);
        // Any state other than ENABLED and GONE shows the button greyed out.
        button.setEnabled(control == ControlState.ENABLED);
        button.setOnClickListener(v -> {
            // The action runs first, then refresh rebuilds the screen so the changed state and
            // labels show.
            action.run();
            refresh();
        });
        mControls.addView(button);
    }

    /** @return an action taking the digits field's text; nothing happens while it is empty */
    private Runnable withDigits(Consumer<String> action) {
        return () -> {
            // The text is trimmed, so a field holding only spaces counts as empty and the action
            // is skipped.
            String digits = mDigits.getText().toString().trim();
            if (!digits.isEmpty()) {
                action.accept(digits);
            }
        };
    }

    /** @return the calls in progress of the front call's conference; the front call alone when none */
    private CallEvent[] group() {
        CallEvent[] calls = Instance.Calls.Conferences.getCalls(Instance.Calls.Conferences.get(mCall));
        // A call outside any conference, or one whose conference lists no calls, forms a one-call
        // group of its own.
        return calls.length > 0 ? calls : new CallEvent[]{mCall};
    }

    private void forGroup(Consumer<CallEvent> action) {
        Arrays.stream(group()).forEach(action);
    }

    /** Holds the front call's group and resumes another one, which comes to the front. */
    private void switchCalls() {
        // The target is the first of the other conferences; the front group is put on hold before
        // that conference's calls are resumed.
        String other = CallUtil.getAlternativeConferences(mCall).get(0);
        forGroup(call -> Instance.Calls.hold(call, true));
        Arrays.stream(Instance.Calls.Conferences.getCalls(other)).forEach(call -> Instance.Calls.hold(call, false));
    }

    private String getStateLabel(Call.State state) {
        // Checks run in order: ended, then held, then unanswered incoming, then outgoing Trying or
        // Ringing, else in progress. A held call that is still ringing therefore reads as on hold.
        return getString(state.isTerminal() ? R.string.call_ended
                : InstanceExt.Calls.isLocallyOrRemotelyHeld(mCall) ? R.string.call_on_hold
                : isUnanswered(state) ? R.string.notification_call_incoming
                : state == Call.State.Trying || state == Call.State.Ringing ? R.string.notification_call_outgoing
                : R.string.notification_call_progress);
    }

    private static boolean isUnanswered(Call.State state) {
        // An ignored incoming call still counts as unanswered, so it keeps winning the front-call
        // selection and reads as incoming.
        return state == Call.State.IncomingTrying || state == Call.State.IncomingRinging || state == Call.State.IncomingIgnored;
    }
}
