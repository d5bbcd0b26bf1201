package cz.dorvezo.util;

import java.util.Optional;
import java.util.function.Function;

import cz.dorvezo.util.AccountExt.AccountFilter;
import cz.dorvezo.util.AccountExt.AccountInfo;

/** Account settings as the provisioned accounts carry them (child elements of {@code <account>}). */
public final class AccountUtil {

    private AccountUtil() {
    }

    /** @return true when an enabled account asks to keep the device awake ({@code keepAwake}, default off) */
    public static boolean isAnyAccountKeepAwake() {
        return anyEnabledAccount("keepAwake", false);
    }

    /** @return true when an enabled account takes incoming calls ({@code incomingCalls}, default on) */
    public static boolean isIncomingCallsEnabled() {
        return anyEnabledAccount("incomingCalls", true);
    }

    /** @return the account's {@code diversionHeader} setting, default off */
    public static boolean isAccountLevelDiversionHeaderEnabled(String accountId) {
        return read(accountId, a -> a.getBoolProp("diversionHeader")).orElse(false);
    }

    /** @return the (null: default) account's {@code notifyAnsweredElsewhere}, default off */
    public static boolean isNotifyCallAnsweredElsewhereEnabled(String accountId) {
        return read(accountId, a -> a.getBoolProp("notifyAnsweredElsewhere")).orElse(false);
    }

    /** @return the account's {@code messagePreview} ("none", "sender" or "full"), default "full" */
    public static String getMessagePreviewMode(String accountId) {
        return read(accountId, a -> a.getStringProp("messagePreview")).orElse("full");
    }

    /**
     * True as soon as one enabled account reads true; an account without the key counts as
     * defaultValue. With no enabled account the result is false even when the default is on.
     */
    private static boolean anyEnabledAccount(String key, boolean defaultValue) {
        return AccountExt.filterAccounts(AccountFilter.Enabled).anyMatch(account -> {
            // Each account is closed right after its property is read.
            try (account) {
                return account.getBoolProp(key).orElse(defaultValue);
            }
        });
    }

    /**
     * An unknown account and an unset property both give empty, so the caller's default applies.
     */
    private static <T> Optional<T> read(String accountId, Function<AccountInfo, Optional<T>> property) {
        return AccountExt.findAccountOrDefault(accountId).flatMap(account -> {
            try (account) {
                return property.apply(account);
            }
        });
    }
}
