/*
 * Persists one row of main_events and converts it to and from two inbound forms: an EventDTO, and
 * a cloud Event whose account is passed separately. Each of factory fills a different subset of
 * columns and stamps type and eventSource, so rows built by the two factories can be told apart.
 * getEventDTO turns a stored row back into an EventDTO and reparses the JSON extra column. Time is
 * held as a LocalDateTime read as UTC; compareTo orders it with nulls first, and
 * getTimeOfEventInMillis turns it back into epoch millis.
 */
package com.dordelia.uprox.consoleunified.domain.entity;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dordelia.uprox.consoleunified.domain.dto.Event;
import com.dordelia.uprox.consoleunified.domain.pojo.ContactIDType;
import com.dordelia.uprox.consoleunified.domain.pojo.EventDTO;
import com.dordelia.uprox.consoleunified.domain.pojo.EventExtra;
import com.dordelia.uprox.consoleunified.domain.pojo.EventSource;
import com.dordelia.uprox.consoleunified.domain.pojo.EventType;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.io.Serial;
import java.io.Serializable;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.lang.NonNull;

@Entity
@Table(name = "main_events")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor(staticName = "of")
public class EventEntity implements Serializable, Comparable<EventEntity>, Cloneable {
    @Serial
    private static final long serialVersionUID = 1707876319828135406L;

    /**
     * The database assigns this on insert, so it is null on any entity built by the factories
     * until it is saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    @Column(name = "time_of_event", nullable = false)
    private LocalDateTime timeOfEvent;

    @Column(name = "code")
    private Integer code;

    @Column(name = "device")
    private Long device;

    @Column(name = "device_account")
    private String account;

    @Column(name = "initiator")
    private String initiator;

    @Column(name = "initiator_index")
    private Integer initiatorIndex;

    @Column(name = "target")
    private String target;

    @Column(name = "target_index")
    private Integer targetIndex;

    @Column(name = "info")
    private String info;

    @Column(name = "info_value")
    private Long infoValue;

    @Column(name = "type")
    @Enumerated(value = EnumType.STRING)
    private EventType type;

    @Column(name = "destination")
    @Enumerated(value = EnumType.STRING)
    private EventSource eventSource;

    @Column(name = "event_q")
    private String q;

    @Column(name = "event_code")
    private String eventCode;

    @Column(name = "event_group")
    private String group;

    @Column(name = "event_zone")
    private String zone;

    @Column(name = "contact_id_type")
    @Enumerated(value = EnumType.STRING)
    private ContactIDType contactIdType;

    @Column(name = "extra")
    private String extra;

    /**
     * Copies the fields an EventDTO carries and tags the row SURGARD with the given source. The
     * code, initiator, target and info columns stay null.
     */
    public static EventEntity of(@NonNull final EventDTO eventDTO,
                                 @NonNull final EventSource eventSource) {
        return EventEntity.builder()
                .contactIdType(eventDTO.getType())
                .timeOfEvent(eventDTO.getTimeOfEvent())
                .device(eventDTO.getDevice())
                .account(eventDTO.getAccount())
                .q(eventDTO.getQ())
                .eventCode(eventDTO.getEventCode())
                .group(eventDTO.getGroup())
                .zone(eventDTO.getZone())
                .type(EventType.SURGARD)
                .eventSource(eventSource)
                .extra(EventExtra.writeExtraToString(eventDTO.getExtra()))
                .build();
    }

    /**
     * Builds a row from a cloud Event and always tags it EXTENDED and CLOUD. The account comes
     * from the argument, not the event, and the q, eventCode, group, zone and contactIdType
     * columns stay null.
     */
    public static EventEntity of(final Event event, String account) {
        EventEntity res = new EventEntity();
        // Epoch millis are read as UTC, so 1000 gives 1970-01-01T00:00:01. A missing timestamp
        // falls back to the current UTC time, because the column is non-nullable.
        if (event.getTimestamp() != null)
            res.setTimeOfEvent(Instant.ofEpochMilli(event.getTimestamp()).atZone(ZoneId.of("UTC")).toLocalDateTime());
        else res.setTimeOfEvent(LocalDateTime.now(ZoneOffset.UTC));
        res.setCode(event.getCode());
        res.setDevice(event.getDevice());
        res.setAccount(account);
        res.setInitiator(event.getInitiator());
        res.setInitiatorIndex(event.getInitiatorIndex());
        res.setTarget(event.getTarget());
        res.setTargetIndex(event.getTargetIndex());
        res.setInfo(event.getInfo());
        res.setInfoValue(event.getInfoValue());
        res.setType(EventType.EXTENDED);
        res.setEventSource(EventSource.CLOUD);
        res.setExtra(EventExtra.writeExtraToString(event.getExtra()));
        return res;
    }

