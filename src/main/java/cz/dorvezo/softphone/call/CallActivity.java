package cz.dorvezo.softphone.call;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cz.dorvezo.app.Application;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.softphone.message.MessageUtil;

/**
 * The call screen: the current call's party and state with answer and hang-up buttons. Its answer
 * intent answers the call it names. It closes when no call is left.
 */
public class CallActivity extends cz.dorvezo.app.Activity implements Listeners.OnCallStateChanged {
    private static final String ACTION_ANSWER = "cz.dorvezo.softphone.ANSWER";
    private static final String EXTRA_EVENT_ID = "eventId";
    private static final String EXTRA_VIDEO = "video";

    private TextView mParty;
    private TextView mState;
    private View mAnswer;
    private CallEvent mCall;

    public static void startCallActivity(Context context) {
        context.startActivity(getCallActivityIntent(context));
    }

    public static Intent getCallActivityIntent(Context context) {
        return new Intent(context, CallActivity.class)
                .setAction(Intent.ACTION_MAIN)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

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
        mAnswer = findViewById(R.id.call_answer);
        mAnswer.setOnClickListener(v -> Instance.Calls.answer(mCall, false));
        findViewById(R.id.call_hangup).setOnClickListener(v -> Instance.Calls.hangup(mCall));
        Application.listeners.register(this);
        answerIfAsked(getIntent());
        refresh();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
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
        runOnUiThread(this::refresh);
    }

    private void answerIfAsked(Intent intent) {
        if (!ACTION_ANSWER.equals(intent.getAction())) {
            return;
        }
        CallEvent call = Instance.Calls.getCall(intent.getLongExtra(EXTRA_EVENT_ID, -1));
        if (call != null) {
            Instance.Calls.answer(call, intent.getBooleanExtra(EXTRA_VIDEO, false));
        }
    }

    /**
     * Shows the ringing call if there is one, else the latest call; closes when none is left.
     */
    private void refresh() {
        CallEvent[] calls = Instance.Calls.list();
        if (calls.length == 0) {
            finish();
            return;
        }
        mCall = calls[calls.length - 1];
        for (CallEvent call : calls) {
            if (isUnanswered(Instance.Calls.getState(call))) {
                mCall = call;
            }
        }
        Call.State state = Instance.Calls.getState(mCall);
        mParty.setText(MessageUtil.getEventAddress(mCall));
        mState.setText(getStateLabel(state));
        mAnswer.setVisibility(isUnanswered(state) ? View.VISIBLE : View.GONE);
    }

    private String getStateLabel(Call.State state) {
        return getString(isUnanswered(state) ? R.string.notification_call_incoming
                : state == Call.State.Trying || state == Call.State.Ringing ? R.string.notification_call_outgoing
                : R.string.notification_call_progress);
    }

    private static boolean isUnanswered(Call.State state) {
        return state == Call.State.IncomingTrying || state == Call.State.IncomingRinging || state == Call.State.IncomingIgnored;
    }
}
