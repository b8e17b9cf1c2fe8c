/*
 * Maps rows of last_send, each pairing a database-generated id with a non-nullable timeOfLastEvent
 * timestamp. Lombok supplies accessors, a builder and a static of factory.
 */
package com.dordelia.uprox.consoleunified.domain.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.LocalDateTime;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Entity
@Table(name = "last_send")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor(staticName = "of")
public class LastSendEventEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    @Column(name = "time_of_last_event", nullable = false)
    private LocalDateTime timeOfLastEvent;


    /**
     * Equality and hash code use only id, so the timestamp is ignored, and two unsaved instances,
     * both with a null id, compare equal.
     */
    @Override
    public boolean equals (Object o)
    {
        if( this == o ) return true;
        if( o == null || getClass() != o.getClass() ) return false;
        LastSendEventEntity that = ( LastSendEventEntity ) o;
        return Objects.equals( id, that.id );
    }

    @Override
    public int hashCode ()
    {
        return Objects.hash( id );
    }
}
