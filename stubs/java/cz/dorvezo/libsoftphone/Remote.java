/*
 * Stand-in for what the network brings to the app's native SIP/media engine (not rebuilt):
 * incoming calls and messages, the remote side's answers (or busy), voicemail counts, certificate failures,
 * push test results and registration changes. Runs and tests call it; the engine then reports to its observer as it would.
 */
package cz.dorvezo.libsoftphone;

import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.PushTestScheduleResult;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.libsoftphone.data.Voicemail;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.EventAttachment;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.RemoteUser;

public final class Remote {
    /** A call arrives for the account; it rings. */
    public static CallEvent incomingCall(String accountId, String remoteUri, String displayName, boolean video) {
        return Instance.Calls.start(accountId, CallEvent.INCOMING, remoteUri, displayName, video, Call.State.IncomingRinging);
    }

    /** The remote side answers an outgoing call. */
    public static void answered(CallEvent call) {
        Instance.Calls.setState(call, Call.State.Established);
    }

    /** The remote side is busy: the outgoing call fails. */
    public static void busy(CallEvent call) {
        Instance.Calls.setState(call, Call.State.Busy);
    }

    /** The remote side ends the call; an incoming call not answered is missed. */
    public static void hungUp(CallEvent call) {
        Instance.Calls.setState(call, Instance.Calls.isUnanswered(call) ? Call.State.IncomingMissed : Call.State.Terminated);
    }

    /** Another device of the account answered the incoming call. */
    public static void answeredElsewhere(CallEvent call) {
        Instance.Calls.setState(call, Call.State.IncomingAnsweredElsewhere);
    }

    public static MessageEvent incomingMessage(String accountId, String remoteUri, String displayName, String text, EventAttachment... attachments) {
        MessageEvent message = new MessageEvent(accountId, new RemoteUser(remoteUri, displayName), text, true, attachments);
        Instance.Events.add(message);
        return message;
    }

    public static void voicemail(String accountId, int newMessages, int oldMessages) {
        Instance.Log.add("voicemail %s: %d new, %d old", accountId, newMessages, oldMessages);
        Instance.report(o -> o.onVoicemail(accountId, new Voicemail.Record(newMessages, oldMessages)));
    }

    /** The server's certificate failed verification; reported unless it is trusted for the host. */
    public static void certificateFailure(String fingerprint, String host) {
        boolean trusted = Instance.Network.Certificates.isException(fingerprint, host);
        Instance.Log.add("certificate %s of %s failed verification%s", fingerprint, host, trusted ? ", trusted" : "");
        if (!trusted)
            Instance.report(o -> o.onCertificateVerificationFailed(fingerprint, host));
    }

    /** The push server's answer to the account's push test request. */
    public static void pushTestScheduled(String accountId, PushTestScheduleResult result) {
        Instance.Log.add("push test of %s scheduled: %s", accountId, result);
        Instance.report(o -> o.onPushTestScheduled(accountId, result));
    }

    public static void pushTestArrived(String accountId) {
        Instance.Log.add("push test of %s arrived", accountId);
        Instance.report(o -> o.onPushTestArrived(accountId));
    }

    public static void registrationState(String accountId, RegistrationState state) {
        Instance.Registration.setState(accountId, state);
    }

    /** Forgets all engine state, as a new process would start (tests call it between tests). */
    public static void reset() {
        Instance.deinit();
        Engine.clear();
        Instance.Log.clear();
    }
}
