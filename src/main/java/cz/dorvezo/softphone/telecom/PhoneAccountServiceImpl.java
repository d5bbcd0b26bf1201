/*
 * Keeps the app's own Telecom calling account in line with the call integration mode set in the
 * GUI settings. trySync reads that setting, maps Managed, BestEffort and Off to a system-managed
 * account, a self-managed account or no account, and passes it to changePhoneAccountMode. If the
 * mode already matches, that call does nothing. Otherwise it checks READ_PHONE_STATE, unregisters
 * all our calling accounts, verifies none remain, registers the target and verifies the detected
 * mode now equals the target, wrapping each failed check in a PhoneAccountException that names the
 * stage. shouldUseSystemCallScreen returns true only for the Managed setting, with the permission
 * granted and a system-managed account present.
 */
package cz.dorvezo.softphone.telecom;

import android.Manifest;
import android.content.ComponentName;

import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.libsoftphone.internal.ServiceManager;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.libsoftphone.telecom.TelecomUtil;
import cz.dorvezo.telecom.PhoneAccountService;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Optional;

public class PhoneAccountServiceImpl extends ServiceManager.RuntimeService<Application.Service> implements PhoneAccountService {

    private static final Log LOG = new Log(PhoneAccountServiceImpl.class);

    @Override
    public void changePhoneAccountMode(PhoneAccountMode target) throws PhoneAccountException {
        // The current mode is inferred from which of our account handles Telecom reports, not from
        // the stored setting.
        PhoneAccountMode current = getCurrentPhoneAccountMode();
        if (current == target) {
            LOG.info("Ignoring request to change calling account. Already have identical in mode " + current.name());
            return;
        } else {
            LOG.info("Switching calling account from " + current.name() + " to " + target.name());
        }

        // Pre-conditions (check for presence of permission)
        try {
            // A None target needs no permission, so turning integration off is never blocked here.
            assertHasPermissions(target);
        } catch (PhoneAccountException e) {
            throw new PhoneAccountException("Precondition checks failed", e);
        }

        // Remove any existing account
        TelecomUtil.unregisterAllCallingAccounts(this);
        // Checking for an empty account set before registering means the postcondition below can
        // only pass because of the new registration, not because of an account left over from
        // before.
        try {
            assertNoAccountsActive();
        } catch (PhoneAccountException e) {
            throw new PhoneAccountException("Transition checks failed", e);
        }

        // Register new account
        addCallingAccount(target);
        try {
            assertValidAccountRegistered(target);
        } catch (PhoneAccountException e) {
            throw new PhoneAccountException("Postcondition checks failed", e);
        }

        LOG.info("Successfully switched calling account to " + target.name());
    }

    @Override
    public boolean shouldUseSystemCallScreen() {
        // With no GuiContext instance, getCurrent is empty and the fallback is BestEffort, so this
        // returns false.
        CallIntegrationMode current = CallIntegrationMode.getCurrent().orElse(CallIntegrationMode.BestEffort);
        return current == CallIntegrationMode.Managed && hasCallStatePermission() && TelecomUtil.findSystemManagedPhoneAccountHandle(this).isPresent();
    }

    @Override
    public void trySync() {
        try {
            // An empty setting becomes a PhoneAccountException, which is caught below together
            // with every stage failure, so trySync only logs and never throws it.
            PhoneAccountMode target = CallIntegrationMode.getCurrent()
                    .orElseThrow(() -> new PhoneAccountException("Failed to get current call integration mode"))
                    .toPhoneAccountMode();
            LOG.debug("Trying to change calling account to " + target);
            changePhoneAccountMode(target);
        } catch (PhoneAccountException e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            LOG.error("Error while attempting account change " + sw);
        }
    }

    @Override
    public void onServiceCreated() {
    }

    private PhoneAccountMode getCurrentPhoneAccountMode() {
        // The system-managed handle is checked first, so if both kinds were registered the mode
        // would read as SystemManaged.
        if (TelecomUtil.findSystemManagedPhoneAccountHandle(this).isPresent()) {
            return PhoneAccountMode.SystemManaged;
        } else if (TelecomUtil.findSelfManagedPhoneAccountHandle(this).isPresent()) {
            return PhoneAccountMode.SelfManaged;
        }
        return PhoneAccountMode.None;
    }

    private void addCallingAccount(PhoneAccountMode target) {
        // For None the unregister step has already done the whole job.
        if (target == PhoneAccountMode.None) {
            return;
        }

        // The flag is true only for SelfManaged, so SystemManaged registers a system-managed
        // account for the same ConnectionService.
        TelecomUtil.registerCallingAccount(
            new ComponentName(this, ConnectionService.class),
            target == PhoneAccountMode.SelfManaged
        );
    }

    private boolean hasCallStatePermission() {
        return Permission.check(Manifest.permission.READ_PHONE_STATE);
    }

    private void assertHasPermissions(PhoneAccountMode target) throws PhoneAccountException {
        if (target == PhoneAccountMode.None) {
            return;
        }
        if (!hasCallStatePermission()) {
            throw new PhoneAccountException("Missing permission READ_PHONE_STATE");
        }
    }

    private void assertNoAccountsActive() throws PhoneAccountException {
        if (!TelecomUtil.getAllOurPhoneAccounts(this).isEmpty()) {
            throw new PhoneAccountException("Not all accounts removed");
        }
    }

    private void assertValidAccountRegistered(PhoneAccountMode target) throws PhoneAccountException {
        // For None this fails early if anything is still registered; otherwise detection then
        // returns None and the equality check passes.
        if (target == PhoneAccountMode.None) {
            assertNoAccountsActive();
        }

        PhoneAccountMode current = getCurrentPhoneAccountMode();
        if (current != target) {
            throw new PhoneAccountException("Account for mode " + target.name() + " not registered. Got " + current);
        }
    }

    public enum CallIntegrationMode {
        Managed,
        BestEffort,
        Off;

        public static Optional<CallIntegrationMode> getCurrent() {
            // peekInstance can give null, which yields an empty Optional instead of a mode.
            return Optional.ofNullable(GuiContext.peekInstance())
                    .map(ctx -> {
                        // The match is exact and case-sensitive: any other string, for example
                        // "Managed", falls to Off.
                        switch (ctx.callIntegrationMode.get()) {
                            case "bestEffort":
                                return BestEffort;
                            case "managed":
                                return Managed;
                            case "off":
                            default:
                                return Off;
                        }
                    });
        }

        public PhoneAccountMode toPhoneAccountMode() {
            switch (this) {
                case Managed:
                    return PhoneAccountMode.SystemManaged;
                case BestEffort:
                    return PhoneAccountMode.SelfManaged;
                case Off:
                    return PhoneAccountMode.None;
            }
            // All three constants return above, so this is reached only if a constant is added
            // without a case.
            throw new IllegalArgumentException(name());
        }
    }

}
