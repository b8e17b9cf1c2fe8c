/*
 * Per-message contract used by MessageP54Handler, which calls sendResponseForMessage on the
 * sender's channel and then processMessage for each decoded message.
 */
package com.dordelia.uprox.consoleunified.services.network.servers.incoming.processors;

import com.dordelia.uprox.consoleunified.domain.p54.MessageP54;
import com.dordelia.uprox.consoleunified.services.network.servers.incoming.device.channel.IDeviceChannelHandler;

public interface IMessageProcessorService {

    void sendResponseForMessage(MessageP54 messageP54, IDeviceChannelHandler deviceChannelHandler);

    void processMessage(MessageP54 messageP54);

}
