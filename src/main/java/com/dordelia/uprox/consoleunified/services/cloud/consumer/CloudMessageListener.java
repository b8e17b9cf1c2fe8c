/*
 * Consumes Event messages from a queue with the same name through two JMS container factories and
 * passes every message to one shared CloudEventProcessor. The bean exists only when
 * maks.integration.server.on is "true", and it is created after both factory beans. The queue name
 * and the number of consumers come from events.queue.name and events.connection.concurrency.
 */
package com.dordelia.uprox.consoleunified.services.cloud.consumer;

import com.dordelia.uprox.consoleunified.domain.dto.Event;
import com.dordelia.uprox.consoleunified.services.cloud.processor.CloudEventProcessor;

import lombok.extern.log4j.Log4j2;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.DependsOn;
import org.springframework.jms.annotation.JmsListener;
import org.springframework.stereotype.Service;

@Log4j2
@Service
@DependsOn({"firstJMSFactory", "secondJMSFactory"})
@ConditionalOnProperty(name = "maks.integration.server.on", havingValue = "true")
public class CloudMessageListener {

	// Separate named loggers, so traces from the two sources can be filtered apart.
	private static final Logger firstConsumerLog = LoggerFactory.getLogger("FirstActiveMQConsumer");
	private static final Logger secondConsumerLog = LoggerFactory.getLogger("SecondActiveMQConsumer");

	private final CloudEventProcessor cloudEventProcessor;

	public CloudMessageListener(CloudEventProcessor cloudEventProcessor) {
		this.cloudEventProcessor = cloudEventProcessor;
		log.trace("Start Events Consumer");
	}

	@JmsListener(containerFactory = "firstJMSFactory", destination = "${events.queue.name}", concurrency = "${events.connection.concurrency}")
	public void receiveFromFirst(Event event) {
		firstConsumerLog.trace("Received message from first ActiveMQ: {}", event);
		// Both listeners and all their concurrent consumers call the same processor, so process
		// can run on several threads at once.
		cloudEventProcessor.process(event);
	}

	@JmsListener(containerFactory = "secondJMSFactory", destination = "${events.queue.name}", concurrency = "${events.connection.concurrency}")
	public void receiveFromSecond(Event event) {
		secondConsumerLog.trace("Received message from second ActiveMQ: {}", event);
		cloudEventProcessor.process(event);
	}
}
