package com.dordelia.uprox.consoleunified.services.account;

import org.springframework.lang.NonNull;

/**
 * The interface IAccountService declare methods to manage account prefix such as add prefix to the shot account or
 * remove prefix from shot account
 */
public interface IAccountService {
    /**
     * The method processAccount is designed to process the account. Methods add prefix to reported shot account, if
     * the prefix does not exist
     *
     * @param account an account, string like XXXX or XXXXXXXX, with or without prefix.
     * @return the account with prefix on. Result account will always be returned in lowercase.
     */
    String processAccount(@NonNull String account);

    /**
     * The method removeAccountPrefix is designed to remove prefix from shoot account to reported in short format (4
     * symbols)
     *
     * @param account an account, string like XXXX or XXXXXXXX with or without prefix.
     * @return the account without prefix on.
     */
    String removeAccountPrefix(@NonNull String account);
}
