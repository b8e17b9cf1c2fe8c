/*
 * Reads stored events of the two console web types from the event repository and turns them into
 * lists of field maps. Three queries fetch events after a timestamp, events after an id, and one
 * page of an inclusive time range, and a fourth counts that range. Date strings are parsed with
 * the caller's pattern. Each empty result becomes a new empty list rather than null.
 */
package com.dordelia.uprox.consoleunified.services.events;

import com.dordelia.uprox.consoleunified.domain.entity.EventEntity;
import com.dordelia.uprox.consoleunified.domain.pojo.EventType;
import com.dordelia.uprox.consoleunified.domain.pojo.Fields;
import com.dordelia.uprox.consoleunified.repositories.EventRepository;
import com.dordelia.uprox.consoleunified.services.converter.Converter;
import com.dordelia.uprox.consoleunified.services.utility.ClockUtilityKt;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
@Slf4j
public class EventsGetterServiceImpl {


    /**
     * Type filter shared by all four queries; events of any other type are never returned here.
     */
    private static final List<EventType> CONSOLE_WEB_TYPES = new ArrayList<>(Arrays.asList(EventType.EXTENDED,EventType.SURGARD));

    private final EventRepository eventRepository;
    private final Converter<EventEntity> converter;

    /**
     * The time is strictly later than the parsed one, so an event stamped exactly at date is left
     * out; results come oldest first.
     */
    public List<Map<String,Object>> getListOfEventsAfterExactTime(String date,String dateFormat)
    {
        LocalDateTime dateTime = ClockUtilityKt.getDateInFormat(date,dateFormat);
        List<EventEntity> events = eventRepository.findByTimeOfEventGreaterThanAndTypeInOrderByTimeOfEventAsc(dateTime,CONSOLE_WEB_TYPES);
        if(events == null || events.isEmpty()) {
            return new ArrayList<>();
        } else {
            return converter.convert(events, Fields.Event.DEFAULT_EVENT_FIELDS);
        }
    }

    /**
     * Ids are strictly greater than id and ascending, so passing the last id received fetches only
     * newer events.
     */
    public List<Map<String,Object>> getListOfEventsAfterExactId(Long id)
    {
        List<EventEntity> events = eventRepository.findByIdGreaterThanAndTypeInOrderByIdAsc(id,CONSOLE_WEB_TYPES);
        if(events == null || events.isEmpty()) {
            return new ArrayList<>();
        } else {
            return converter.convert(events, Fields.Event.DEFAULT_EVENT_FIELDS);
        }
    }


    public List<Map<String,Object>> getListOfEventsInDiapason(String fromDate, String tillDate, String dateFormat, int eventsCount, int eventsPage)
    {
        LocalDateTime start = ClockUtilityKt.getDateInFormat(fromDate,dateFormat);
        LocalDateTime end = ClockUtilityKt.getDateInFormat(tillDate,dateFormat);
        // Page numbers start at zero: eventsCount 50 with eventsPage 2 asks for rows 100 to 149 of
        // the ordered range. PageRequest rejects a negative page or a size below one.
        Pageable pageable = PageRequest.of(eventsPage,eventsCount);
        Page<EventEntity> events = eventRepository.findAllByTimeOfEventGreaterThanEqualAndTimeOfEventLessThanEqualAndTypeInOrderByTimeOfEventAsc(
                start,end,CONSOLE_WEB_TYPES,pageable);
        if(events.hasContent()) {
            return converter.convert(events.getContent(), Fields.Event.DEFAULT_EVENT_FIELDS);
        } else {
            return new ArrayList<>();
        }
    }


    public Long countOfEventsInDiapason(String fromDate, String tillDate, String dateFormat)
    {
        LocalDateTime start = ClockUtilityKt.getDateInFormat(fromDate,dateFormat);
        LocalDateTime end = ClockUtilityKt.getDateInFormat(tillDate,dateFormat);
        // A one-row page is enough, because the total comes from the page's count of all matching
        // rows, not from its content.
        Pageable pageable = PageRequest.of(0,1);
        Page<EventEntity> events = eventRepository.findAllByTimeOfEventGreaterThanEqualAndTimeOfEventLessThanEqualAndTypeIn(
                start,end,CONSOLE_WEB_TYPES,pageable);
        return events.getTotalElements();
    }

}
