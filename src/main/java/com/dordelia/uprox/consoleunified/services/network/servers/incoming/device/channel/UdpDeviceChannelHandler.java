/*
 * Sends raw bytes to one device through a shared Netty UDP context, logging the target IP and the
 * payload in hex at trace level. Because a datagram channel has no fixed peer, every write carries
 * the stored device address.
 */
package com.dordelia.uprox.consoleunified.services.network.servers.incoming.device.channel;

import com.dordelia.uprox.consoleunified.services.network.servers.incoming.helpers.InputProtocol;
import com.dordelia.uprox.consoleunified.utils.BytesOperations;
import com.dordelia.uprox.consoleunified.utils.Lazy;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.socket.DatagramPacket;

import java.net.InetSocketAddress;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@RequiredArgsConstructor(staticName = "of")
public class UdpDeviceChannelHandler implements IDeviceChannelHandler {

    private final ChannelHandlerContext channelHandlerContext;
    private final InetSocketAddress deviceAddress;

    @Override
    public void sendToDevice(byte[] data) {
        log.trace("Send packet to device by UDP");
        // The first getAddress yields the InetAddress and the second yields its raw bytes, which
        // are formatted for the log.
        log.trace("Send to: {} ", Lazy.of(() -> BytesOperations.convertIpAddress(deviceAddress.getAddress().getAddress())));
        log.trace("Send data: {} ", Lazy.of(() -> BytesOperations.bytesToHex(data)));
        // Each call sends one datagram built from a copy of data, addressed to deviceAddress.
        channelHandlerContext.writeAndFlush(new DatagramPacket(Unpooled.copiedBuffer(data), deviceAddress));
    }

    @Override
    public InputProtocol getProtocol() {
        return InputProtocol.UDP;
    }
}
