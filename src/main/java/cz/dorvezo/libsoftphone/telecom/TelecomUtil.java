package cz.dorvezo.libsoftphone.telecom;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.event.CallEvent;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The app's Telecom phone accounts: one self-managed or one system-managed account, both served by
 * the app's {@link cz.dorvezo.softphone.telecom.ConnectionService}.
 */
public final class TelecomUtil {
    private static final Log LOG = new Log(TelecomUtil.class);
    private static final String SELF_MANAGED_ID = "self-managed";
    private static final String SYSTEM_MANAGED_ID = "system-managed";

    private TelecomUtil() {
    }

    private static TelecomManager telecom(Context context) {
        return context.getSystemService(TelecomManager.class);
    }

    private static PhoneAccountHandle handle(Context context, String id) {
        // The lookups find an account only if registerCallingAccount was given this same
        // component.
        return new PhoneAccountHandle(new ComponentName(context, cz.dorvezo.softphone.telecom.ConnectionService.class), id);
    }

    private static Optional<PhoneAccountHandle> findRegistered(Context context, String id) {
        // Only a handle that Telecom holds is returned. getPhoneAccount gives null for one that is
        // not registered.
        return Optional.of(handle(context, id)).filter(h -> telecom(context).getPhoneAccount(h) != null);
    }

    public static Optional<PhoneAccountHandle> findSelfManagedPhoneAccountHandle(Context context) {
        return findRegistered(context, SELF_MANAGED_ID);
    }

    public static Optional<PhoneAccountHandle> findSystemManagedPhoneAccountHandle(Context context) {
        return findRegistered(context, SYSTEM_MANAGED_ID);
    }

    /** Every phone account of ours that Telecom holds. */
    public static List<PhoneAccount> getAllOurPhoneAccounts(Context context) {
        // The ids are fixed, so there are at most two accounts. Ids that are not registered are
        // dropped.
        return Stream.of(SELF_MANAGED_ID, SYSTEM_MANAGED_ID)
                .map(id -> telecom(context).getPhoneAccount(handle(context, id)))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    public static void unregisterAllCallingAccounts(Context context) {
        for (PhoneAccount account : getAllOurPhoneAccounts(context)) {
            LOG.info("Unregistering phone account %s", account.getAccountHandle().getId());
            telecom(context).unregisterPhoneAccount(account.getAccountHandle());
        }
    }

    /**
     * Registers the calling account served by {@code connectionService}: self-managed (the app shows
     * its own call screens) or a call provider managed by the system.
     */
    public static void registerCallingAccount(ComponentName connectionService, boolean selfManaged) {
        final Context context = AndroidUtil.getApplicationContext();
        // The id selects the mode. The other mode's account, if it is registered, is left as it
        // is.
        final PhoneAccountHandle handle = new PhoneAccountHandle(connectionService, selfManaged ? SELF_MANAGED_ID : SYSTEM_MANAGED_ID);
        final PhoneAccount account = PhoneAccount.builder(handle, context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setCapabilities(selfManaged ? PhoneAccount.CAPABILITY_SELF_MANAGED : PhoneAccount.CAPABILITY_CALL_PROVIDER)
                .addSupportedUriScheme(PhoneAccount.SCHEME_SIP)
                .addSupportedUriScheme(PhoneAccount.SCHEME_TEL)
                .build();
        LOG.info("Registering phone account %s", handle.getId());
        telecom(context).registerPhoneAccount(account);
    }

    /**
     * Hands the engine call to Telecom while one of our phone accounts is registered (phone account
     * mode SelfManaged or SystemManaged): an incoming call with addNewIncomingCall, an outgoing one
     * with placeCall, its event id in the extras that reach our ConnectionService. Without an
     * account (mode None) nothing happens.
     */
    public static void addCall(Context context, CallEvent call) {
        // When both accounts are registered, the system-managed one wins.
        final PhoneAccountHandle handle = findSystemManagedPhoneAccountHandle(context).orElse(findSelfManagedPhoneAccountHandle(context).orElse(null));
        if (handle == null) {
            return;
        }
        final String uri = call.getRemoteUri();
        // A bare number such as 123456 has no scheme and becomes tel:123456. Text with a colon,
        // such as sip:100@host, is parsed as it is.
        final Uri address = uri.contains(":") ? Uri.parse(uri) : Uri.fromParts(PhoneAccount.SCHEME_TEL, uri, null);
        final Bundle callExtras = new Bundle();
        callExtras.putLong(ConnectionService.EXTRA_CALL_ID, call.getEventId());
        LOG.info("Handing call %d to Telecom through %s", call.getEventId(), handle.getId());
        if (call.getDirection() == CallEvent.INCOMING) {
            callExtras.putParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS, address);
            telecom(context).addNewIncomingCall(handle, callExtras);
        } else {
            final Bundle extras = new Bundle();
            // For an outgoing call the call id travels inside EXTRA_OUTGOING_CALL_EXTRAS, and the
            // handle picks our account.
            extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, handle);
            extras.putBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS, callExtras);
            telecom(context).placeCall(address, extras);
        }
    }

    /**
     * Telecom has a call that is not ours: it reports a call while our ConnectionService does not
     * run. False without READ_PHONE_STATE, which the question needs.
     */
    public static boolean hasExternalCall() {
        // Without READ_PHONE_STATE, isInCall throws a SecurityException.
        if (!AndroidUtil.checkPermission(Manifest.permission.READ_PHONE_STATE)) {
            return false;
        }
        // While our service runs, any call in progress is taken to be ours.
        return !ConnectionService.hasInstance() && telecom(AndroidUtil.getApplicationContext()).isInCall();
    }
}
