/*
 * Logs every exception raised in the JMS listener containers it is registered with, including the
 * stack trace, and does not rethrow it.
 */
package com.dordelia.uprox.consoleunified.config.activemq;

import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.NotNull;
import org.springframework.stereotype.Service;
import org.springframework.util.ErrorHandler;

@Service
@Slf4j
public class JmsErrorHandler implements ErrorHandler {
	@Override
	public void handleError(@NotNull Throwable throwable) {
        log.error("JMS Error With Message | ", throwable);
	}
}
