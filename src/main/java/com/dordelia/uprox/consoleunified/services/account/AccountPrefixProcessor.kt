/*
 * Adds or strips a configured prefix on account strings for display and lookup. Both directions
 * apply only when the prefix is switched on in configuration and the prefix is made of hexadecimal
 * digits, which is checked once at construction.
 */
package com.dordelia.uprox.consoleunified.services.account

import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Service

@Service
class AccountPrefixProcessor(
    @Value("\${account.prefix}") private val accountPrefix: String,
    @Value("\${account.prefix.on}") private val accountPrefixOn: Boolean,
) {
    private val isPrefixValid = AtomicBoolean(false)

    init {
        if (accountPrefix.isNotEmpty() && hexadecimalPattern.matches(accountPrefix)) {
            isPrefixValid.set(true)
        }
    }

    fun addAccountPrefixIfNeeded(account: String): String {
        val lowercaseAccount = account.lowercase(Locale.getDefault())
        // With prefix "ab", "12AB" becomes "ab12ab" (6 ≤ 8 characters), "AB1234" stays "ab1234"
        // because it already starts with the prefix, and "1234567" stays "1234567" because 7 + 2 >
        // 8.
        if (!accountPrefixOn
            || !isPrefixValid.get()
            || (lowercaseAccount.length + accountPrefix.length) > 8
            || (lowercaseAccount.length > 4 && lowercaseAccount.startsWith(accountPrefix, ignoreCase = true)) // account already carries the prefix
        ) {
            return lowercaseAccount
        }
        return accountPrefix + lowercaseAccount
    }

    /**
     * Unlike adding, this check is case-sensitive and does not lowercase. Accounts of four
     * characters or fewer are never stripped, and "ab1234" becomes "1234".
     */
    fun removeAccountPrefixIfNeeded(account: String): String {
        if (!accountPrefixOn ||
            !isPrefixValid.get() ||
            account.length <= 4 ||
            !account.startsWith(accountPrefix)
        ) {
            return account
        }
        return account.replaceFirst(accountPrefix, "")
    }

    companion object {
        /**
         * Requires at least one hexadecimal digit, so an empty prefix also fails this pattern.
         */
        private val hexadecimalPattern = "\\p{XDigit}+".toRegex()
    }
}
