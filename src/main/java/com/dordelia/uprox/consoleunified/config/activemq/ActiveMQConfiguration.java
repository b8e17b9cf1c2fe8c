/*
 * Sets up JMS for two ActiveMQ brokers, and only when maks.integration.server.on is true. Broker
 * credentials come from the integration server service: entry 0 feeds the first connection factory
 * and entry 1 the second. Each connection factory is wrapped in its own listener container
 * factory. Both listener factories share one JSON message converter and one consumer thread pool.
 */
package com.dordelia.uprox.consoleunified.config.activemq;

import com.dordelia.uprox.consoleunified.domain.dto.Event;
import com.dordelia.uprox.consoleunified.domain.pojo.ActiveMQCredentials;
import com.dordelia.uprox.consoleunified.domain.pojo.Credentials;
import com.dordelia.uprox.consoleunified.services.cloud.integration.server.IIntegrationServerService;

import jakarta.jms.ConnectionFactory;
import jakarta.jms.Session;

import java.util.Map;
import java.util.concurrent.Executor;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jms.config.DefaultJmsListenerContainerFactory;
import org.springframework.jms.listener.DefaultMessageListenerContainer;
import org.springframework.jms.support.converter.MappingJackson2MessageConverter;
import org.springframework.jms.support.converter.MessageConverter;
import org.springframework.jms.support.converter.MessageType;
import org.springframework.lang.NonNull;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

@RequiredArgsConstructor
@Slf4j
@Configuration
@ConditionalOnProperty(value = "maks.integration.server.on", havingValue = "true")
public class ActiveMQConfiguration {
	private final IIntegrationServerService integrationServerService;
	private final JmsErrorHandler jmsErrorHandler;

	@Value("${events.connection.concurrency}") private String concurrencyLevel;


	/**
	 * Both listener factories are built here, so they differ only in their connection factory.
	 * Messages are acknowledged by the client, sessions are not transacted, destinations are
	 * queues, and listener failures go to JmsErrorHandler.
	 */
	private DefaultJmsListenerContainerFactory getFactory(ConnectionFactory connectionFactory, Executor asyncExecutor) {
		DefaultJmsListenerContainerFactory factory = new DefaultJmsListenerContainerFactory() {
			@Override
			protected void initializeContainer(@NonNull DefaultMessageListenerContainer container) {
				// The idle limits are set after super.initializeContainer, so they apply on top of
				// the factory's own settings in every container it creates.
				super.initializeContainer(container);
				container.setIdleConsumerLimit(5);
				container.setIdleTaskExecutionLimit(10);
			}
		};
		factory.setConnectionFactory(connectionFactory);
		factory.setMessageConverter(messageConverter());
		factory.setSessionAcknowledgeMode(Session.CLIENT_ACKNOWLEDGE);
		factory.setSessionTransacted(false);
		factory.setPubSubDomain(false);
		factory.setErrorHandler(jmsErrorHandler);
		// Spring accepts a single number or a "lower-upper" range, so "3-10" starts three
		// consumers and can scale up to ten.
		factory.setConcurrency(concurrencyLevel);
		factory.setTaskExecutor(asyncExecutor);

		return factory;
	}

	@Bean("connectionFactoryFirst")
	public ConnectionFactory connectionFactoryFirst() {
		Credentials credentials = integrationServerService.getCredentials();
		// getFirst throws NoSuchElementException when the integration server returned no
		// credential entries.
		ActiveMQCredentials activeMQ = credentials.getCredentials().getFirst();
		RefreshableConnectionFactory connectionFactory =
				new RefreshableConnectionFactory(integrationServerService, activeMQ, 0);
		// The queue name is published as a JVM system property only in this bean, not in the
		// second factory.
		System.setProperty("events.queue.name", credentials.getQueueName());
		log.trace("Configure First connection factory with url: {}", activeMQ.getUrl());
		return connectionFactory;
	}

	@Bean("connectionFactorySecond")
	public ConnectionFactory connectionFactorySecond() {
		Credentials credentials = integrationServerService.getCredentials();
		// get(1) throws IndexOutOfBoundsException when fewer than two credential entries exist.
		ActiveMQCredentials activeMQ = credentials.getCredentials().get(1);
		RefreshableConnectionFactory connectionFactory =
				new RefreshableConnectionFactory(integrationServerService, activeMQ, 1);
		log.trace("Configure Second connection factory with url: {}", activeMQ.getUrl());
		return connectionFactory;
	}

	@Bean("firstJMSFactory")
	public DefaultJmsListenerContainerFactory firstJmsListenerContainerFactory(
			@Qualifier("connectionFactoryFirst") ConnectionFactory connectionFactory,
			@Qualifier("threadPoolExecutor") Executor asyncExecutor) {
		return getFactory(connectionFactory, asyncExecutor);
	}

	@Bean("secondJMSFactory")
	public DefaultJmsListenerContainerFactory secondJmsListenerContainerFactory(
			@Qualifier("connectionFactorySecond") ConnectionFactory connectionFactory,
			@Qualifier("threadPoolExecutor") Executor asyncExecutor) {
		return getFactory(connectionFactory, asyncExecutor);
	}

	@Bean
	MessageConverter messageConverter() {
		MappingJackson2MessageConverter converter = new MappingJackson2MessageConverter();

		// BYTES makes outgoing messages bytes messages. The "_type" property carries a type id,
		// and the mapping below turns the sender's id into the local Event class, so incoming
		// payloads deserialize into this DTO.
		converter.setTargetType(MessageType.BYTES);
		converter.setTypeIdPropertyName("_type");

		Map<String, Class<?>> typeIdMappings = Map.of("com.dordelia.maks.utils.events.Event", Event.class);

		converter.setTypeIdMappings(typeIdMappings);

		return converter;
	}

	@Bean(name = "threadPoolExecutor")
	public Executor getAsyncExecutor() {
		// Both listener factories share this pool of ten core threads, and initialize creates the
		// underlying pool before the bean is returned.
		ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
		executor.setCorePoolSize(10);
		executor.setThreadNamePrefix("Consumer-threadPoolExecutor-");
		executor.initialize();
		return executor;
	}

}
