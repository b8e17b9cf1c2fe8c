/*
 * Turns an EventEntity into a map that holds only the requested field names. Requested names that
 * match no key here are ignored. Most values are copied as they are. The event itself is encoded
 * with the SURGARD encoder, the time becomes epoch milliseconds, and the account gets its prefix
 * added back.
 */
package com.dordelia.uprox.consoleunified.services.converter;

import com.dordelia.uprox.consoleunified.domain.entity.EventEntity;
import com.dordelia.uprox.consoleunified.domain.pojo.EncoderType;
import com.dordelia.uprox.consoleunified.services.account.AccountPrefixProcessor;
import com.dordelia.uprox.consoleunified.services.utility.encoder.DeviceEventEncoder;

import java.time.ZoneOffset;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Slf4j
@Component
@AllArgsConstructor
public class EventConverter extends Converter<EventEntity> {

	private final DeviceEventEncoder eventEncoder;
	private final AccountPrefixProcessor accountPrefixProcessor;

	@Override
	public Map<String, Object> convert(EventEntity eventEntity, Collection<String> fields) {
		Map<String, Object> map = new HashMap<>();

		if (fields.contains("id")) {
			map.put("id", eventEntity.getId());
		}
		if (fields.contains("event")) {
			// A null EventDTO gives an empty string instead of throwing, so the other requested
			// fields are still produced.
			if (eventEntity.getEventDTO() == null) {
				log.error("Can't convert MainEventEntity because EventDTO is null. {}", eventEntity);
				map.put("event", "");
			} else {
				map.put("event", eventEncoder.encodeEvent(eventEntity.getEventDTO(), EncoderType.SURGARD, true));
			}
		}
		if (fields.contains("time_of_event")) {
			// The local time is read as UTC. For example, one second past the epoch gives 1000. A
			// null time throws a NullPointerException.
			map.put("time_of_event", eventEntity.getTimeOfEvent().toInstant(ZoneOffset.UTC).toEpochMilli());
		}
		if (fields.contains("code")) {
			map.put("code", eventEntity.getCode());
		}
		if (fields.contains("device")) {
			map.put("device", eventEntity.getDevice());
		}
		if (fields.contains("account")) {
			// Adds the prefix back through the same processor whose removeAccountPrefixIfNeeded
			// strips it when accounts are normalized.
			map.put("account", accountPrefixProcessor.addAccountPrefixIfNeeded(eventEntity.getAccount()));
		}
		if (fields.contains("initiator")) {
			map.put("initiator", eventEntity.getInitiator());
		}
		if (fields.contains("initiator_index")) {
			map.put("initiator_index", eventEntity.getInitiatorIndex());
		}
		if (fields.contains("target")) {
			map.put("target", eventEntity.getTarget());
		}
		if (fields.contains("target_index")) {
			map.put("target_index", eventEntity.getTargetIndex());
		}
		if (fields.contains("info")) {
			map.put("info", eventEntity.getInfo());
		}
		if (fields.contains("info_value")) {
			map.put("info_value", eventEntity.getInfoValue());
		}
		if (fields.contains("type")) {
			map.put("type", eventEntity.getType());
		}
		if (fields.contains("channel")) {
			// The output key "channel" is filled from the entity's eventSource.
			map.put("channel", eventEntity.getEventSource());
		}
		if (fields.contains("extra")) {
			map.put("extra", eventEntity.getExtra());
		}
		return map;
	}
}
