/*
 * Accepts an event entity for picture handling; it returns nothing, so callers get no result back.
 */
package com.dordelia.uprox.consoleunified.services.pictures;

import com.dordelia.uprox.consoleunified.domain.entity.EventEntity;

import org.springframework.lang.NonNull;

public interface IPicturesForwardingService {

    void putEventForProcessing(@NonNull EventEntity eventEntity);

}
