package cz.dorvezo.libsoftphone.call;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.support.SDKServices;

/**
 * Tracks the transfer (blind or attended) of the current call: {@link #start} picks the call to
 * transfer, {@link #setTarget} the call it goes to (attended), {@link #reset} ends the flow.
 */
public class CallRedirectionManager implements SDKServices.Service {
    private RedirectState mState = RedirectState.Idle;
    private RedirectType mType;
    private CallEvent mSource;
    private CallEvent mTarget;

    /**
     * Both transfers are offered for an established call.
     */
    public RedirectCapabilities getRedirectCapabilities(CallEvent call) {
        boolean established = Instance.Calls.getState(call) == Call.State.Established;
        return new RedirectCapabilities(established, established);
    }

    public synchronized RedirectState getState() {
        return mState;
    }

    /**
     * @return the type of the transfer in progress, null when idle
     */
    public synchronized RedirectType getCurrentRedirectFlow() {
        return mType;
    }

    public synchronized boolean isAttendedTransferSource(CallEvent call) {
        return mType == RedirectType.AttendedTransfer && same(mSource, call);
    }

    public synchronized boolean isAttendedTransferTarget(CallEvent call) {
        return mType == RedirectType.AttendedTransfer && same(mTarget, call);
    }

    public synchronized void start(RedirectType type, CallEvent source) {
        mType = type;
        mSource = source;
        mTarget = null;
        mState = RedirectState.SourceAssigned;
    }

    public synchronized void setTarget(CallEvent target) {
        mTarget = target;
        mState = RedirectState.TargetAssigned;
    }

    public synchronized void reset() {
        mType = null;
        mSource = mTarget = null;
        mState = RedirectState.Idle;
    }

    private static boolean same(CallEvent a, CallEvent b) {
        return a != null && b != null && a.getEventId() == b.getEventId();
    }
}
