/*
 * Decides which in-call controls to offer for a single call or a call group, as public flags plus
 * a keypad state and a conference mode on a fresh object. getFunctions uses the group rules when
 * isGroup is set and ignores the state. Otherwise it uses per-state rules built with a switch in
 * which Established falls through into Trying/Ringing, and IncomingTrying/IncomingRinging fall
 * through into IncomingIgnored, so those states share their common flags. Inputs come from the
 * call helpers, the SDK redirection manager and SoftphoneGuiContext settings. States not listed
 * give null.
 */
package cz.dorvezo.softphone.call;

import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.InstanceExt;
import cz.dorvezo.libsoftphone.call.CallRedirectionManager;
import cz.dorvezo.libsoftphone.call.RedirectCapabilities;
import cz.dorvezo.libsoftphone.call.RedirectState;
import cz.dorvezo.libsoftphone.call.RedirectType;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.support.SDKServices;
import cz.dorvezo.softphone.call.util.CallUtil;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;

public class CallFunctions {
    public static final Log LOG = new Log(CallFunctions.class);

    /**
     * Three-way state for a control that can also be shown disabled; only keypad uses it here.
     */
    public enum ControlState {
        ENABLED,
        DISABLED,
        GONE,
    }

    /**
     * JOIN when other conferences exist to join, ADD for an established call with none, CONFERENCE
     * for groups, and NONE when the account does not allow conferencing.
     */
    public enum ConferenceMode {
        CONFERENCE,
        JOIN,
        ADD,
        NONE
    }

    /**
     * True means the control is offered; flags a branch does not set stay false.
     */
    public boolean main;
    public boolean hold;
    public boolean video;
    public boolean fullScreenVideo;
    public boolean mute;
    public boolean hangup;
    public boolean speaker;
    public ControlState keypad = ControlState.GONE;
    public boolean commands;
    public boolean record;
    public boolean volume;
    public boolean close;
    public boolean answer;
    public boolean answer_video;
    public boolean ignore;
    public boolean reject;
    public boolean retry;
    public boolean crm;
    public boolean forward;
    public ConferenceMode conferenceMode = ConferenceMode.NONE;
    public boolean transfer;
    public boolean attTransfer;
    public boolean performAttTransfer;
    public boolean switchButton;

    public static CallFunctions getFunctions(CallEvent event, Call.State state, boolean isGroup) {
        if (isGroup) {
            return getGroupStateFunctions(event);
        } else {
            return getCallStateFunctions(event, state);
        }
    }

    // Compute enabled/disabled/hidden button states

