package com.dordelia.uprox.consoleunified.repositories;

import com.dordelia.uprox.consoleunified.domain.entity.PanelEntity;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * The interface Panel repository provide access to table with information about panels
 */
public interface PanelRepository extends JpaRepository<PanelEntity, Long> {
}
