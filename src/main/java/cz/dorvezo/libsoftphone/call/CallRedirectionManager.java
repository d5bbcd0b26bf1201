package cz.dorvezo.libsoftphone.call;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.support.SDKServices;

/**
 * Transfers of a call. An attended transfer holds the call (its source) and calls the target; while
 * both calls are in progress its state is {@link RedirectState#TargetAssigned}, else
 * {@link RedirectState#Idle}.
 */
public class CallRedirectionManager implements SDKServices.Service {
    private CallEvent mSource;
    private CallEvent mTarget;

    /** Both transfers are offered for an established call. */
    public RedirectCapabilities getRedirectCapabilities(CallEvent call) {
        boolean established = Instance.Calls.getState(call) == Call.State.Established;
        // Blind and attended transfers are allowed together, and only for an established call.
        return new RedirectCapabilities(established, established);
    }

    /** Starts an attended transfer of the call to the number: holds the call and calls the number. */
    public void startAttendedTransfer(CallEvent call, String number) {
        Instance.Calls.hold(call, true);
        // When dial returns null, mSource stays null too, so a failed dial leaves the state Idle.
        mTarget = Instance.Calls.dial(number, DialAction.VOICE_CALL);
        mSource = mTarget != null ? call : null;
    }

    /** Completes the attended transfer in progress: connects its source with its target. */
    public void performAttendedTransfer() {
        // The transfer is made only while both calls are still in progress. The pair is cleared
        // either way, so the next transfer starts fresh.
        if (getState() == RedirectState.TargetAssigned)
            Instance.Calls.transfer(mSource, mTarget);
        mSource = null;
        mTarget = null;
    }

    public RedirectState getState() {
        // mSource and mTarget are set together, so mTarget is non-null whenever this reads its
        // state. The state is worked out from the call states each time, so it turns Idle on its
        // own when either call ends.
        return mSource != null && !Instance.Calls.getState(mSource).isTerminal() && !Instance.Calls.getState(mTarget).isTerminal()
                ? RedirectState.TargetAssigned : RedirectState.Idle;
    }

    /** @return the type of the transfer in progress, null when idle */
    public RedirectType getCurrentRedirectFlow() {
        return getState() == RedirectState.TargetAssigned ? RedirectType.AttendedTransfer : null;
    }

    public boolean isAttendedTransferSource(CallEvent call) {
        // Compares by identity, not equality.
        return getState() == RedirectState.TargetAssigned && call == mSource;
    }

    public boolean isAttendedTransferTarget(CallEvent call) {
        return getState() == RedirectState.TargetAssigned && call == mTarget;
    }
}
