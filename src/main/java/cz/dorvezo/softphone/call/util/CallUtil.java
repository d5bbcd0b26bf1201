package cz.dorvezo.softphone.call.util;

import android.os.Build;
import android.provider.Settings;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Application;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.InstanceExt;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.telecom.PhoneAccountService;
import cz.dorvezo.util.AccountExt;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Call screen decisions from the engine's calls and the account properties {@code fullCallControl},
 * {@code conference} (both default on) and {@code crmUrl}.
 */
public final class CallUtil {

    /**
     * Static helpers only, so this class is never instantiated.
     */
    private CallUtil() {
    }

    /**
     * @return true when the app may raise its own call screen: no system call screen is in use and,
     * from Android 10 (no activity starts from the background), the app may draw over other apps
     */
    public static boolean shouldShowCallScreen() {
        // The system call screen takes precedence: while it is in use the app never raises its
        // own, whatever the overlay permission.
        if (Application.getService(PhoneAccountService.class).shouldUseSystemCallScreen()) {
            return false;
        }
        // The SDK check short-circuits, so the overlay permission is only asked for on Android 10
        // and later.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || Settings.canDrawOverlays(AndroidUtil.getApplicationContext());
    }

    /**
     * @return true when the call carries video
     */
    public static boolean shouldShowVideoControls(CallEvent event) {
        // Only the incoming flag of the video availability is read.
        return Instance.Calls.isVideoAvailable(event).incoming;
    }

    /**
     * A missing account or a missing property counts as on (see accountFlag).
     */
    public static boolean isFullCallControl(String accountId) {
        return accountFlag(accountId, "fullCallControl");
    }

    public static boolean isConferenceAllowed(String accountId) {
        return accountFlag(accountId, "conference");
    }

    /**
     * @return the ids of the other conferences in progress, which the call could join
     */
    public static List<String> getAlternativeConferences(CallEvent event) {
        // own is null when the call is in no conference, and then every listed id is kept.
        String own = Instance.Calls.Conferences.get(event);
        return Arrays.stream(Instance.Calls.Conferences.list())
                .filter(id -> !Objects.equals(id, own))
                .collect(Collectors.toList());
    }

    /**
     * @return true when the call's account names a CRM page
     */
    public static boolean isCrmInfoAvailable(CallEvent event) {
        return getCrmUrl(event) != null;
    }

    /**
     * @return the CRM page the call's account names, null when none
     */
    public static String getCrmUrl(CallEvent event) {
        // An unknown account id falls back to the default account. The account is closed once the
        // property is read, and only the string leaves the block.
        return AccountExt.findAccountOrDefault(event.getAccountId()).flatMap(account -> {
            try (account) {
                return account.getStringProp("crmUrl");
            }
        }).orElse(null);
    }

    /**
     * @return how many conferences (a call on its own is one) have a call in progress
     */
    public static int getGroupsWithNonTerminalCallsCount() {
        // A conference counts once however many of its calls are live, and one with only terminal
        // calls is not counted.
        return (int) Arrays.stream(Instance.Calls.Conferences.list())
                .filter(id -> Arrays.stream(Instance.Calls.Conferences.getCalls(id))
                        .anyMatch(call -> !Instance.Calls.getState(call).isTerminal()))
                .count();
    }

    public static boolean isConference(CallEvent event) {
        String conference = Instance.Calls.Conferences.get(event);
        // A call on its own also has a conference id, so more than one call is needed.
        return conference != null && Instance.Calls.Conferences.getCalls(conference).length > 1;
    }

    /**
     * @return true when a call of the conference is established and not on hold
     */
    public static boolean isActiveConference(String conferenceId) {
        // A null id gives false without asking the engine.
        return conferenceId != null && Arrays.stream(Instance.Calls.Conferences.getCalls(conferenceId))
                .anyMatch(call -> Instance.Calls.getState(call) == Call.State.Established
                        && !InstanceExt.Calls.isLocallyOrRemotelyHeld(call));
    }

    /**
     * Both a missing account and a missing property give true, so these flags are on unless the
     * account turns them off.
     */
    private static boolean accountFlag(String accountId, String key) {
        return AccountExt.findAccountOrDefault(accountId).map(account -> {
            // try-with-resources closes the account before the result leaves the lambda.
            try (account) {
                return account.getBoolProp(key).orElse(true);
            }
        }).orElse(true);
    }
}
