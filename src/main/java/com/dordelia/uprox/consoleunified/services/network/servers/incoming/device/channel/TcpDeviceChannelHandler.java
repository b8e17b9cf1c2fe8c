/*
 * Sends raw bytes to a device over the TCP connection behind the stored Netty context, logging the
 * peer address and the payload in hex at trace level. The protocol it reports is always TCP.
 */
package com.dordelia.uprox.consoleunified.services.network.servers.incoming.device.channel;

import com.dordelia.uprox.consoleunified.services.network.servers.incoming.helpers.InputProtocol;
import com.dordelia.uprox.consoleunified.utils.BytesOperations;
import com.dordelia.uprox.consoleunified.utils.Lazy;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@RequiredArgsConstructor(staticName = "of")
public class TcpDeviceChannelHandler implements IDeviceChannelHandler {

    private final ChannelHandlerContext channelHandlerContext;

    @Override
    public void sendToDevice(byte[] data) {
        log.trace("Send packet to device by TCP");
        // The address is logged only when both the channel and its remote address are non-null, so
        // the logging lambda cannot dereference null.
        if (channelHandlerContext.channel() != null
                && channelHandlerContext.channel().remoteAddress() != null) {
            log.trace("Send to {}", Lazy.of(() -> channelHandlerContext.channel().remoteAddress().toString()));
        }
        log.trace("Send data {} ", Lazy.of(() -> BytesOperations.bytesToHex(data)));
        // copiedBuffer copies the array, so the caller may reuse data afterwards. The future
        // returned by writeAndFlush is ignored, so a failed write is not reported to the caller.
        channelHandlerContext.writeAndFlush(Unpooled.copiedBuffer(data));
    }

    @Override
    public InputProtocol getProtocol() {
        return InputProtocol.TCP;
    }
}
