/*
 * JPA entity for table unique_version, whose single column, version, is also the primary key.
 * Lombok supplies the builder, the no-arg constructor, the static factory of(uniqueVersion) and
 * the accessors.
 */
package com.dordelia.uprox.consoleunified.domain.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Entity
@Builder
@NoArgsConstructor
@AllArgsConstructor(staticName = "of")
@Data
@Table(name = "unique_version")
public class UniqueVersionNumberEntity implements Serializable {
    private static final long serialVersionUID = 6283528904033219549L;

    @Id
    @Column(name = "version")
    private String uniqueVersion;

    /**
     * Equality is by exact runtime class plus equal version strings, and hashCode hashes that same
     * field, so the two stay consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UniqueVersionNumberEntity that = (UniqueVersionNumberEntity) o;
        return Objects.equals(uniqueVersion, that.uniqueVersion);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uniqueVersion);
    }
}
