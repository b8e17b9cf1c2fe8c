/*
 * Contract for blocking, unblocking and checking accounts and for listing the blocked ones. One
 * isBlocked overload accepts an Optional so callers can pass an absent account.
 */
package com.dordelia.uprox.consoleunified.services.black.list;

import java.util.Optional;
import java.util.Set;

import org.springframework.lang.NonNull;

public interface IBlackListService {
	void blockAccount(@NonNull String account);
	void unBlockAccount(@NonNull String account);
	boolean isBlocked(@NonNull String account);
	boolean isBlocked(@NonNull Optional<String> account);
	Set<String> getBlockedAccounts();
}
