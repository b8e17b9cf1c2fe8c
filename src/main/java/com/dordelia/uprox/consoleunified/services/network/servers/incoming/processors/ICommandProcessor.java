/*
 * Entry points for device command messages: heartbeat, OK reply, fail reply and ioctl reply, one
 * method for each.
 */
package com.dordelia.uprox.consoleunified.services.network.servers.incoming.processors;

import com.dordelia.uprox.consoleunified.domain.p54.MessageP54;

public interface ICommandProcessor {
    void processHeartbeat(MessageP54 messageP54);

    void processOk(MessageP54 messageP54);

    void processFail(MessageP54 messageP54);

    void processIoctlReply(MessageP54 messageP54);
}
