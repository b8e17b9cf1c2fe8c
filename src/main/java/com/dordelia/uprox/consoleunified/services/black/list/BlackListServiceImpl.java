/*
 * Keeps the set of blocked accounts in memory and mirrors it in a repository. The constructor
 * loads every stored account into a concurrent set. Block and unblock normalize the account,
 * return early if it is already in the requested state, and otherwise write to the repository and
 * then update the set while holding one lock. Lookups read only the in-memory set, which takes in
 * repository rows only at construction.
 */
package com.dordelia.uprox.consoleunified.services.black.list;

import com.dordelia.uprox.consoleunified.domain.entity.BlackAccountEntity;
import com.dordelia.uprox.consoleunified.repositories.BlackListRepository;
import com.dordelia.uprox.consoleunified.services.account.AccountPrefixProcessor;

import java.util.HashSet;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class BlackListServiceImpl implements IBlackListService {

	private final BlackListRepository blackListRepository;
	/**
	 * A concurrent key set, so isBlocked and getBlockedAccounts can read it without taking the
	 * lock.
	 */
	private final Set<String> blackAccountsList;
	/**
	 * Makes each repository write and the matching set update happen together, so writers do not
	 * interleave them.
	 */
	private final Lock lock = new ReentrantLock();
	private final AccountPrefixProcessor accountPrefixProcessor;

	public BlackListServiceImpl(BlackListRepository blackListRepository,
	                            AccountPrefixProcessor accountPrefixProcessor) {
		this.blackListRepository = blackListRepository;
		this.accountPrefixProcessor = accountPrefixProcessor;

		blackAccountsList = ConcurrentHashMap.newKeySet();
		// Stored accounts are added exactly as they come from the repository and are not passed
		// through processAccount.
		blackAccountsList.addAll(blackListRepository.findAll()
				.stream()
				.map(BlackAccountEntity::getAccount)
				.collect(Collectors.toSet()));
		log.trace("Block Accounts service start work");
		log.trace("Blocked accounts: {}", blackAccountsList);
	}

	@Override
	public void blockAccount(@NonNull String account) {
		account = processAccount(account);

		// A repeated block is a no-op, with no repository write.
		if (blackAccountsList.contains(account)) {
			return;
		}

		lock.lock();
		try {
			BlackAccountEntity entity = BlackAccountEntity.of(account);
			// The row is saved before the set changes, so if saveAndFlush throws, the set is left
			// as it was and the finally block still releases the lock.
			blackListRepository.saveAndFlush(entity);
			blackAccountsList.add(account);
		} finally {
			lock.unlock();
		}
		log.trace("Account {} blocked", account);
	}

	@Override
	public void unBlockAccount(@NonNull String account) {
		account = processAccount(account);

		if (!blackAccountsList.contains(account)){
			return;
		}

		lock.lock();
		try {
			// Deleting before removing keeps the set unchanged when the delete throws.
			blackListRepository.deleteById(account);
			blackAccountsList.remove(account);
		} finally {
			lock.unlock();
		}
		log.trace("Account {} unblocked", account);
	}

	@Override
	public boolean isBlocked(@NonNull String account) {
		account = processAccount(account);
		return blackAccountsList.contains(account);
	}

	@Override
	public boolean isBlocked(@NonNull Optional<String> account) {
		// An empty Optional gives false without calling the String overload.
		return account.filter(this::isBlocked).isPresent();
	}

	@Override
	public Set<String> getBlockedAccounts() {
		// return a copy
		return new HashSet<>(blackAccountsList);
	}


	private String processAccount(String account) {
		// For example, "  AbC " becomes "abc" before the prefix step. A null account throws a
		// NullPointerException here.
		account = account.toLowerCase(Locale.ROOT).trim();
		return accountPrefixProcessor.removeAccountPrefixIfNeeded(account);
	}
}
