/*
 * Contract for ioctl reply messages; IoctlReplyProcessorImpl dispatches them by sub-command.
 */
package com.dordelia.uprox.consoleunified.services.network.servers.incoming.processors;

import com.dordelia.uprox.consoleunified.domain.p54.MessageP54;

public interface IIoctlReplyProcessor {
    void processIoctlReply(MessageP54 messageP54);
}
