/*
 * Exposes read-only GET endpoints under /api/events that pass request parameters straight to
 * EventsGetterServiceImpl and wrap each returned list or count in a CustomResponse. Every handler
 * follows the same steps: log the inputs at trace level, make one service call, log the result,
 * then wrap it. The controller holds no state beyond the injected service, so calls need no
 * particular order. Date strings are handed on unparsed together with the pattern, which leaves
 * parsing to the service. Each endpoint declares the ApiKeyAuth scheme for the OpenAPI description
 * and allows cross-origin GET.
 */
package com.dordelia.uprox.consoleunified.rest;

import com.dordelia.uprox.consoleunified.rest.model.CustomResponse;
import com.dordelia.uprox.consoleunified.services.events.EventsGetterServiceImpl;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/events")
@AllArgsConstructor
@Tag(name = "events")
@Slf4j
public class EventsApiController {
    private final EventsGetterServiceImpl eventsService;

    /**
     * Serves GET /api/events/, and the trailing slash is part of the mapping. When date_format is
     * omitted, the pattern yyyy-MM-dd HH:mm:ss is sent to the service. The date parameter has no
     * default, so a request without it is rejected by Spring with a missing-parameter error before
     * this body runs.
     */
    @CrossOrigin(methods = {RequestMethod.GET})
    @GetMapping(value = {"/"})
    @SecurityRequirement(name = "ApiKeyAuth")
    @Operation(summary = "Get events that was received after exact date.")
    public CustomResponse<List<Map<String, Object>>> getEventsByLastTime(
            @Parameter(name = "date_format", description = "Date formatter", required = true)
            @RequestParam(value = "date_format", defaultValue = "yyyy-MM-dd HH:mm:ss") String dateFormat,
            @Parameter(name = "date", description = "Last event time", required = true)
            @RequestParam(value = "date") String date) {
        log.trace("Get events after exact time: {}, format: {}", date, dateFormat);
        List<Map<String, Object>> res = eventsService.getListOfEventsAfterExactTime(date, dateFormat);
        log.trace("Result of get events after exact time: {}", res);
        return new CustomResponse<>(res);
    }

    /**
     * Serves GET /api/events/by_id. The id is bound to a Long, so a missing or non-numeric value
     * fails binding before the body runs. Only the id reaches the service, while date_format is
     * read and logged here.
     */
    @CrossOrigin(methods = {RequestMethod.GET})
    @GetMapping(value = {"/by_id"})
    @SecurityRequirement(name = "ApiKeyAuth")
    @Operation(summary = "Get events that was received after exact id.")
    public CustomResponse<List<Map<String, Object>>> getEventsById(
            @Parameter(name = "date_format", description = "Date formatter", required = true)
            @RequestParam(value = "date_format", defaultValue = "yyyy-MM-dd HH:mm:ss") String dateFormat,
            @Parameter(name = "id", description = "Last event id", required = true)
            @RequestParam(value = "id") Long id) {
        log.trace("Get events after exact id: {}, format: {}", id, dateFormat);
        List<Map<String, Object>> res = eventsService.getListOfEventsAfterExactId(id);
        log.trace("Result of get events after exact id: {}", res);
        return new CustomResponse<>(res);
    }

    /**
     * Serves GET /api/events/diapason, a paged read of the range from dateFrom to dateTill. Page
     * size and page index default to 50 and 0, so a request giving only the two dates asks for the
     * first 50 events. Both are primitive ints, so a non-numeric value fails binding.
     */
    @CrossOrigin(methods = {RequestMethod.GET})
    @GetMapping(value = {"/diapason"})
    @SecurityRequirement(name = "ApiKeyAuth")
    @Operation(summary = "Get events that was received in dates diapason (including).")
    public CustomResponse<List<Map<String, Object>>> getEventsByDatesDiapason(
            @Parameter(name = "date_format", description = "Date formatter", required = true)
            @RequestParam(value = "date_format", defaultValue = "yyyy-MM-dd HH:mm:ss") String dateFormat,
            @Parameter(name = "dateFrom", description = "From date", required = true)
            @RequestParam(value = "dateFrom") String fromDate,
            @Parameter(name = "dateTill", description = "Till date", required = true)
            @RequestParam(value = "dateTill") String tillDate,
            @Parameter(name = "eventsCount", description = "Events count")
            @RequestParam(value = "eventsCount", required = false, defaultValue = "50") int eventsCount,
            @Parameter(name = "eventsPage", description = "Number of events page")
            @RequestParam(value = "eventsPage", required = false, defaultValue = "0") int eventsPage) {
        log.trace("Get events in diapason. Date from: {}, date till: {}, date format: {}, events count: {}, events page: {}",
                fromDate, tillDate, dateFormat, eventsCount, eventsPage);
        List<Map<String, Object>> res = eventsService.getListOfEventsInDiapason(fromDate, tillDate, dateFormat, eventsCount, eventsPage);
        log.trace("Result of get events in date diapason: {}", res);
        return new CustomResponse<>(res);
    }

    /**
     * This overload shares its Java name with the paged range handler but is mapped to its own
     * path, /api/events/diapason_count. It takes the same date inputs without paging and returns
     * one Long, which lets a client size its page loop. For example, a count of 120 with the
     * default page size of 50 means pages 0, 1 and 2.
     */
    @CrossOrigin(methods = {RequestMethod.GET})
    @GetMapping(value = {"/diapason_count"})
    @SecurityRequirement(name = "ApiKeyAuth")
    @Operation(summary = "Get count of events in dates diapason (including).")
    public CustomResponse<Long> getEventsByDatesDiapason(
            @Parameter(name = "date_format", description = "Date formatter", required = true)
            @RequestParam(value = "date_format", defaultValue = "yyyy-MM-dd HH:mm:ss") String dateFormat,
            @Parameter(name = "dateFrom", description = "From date", required = true)
            @RequestParam(value = "dateFrom") String fromDate,
            @Parameter(name = "dateTill", description = "Till date", required = true)
            @RequestParam(value = "dateTill") String tillDate) {
        log.trace("Get count of events in dates diapason. Date from: {}, date till: {}, date format: {}",
                fromDate, tillDate, dateFormat);
        Long res = eventsService.countOfEventsInDiapason(fromDate, tillDate, dateFormat);
        log.trace("Result of get count of events in date diapason: {}", res);
        return new CustomResponse<>(res);
    }
}
