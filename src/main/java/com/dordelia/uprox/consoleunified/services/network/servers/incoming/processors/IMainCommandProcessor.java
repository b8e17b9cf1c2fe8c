/*
 * Handles a device's OK and fail replies; CommandProcessorImpl delegates both here.
 */
package com.dordelia.uprox.consoleunified.services.network.servers.incoming.processors;

import com.dordelia.uprox.consoleunified.domain.p54.MessageP54;

public interface IMainCommandProcessor {
    void processOk(MessageP54 messageP54);

    void processFail(MessageP54 messageP54);
}
