/*
 * Spring Data JPA repository giving standard CRUD for UniqueVersionNumberEntity rows keyed by a
 * String id.
 */
package com.dordelia.uprox.consoleunified.repositories;

import com.dordelia.uprox.consoleunified.domain.entity.UniqueVersionNumberEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface UniqueVersionNumberRepository extends JpaRepository<UniqueVersionNumberEntity, String> {
}
