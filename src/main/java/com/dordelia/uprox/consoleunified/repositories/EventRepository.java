package com.dordelia.uprox.consoleunified.repositories;

import com.dordelia.uprox.consoleunified.domain.entity.EventEntity;
import com.dordelia.uprox.consoleunified.domain.pojo.EventType;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

/**
 * Derived finders build their query from the method name, so renaming one changes its filter or
 * sort. GreaterThan and LessThan are strict: an event exactly at the given time is excluded. The
 * GreaterThanEqual/LessThanEqual window finders include both bounds.
 */
public interface EventRepository extends JpaRepository<EventEntity, Long> {


    /**
     * Get a list of events that were generated after and are of the types specified in the parameters.
     *
     * @param afterWhatDate      LocalDateTime
     * @param eventTypeContained List<EventType>
     * @return List<EventEntity>
     */
    List<EventEntity> findByTimeOfEventGreaterThanAndTypeInOrderByTimeOfEventAsc(LocalDateTime afterWhatDate, List<EventType> eventTypeContained);


    /**
     * Get a list of events that were generated before the time specified in the parameter.
     *
     * @param time LocalDateTime
     * @return List<EventEntity>
     */
    List<EventEntity> findByTimeOfEventLessThan(LocalDateTime time);


    /**
     * Get all events for time interval.
     *
     * @param start    LocalDateTime
     * @param end      LocalDateTime
     * @param pageable org.springframework.data.domain.Pageable
     * @return {@link Page<EventEntity>}
     */
    Page<EventEntity> findAllByTimeOfEventGreaterThanEqualAndTimeOfEventLessThanEqual(
            LocalDateTime start,
            LocalDateTime end,
            Pageable pageable);

    /**
     * Get first event in table (the oldest).
     *
     * @return {@link Optional <EventEntity>}
     */
    Optional<EventEntity> findFirstByOrderByIdAsc();


    /**
     * Get a list of events with id greater than and of the types specified in the parameters.
     *
     * @param minId              Long
     * @param eventTypeContained List<EventType>
     * @return List<EventEntity>
     */
    List<EventEntity> findByIdGreaterThanAndTypeInOrderByIdAsc(Long minId, List<EventType> eventTypeContained);


    /**
     * Inclusive time window limited to the given types, returned oldest first by event time.
     */
    Page<EventEntity> findAllByTimeOfEventGreaterThanEqualAndTimeOfEventLessThanEqualAndTypeInOrderByTimeOfEventAsc(
            LocalDateTime start,
            LocalDateTime end,
            List<EventType> eventTypes,
            Pageable pageable);

    /**
     * Same filter as above, but the order comes only from the sort carried by the pageable.
     */
    Page<EventEntity> findAllByTimeOfEventGreaterThanEqualAndTimeOfEventLessThanEqualAndTypeIn(
            LocalDateTime start,
            LocalDateTime end,
            List<EventType> eventTypes,
            Pageable pageable);


    /**
     * Delete heartbeat events of a device, keeping only the newest {@code offset} ones.
     */
    @Modifying
    @Transactional
    @Query(value = "    delete from main_events where id in (\n" +
            "            select id\n" +
            "            from main_events\n" +
            "            where device = :serial\n" +
            "              AND contact_id_type = 'HEARTBEAT'\n" +
            "            ORDER BY time_of_event DESC\n" +
            "            OFFSET :offset ROWS\n" +
            "        )\n", nativeQuery = true)
    Integer deleteHeartbeatAfterOffsetForDevice(@Param(value = "offset") Integer offset, @Param(value = "serial") Long serial);


    /**
     * Each device serial appears once. The query sets no order, so callers must not rely on one.
     */
    @Query(value = "select distinct(e.device) from EventEntity e")
    List<Long> findAllSerials();

}