    /**
     * Rebuilds an EventDTO from only the columns it has a place for; code, initiator, target, info
     * and the type and source tags are dropped.
     */
    public EventDTO getEventDTO() {

        EventExtra extraConverted = null;

        if (extra != null) {
            // Skips both a null column and the literal text null; either one leaves extra null in
            // the DTO.
            if (!"null".equals(extra)) {
                var objectMapper = new ObjectMapper();
                // Unknown JSON properties are ignored, so stored extras with fields that
                // EventExtra lacks still convert.
                objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                // Malformed JSON is swallowed, and the DTO gets a null extra instead of the
                // conversion failing.
                try {
                    JsonNode jsonNode = objectMapper.readTree(extra);
                    extraConverted = objectMapper.convertValue(jsonNode, EventExtra.class);
                } catch (JsonProcessingException ignored) {
                }
            }
        }

        return EventDTO.builder()
                .device(device)
                .account(account)
                .q(q)
                .eventCode(eventCode)
                .group(group)
                .zone(zone)
                .type(contactIdType)
                .timeOfEvent(timeOfEvent)
                .extra(extraConverted)
                .build();
    }

    /**
     * Orders by timeOfEvent with null times first: null against null gives 0, null against a time
     * gives -1, and a time against null gives 1. Otherwise the order is chronological.
     */
    @Override
    public int compareTo(@NonNull EventEntity o) {
        if(o.getTimeOfEvent() == null) return timeOfEvent == null ? 0 : 1;
        if(timeOfEvent == null) return -1;
        return timeOfEvent.compareTo(o.timeOfEvent);
    }

    /**
     * Reads the stored time as UTC, so a row built from timestamp 1000 returns 1000 again. A null
     * time yields 0.
     */
    public Long getTimeOfEventInMillis(){
        if(timeOfEvent == null)
            return 0L;
        return timeOfEvent.toInstant(ZoneOffset.UTC).toEpochMilli();
    }
    /**
     * Makes a shallow copy, id included. Every field is an immutable type, so the copy shares no
     * mutable state and equals the original.
     */
    @Override
    public EventEntity clone (){
        try{ return ( EventEntity )super.clone(); }
        catch( CloneNotSupportedException e ){ throw new AssertionError(); }
    }

    /**
     * Compares all 19 columns including id, so rows with identical content but different ids are
     * not equal. The instanceof test also accepts subclass instances.
     */
    @Override
    public boolean equals (Object o)
    {
        if( !( o instanceof EventEntity that ) ) return false;
        return Objects.equals( id, that.id ) && Objects.equals( timeOfEvent, that.timeOfEvent ) && Objects.equals( code, that.code ) && Objects.equals( device, that.device ) && Objects.equals( account, that.account ) && Objects.equals( initiator, that.initiator ) && Objects.equals( initiatorIndex, that.initiatorIndex ) && Objects.equals( target, that.target ) && Objects.equals( targetIndex, that.targetIndex ) && Objects.equals( info, that.info ) && Objects.equals( infoValue, that.infoValue ) && type == that.type && eventSource == that.eventSource && Objects.equals( q, that.q ) && Objects.equals( eventCode, that.eventCode ) && Objects.equals( group, that.group ) && Objects.equals( zone, that.zone ) && contactIdType == that.contactIdType && Objects.equals( extra, that.extra );
    }

    @Override
    public int hashCode ()
    {
        return Objects.hash( id, timeOfEvent, code, device, account, initiator, initiatorIndex, target, targetIndex, info, infoValue, type, eventSource, q, eventCode, group, zone, contactIdType, extra );
    }
}
