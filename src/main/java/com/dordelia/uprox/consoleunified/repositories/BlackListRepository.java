/*
 * Spring Data JPA repository giving standard CRUD for BlackAccountEntity rows keyed by a String
 * id, with no queries of its own.
 */
package com.dordelia.uprox.consoleunified.repositories;

import com.dordelia.uprox.consoleunified.domain.entity.BlackAccountEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface BlackListRepository extends JpaRepository<BlackAccountEntity, String> {
}
