/*
 * Wraps the native registration API in lookups that return accounts as an Optional or a lazy
 * Stream of AccountInfo. Every AccountInfo is built from an account index by accountByIndex, which
 * reads its XML, id, enabled state and default flag. Each AccountInfo owns its AccountXml, so
 * whoever receives one must close it. AccountFilter picks which index set a stream is drawn from,
 * and the predicate overloads close each account they reject, so only accounts that pass reach the
 * caller still open.
 */
package cz.dorvezo.util

import android.text.TextUtils
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.libsoftphone.account.AccountXml
import java.util.Optional
import java.util.function.Predicate
import java.util.stream.IntStream
import java.util.stream.Stream

object AccountExt {
    enum class AccountState {
        Enabled, Disabled;

        fun isEnabled(): Boolean {
            return this == Enabled
        }

        fun isDisabled(): Boolean {
            return this == Disabled
        }
    }

    enum class AccountFilter {
        Enabled, Disabled, All
    }

    /**
     * Enabled state and default flag are a snapshot taken when the object is built; closing it
     * closes the underlying AccountXml.
     */
    data class AccountInfo(
        val accountXml: AccountXml,
        val id: String,
        val accountState: AccountState,
        val isDefault: Boolean
    ) : AutoCloseable {
        override fun close() {
            accountXml.close()
        }

        /**
         * Null and empty values both become an empty Optional, so a blank property reads as
         * absent.
         */
        fun getStringProp(key: String): Optional<String> {
            val value = accountXml.getString(key)
            return if (TextUtils.isEmpty(value)) Optional.empty() else Optional.of(value)
        }

        /**
         * Only the exact string "1" is true: "true" or "0" yield Optional.of(false), and a blank
         * value yields an empty Optional.
         */
        fun getBoolProp(key: String): Optional<Boolean> {
            val value = accountXml.getString(key)
            return if (TextUtils.isEmpty(value)) Optional.empty() else Optional.of("1" == value)
        }
    }

    /**
     * The account count is read once each time this getter runs, and a fresh stream is returned;
     * AccountInfo objects are created only as the stream is consumed.
     */
    private val AllAccounts: Stream<AccountInfo>
        get() = IntStream.range(0, Instance.Registration.getAccountCount()).mapToObj { index: Int -> accountByIndex(index) }

    private val EnabledAccounts: Stream<AccountInfo>
        get() {
            val enabledAccountIndexes = Instance.Registration.getEnabledAccountIndexes()
            return IntStream.of(*enabledAccountIndexes).mapToObj { index: Int -> accountByIndex(index) }
        }

    private val DisabledAccounts: Stream<AccountInfo>
        get() {
            val disabledAccountIndexes = Instance.Registration.getDisabledAccountIndexes()
            return IntStream.of(*disabledAccountIndexes).mapToObj { index: Int -> accountByIndex(index) }
        }

    private fun accountStateByIndex(index: Int): AccountState {
        return if (Instance.Registration.isAccountEnabled(index)) AccountState.Enabled else AccountState.Disabled
    }

    private fun isAccountDefault(index: Int): Boolean {
        return index == Instance.Registration.getDefaultAccountIndex()
    }

    private fun accountByIndex(index: Int): AccountInfo {
        val accountXml = Instance.Registration.getAccount(index)
        val accountId = Instance.Registration.getAccountId(index)
        val accountState = accountStateByIndex(index)
        val isDefault = isAccountDefault(index)
        return AccountInfo(accountXml, accountId, accountState, isDefault)
    }

    @JvmStatic
    fun findAccount(username: String?): Optional<AccountInfo> {
        if (TextUtils.isEmpty(username)) {
            return Optional.empty()
        }
        // A negative index means no account matches the username.
        val index = Instance.Registration.getAccountIndex(username)
        return if (index < 0) Optional.empty() else Optional.of(accountByIndex(index))
    }

    @JvmStatic
    fun findDefaultAccount(): Optional<AccountInfo> {
        val index = Instance.Registration.getDefaultAccountIndex()
        // Only -1 marks the absence of a default; any other value is passed to accountByIndex.
        return if (index == -1) Optional.empty() else Optional.of(accountByIndex(index))
    }

    @JvmStatic
    fun findAccountOrDefault(account: String?): Optional<AccountInfo> {
        // An empty or null name falls back to the default account instead of returning empty.
        return if (TextUtils.isEmpty(account)) findDefaultAccount() else findAccount(account)
    }

    @JvmStatic
    fun filterAccounts(filter: AccountFilter): Stream<AccountInfo> {
        return when (filter) {
            AccountFilter.Enabled -> EnabledAccounts
            AccountFilter.Disabled -> DisabledAccounts
            AccountFilter.All -> AllAccounts
        }
    }

    @JvmStatic
    fun filterAccounts(filter: AccountFilter, predicate: Predicate<AccountInfo>): Stream<AccountInfo> {
        // A rejected account is closed here, as nobody else holds it.
        return filterAccounts(filter).filter { predicate.test(it) || run { it.close(); false } }
    }

    @JvmStatic
    fun filterAccountsByStringProp(
        filter: AccountFilter,
        key: String,
        predicate: Predicate<String>
    ): Stream<AccountInfo> {
        // Accounts whose property is blank are dropped without calling the predicate.
        return filterAccounts(filter) { accountInfo ->
            accountInfo.getStringProp(key)
                .map { predicate.test(it) }
                .orElse(false)
        }
    }

    @JvmStatic
    fun filterAccountsWithEnabledBoolProp(filter: AccountFilter, key: String): Stream<AccountInfo> {
        // A blank property counts as not enabled: "1" keeps the account, while "0" or an empty
        // value drops it.
        return filterAccounts(filter) { accountInfo ->
            accountInfo.getBoolProp(key)
                .orElse(false)
        }
    }

    @JvmStatic
    fun filterAccountsWithDisabledBoolProp(filter: AccountFilter, key: String): Stream<AccountInfo> {
        // Only a property set to something other than "1" keeps the account; a blank property
        // drops it rather than counting as disabled.
        return filterAccounts(filter) { accountInfo ->
            accountInfo.getBoolProp(key)
                .map { b: Boolean -> !b }
                .orElse(false)
        }
    }
}
