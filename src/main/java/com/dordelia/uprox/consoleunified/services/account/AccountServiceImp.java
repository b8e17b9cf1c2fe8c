package com.dordelia.uprox.consoleunified.services.account;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;

/**
 * The type AccountServiceImp manage account property such as remove account prefix and add it
 */
@Service
@Slf4j
public class AccountServiceImp implements IAccountService {

    /**
     * Only hex digits are accepted, so a valid prefix has no regex metacharacters and
     * removeAccountPrefix can pass it to replaceFirst as a pattern.
     */
    private static final Pattern HEXADECIMAL_PATTERN = Pattern.compile("\\p{XDigit}+");

    private final AtomicBoolean validPrefix;

    private final String ACCOUNT_PREFIX;
    private final boolean ACCOUNT_PREFIX_ON;

    public AccountServiceImp(@Value("${account.prefix}") String accountPrefix,
                             @Value("${account.prefix.on}") boolean accountPrefixOn) {
        this.ACCOUNT_PREFIX = accountPrefix;
        this.ACCOUNT_PREFIX_ON = accountPrefixOn;
        this.validPrefix = new AtomicBoolean();
        // Validity is checked once, at construction. A null, empty or non-hex prefix turns off
        // adding and removing for the life of the bean, even when account.prefix.on is true.
        this.validPrefix.set(isValidPrefix(accountPrefix));
    }

    private boolean isValidPrefix(String accountPrefix) {
        if (accountPrefix == null || accountPrefix.isEmpty()) {
            return false;
        }

        Matcher matcher = HEXADECIMAL_PATTERN.matcher(accountPrefix);
        return matcher.matches();
    }

    private boolean isNotValidPrefix() {
        return !validPrefix.get();
    }


    /**
     * The method processAccount is designed to process the account. Methods add prefix to reported shot account, if
     * the prefix does not exist
     *
     * @param account an account, string like XXXX or XXXXXXXX, with or without prefix.
     * @return the account with prefix on. Result account will always be returned in lowercase.
     */
    @Override
    public String processAccount(@NonNull String account) {
        // The input is lowercased before the prefix test, so an account is only seen as already
        // prefixed if the configured prefix is lowercase too.
        String res = account.toLowerCase(Locale.ROOT);

        // The prefix is added only if the result fits in 8 characters, and the account is either 4
        // characters or fewer or does not already start with the prefix. With prefix "ab": "1234"
        // gives "ab1234", "AB12" gives "abab12", and "ab1234" stays "ab1234".
        if (ACCOUNT_PREFIX_ON && !isNotValidPrefix() &&
                res.length() + ACCOUNT_PREFIX.length() <= 8 &&
                (res.length() <= 4 || !res.startsWith(ACCOUNT_PREFIX))) {
            return ACCOUNT_PREFIX + res;
        } else {
            return res;
        }
    }

    /**
     * The method removeAccountPrefix is designed to remove prefix from shoot account to reported in short format (4
     * symbols)
     *
     * @param account an account, string like XXXX or XXXXXXXX with or without prefix.
     * @return the account without prefix on.
     */
    @Override
    public String removeAccountPrefix(@NonNull String account) {
        // Only accounts longer than 4 characters lose the prefix, so a bare 4-character account
        // that happens to start with it is kept. Unlike processAccount, the input is not
        // lowercased here.
        if (ACCOUNT_PREFIX_ON && !isNotValidPrefix() && account.length() > 4 && account.startsWith(ACCOUNT_PREFIX)) {
            // startsWith has just matched, so the first match of the hex-only prefix is at index 0
            // and only the leading prefix is removed.
            return account.replaceFirst(ACCOUNT_PREFIX, "");
        } else {
            return account;
        }
    }
}
