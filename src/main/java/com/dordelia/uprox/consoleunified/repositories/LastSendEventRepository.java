/*
 * Stores LastSendEventEntity rows by Long id and reads the row with the highest id as the latest
 * one.
 */
package com.dordelia.uprox.consoleunified.repositories;

import com.dordelia.uprox.consoleunified.domain.entity.LastSendEventEntity;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface LastSendEventRepository extends JpaRepository<LastSendEventEntity, Long> {

    @Query("SELECT e FROM LastSendEventEntity e WHERE e.id = (SELECT MAX(e1.id) FROM LastSendEventEntity e1)")
    List<LastSendEventEntity> findWithMaxId();


    /**
     * Wraps the max-id query: a null or empty list gives an empty Optional, and otherwise the
     * first row is returned.
     */
    default Optional<LastSendEventEntity> findLast() {
        return Optional.ofNullable(this.findWithMaxId())
                .filter(list -> !list.isEmpty())
                .map(List::getFirst);
    }

}
