package cz.dorvezo.libsoftphone.call;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.support.SDKServices;

/**
 * Transfers of a call. The app has no screen that starts a transfer, so none is ever in progress:
 * the flow stays {@link RedirectState#Idle}.
 */
public class CallRedirectionManager implements SDKServices.Service {
    /** Both transfers are offered for an established call. */
    public RedirectCapabilities getRedirectCapabilities(CallEvent call) {
        boolean established = Instance.Calls.getState(call) == Call.State.Established;
        return new RedirectCapabilities(established, established);
    }

    public RedirectState getState() {
        return RedirectState.Idle;
    }

    /** @return the type of the transfer in progress, null when idle */
    public RedirectType getCurrentRedirectFlow() {
        return null;
    }

    public boolean isAttendedTransferSource(CallEvent call) {
        return false;
    }

    public boolean isAttendedTransferTarget(CallEvent call) {
        return false;
    }
}
