/*
 * Transport-neutral contract for pushing raw bytes to one device and naming its protocol.
 */
package com.dordelia.uprox.consoleunified.services.network.servers.incoming.device.channel;

import com.dordelia.uprox.consoleunified.services.network.servers.incoming.helpers.InputProtocol;

public interface IDeviceChannelHandler {
    void sendToDevice(byte[] data);
    InputProtocol getProtocol();
}