    private static CallFunctions getCallStateFunctions(CallEvent event, Call.State state) {
        CallFunctions functions = new CallFunctions();
        final boolean videoShowing = CallUtil.shouldShowVideoControls(event);
        // Uses only the incoming side of video availability; it feeds fullScreenVideo for
        // established calls.
        final boolean videoOffered = Instance.Calls.isVideoAvailable(event).incoming;
        // Counts both local and remote hold; it turns off speaker and disables the keypad.
        boolean held = InstanceExt.Calls.isLocallyOrRemotelyHeld(event);
        boolean isFullCallControl = CallUtil.isFullCallControl(event.getAccountId());
        SoftphoneGuiContext guiContext = SoftphoneGuiContext.instance();

        // Volume availability is independent on the call state
        functions.volume = true;

        switch (state) {
            // Finished calls offer close; Error, Unauthorized and Busy also offer retry.
            case Terminated:
                functions.main = true;
                functions.close = true;
                break;
            case Error:
            case Unauthorized:
            case Busy:
                functions.main = true;
                functions.retry = true;
                functions.close = true;
                break;
            case IncomingAnswered:
                functions.main = true;
                functions.hangup = true;
                functions.speaker = !held;
                break;
            case Established:
                CallRedirectionManager callRedirectionManager = SDKServices.get(CallRedirectionManager.class);
                RedirectCapabilities capabilities = callRedirectionManager.getRedirectCapabilities(event);

                // Transfer buttons need full call control on the account as well as the matching
                // redirect capability.
                functions.transfer = isFullCallControl && capabilities.canBlindTransfer();
                functions.attTransfer = isFullCallControl && capabilities.canAttendedTransfer();

                RedirectState redirectState = callRedirectionManager.getState();

                // True only during an attended-transfer flow whose target is assigned, and only
                // for the call that is its source or target.
                functions.performAttTransfer = (callRedirectionManager.getCurrentRedirectFlow() == RedirectType.AttendedTransfer)
                        && redirectState == RedirectState.TargetAssigned
                        && (callRedirectionManager.isAttendedTransferSource(event)
                        || callRedirectionManager.isAttendedTransferTarget(event));

                functions.hold = true;

                if (CallUtil.isConferenceAllowed(event.getAccountId())) {
                    if (!CallUtil.getAlternativeConferences(event).isEmpty()) {
                        functions.conferenceMode = ConferenceMode.JOIN;
                    } else {
                        functions.conferenceMode = ConferenceMode.ADD;
                    }
                } else {
                    functions.conferenceMode = ConferenceMode.NONE;
                }

                // fullScreenVideo and crm are set only for Established, since the shared
                // Trying/Ringing part below does not touch them.
                functions.fullScreenVideo = videoOffered;
                functions.crm = CallUtil.isCrmInfoAvailable(event);
                // Intentionally fall through
            case Trying:
            case Ringing:
                functions.main = true;
                functions.hangup = true;
                functions.mute = true;
                functions.speaker = !held;
                functions.record = !guiContext.recordingDisabled.get();
                functions.video = videoShowing;
                // While held, the keypad stays visible but disabled.
                functions.keypad = held ? ControlState.DISABLED : ControlState.ENABLED;
                break;
            case IncomingForwarded:
                functions.main = true;
                functions.close = true;
                break;
            case IncomingTrying:
            case IncomingRinging:
                // Only a call still trying or ringing offers ignore; an already ignored call keeps
                // answer, reject and forward but not ignore.
                functions.ignore = true;
                // Intentionally fall through
            case IncomingIgnored:
                functions.main = true;
                functions.mute = true;
                // Forwarding follows the ad-hoc forwarding setting.
                functions.forward = guiContext.adhocForwarding.get();
                functions.speaker = !held;
                functions.video = videoShowing;
                functions.answer = true;
                // Video answer needs the video controls shown and the incoming call to offer
                // video.
                functions.answer_video = videoShowing && Instance.Calls.offersIncomingVideo(event);
                functions.reject = true;
                break;
            default:
                LOG.debug("No CallFunctions available for the call state: %s", state);
                // Callers get null for any other state.
                return null;
        }
        // Needs more than one group with non-terminal calls and a state that offers hangup. With 2
        // groups, Established gives true; IncomingRinging gives false because hangup stays false
        // there.
        functions.switchButton = (CallUtil.getGroupsWithNonTerminalCallsCount() > 1) && functions.hangup;
        return functions;
    }

    private static CallFunctions getGroupStateFunctions(CallEvent event) {
        CallFunctions functions = new CallFunctions();
        SoftphoneGuiContext guiContext = SoftphoneGuiContext.instance();
        boolean held;
        // A conference counts as held when it is not the active conference; any other group uses
        // the same hold check as a single call.
        if (CallUtil.isConference(event)) {
            held = !CallUtil.isActiveConference(Instance.Calls.Conferences.get(event));
        } else {
            held = InstanceExt.Calls.isLocallyOrRemotelyHeld(event);
        }
        boolean isFullCallControl = CallUtil.isFullCallControl(event.getAccountId());

        functions.main = true;
        functions.mute = true;
        functions.speaker = !held;
        // Groups never offer video or close, and always offer hangup and hold.
        functions.video = false;
        functions.keypad = held ? ControlState.DISABLED : ControlState.ENABLED;
        functions.volume = true;
        functions.hold = true;
        functions.record = !guiContext.recordingDisabled.get();
        functions.conferenceMode = CallUtil.isConferenceAllowed(event.getAccountId()) ? ConferenceMode.CONFERENCE : ConferenceMode.NONE;
        // Unlike single calls, group transfer depends only on full call control, with no redirect
        // capability check.
        functions.transfer = isFullCallControl;
        functions.close = false;
        functions.hangup = true;
        // No hangup condition is needed here because groups always offer hangup.
        functions.switchButton = CallUtil.getGroupsWithNonTerminalCallsCount() > 1;
        functions.crm = CallUtil.isCrmInfoAvailable(event) && isFullCallControl;
        return functions;
    }
}
