/*
 * Netty inbound handler for UDP datagrams, shared across the pipeline. SimpleChannelInboundHandler
 * releases each packet after channelRead0 returns, so there is no explicit release. Each
 * datagram's bytes and sender address go to MessageP54Handler with a channel handler bound to the
 * context and that sender, so replies return to the address the datagram came from.
 */
package com.dordelia.uprox.consoleunified.services.network.servers.incoming.handler;

import com.dordelia.uprox.consoleunified.services.network.servers.incoming.device.channel.UdpDeviceChannelHandler;
import com.dordelia.uprox.consoleunified.services.network.servers.incoming.helpers.InputProtocol;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.DatagramPacket;

import java.net.InetSocketAddress;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@ChannelHandler.Sharable
@Slf4j
@RequiredArgsConstructor
public class UDPPacketHandler extends SimpleChannelInboundHandler<DatagramPacket> {

    private final MessageP54Handler messageP54Handler;

    @Override
    protected void channelRead0(final ChannelHandlerContext ctx, final DatagramPacket packet) {
        byte[] data = ByteBufContentExtractor.getContent(packet.content());
        // The sender address is passed twice: once for logging and once so the channel handler
        // knows where to send replies.
        messageP54Handler.handle((InetSocketAddress) packet.sender(), data, InputProtocol.UDP, UdpDeviceChannelHandler.of(ctx, (InetSocketAddress) packet.sender()));
    }

    @Override
    public void channelReadComplete(final ChannelHandlerContext ctx) {
        ctx.flush();
    }

    @Override
    public void exceptionCaught(final ChannelHandlerContext ctx, final Throwable cause) {
        // Unlike the TCP handler, this one leaves the channel open, because the same datagram
        // channel receives from every sender.
        log.error("Exception in UDP handler | ", cause);
    }
}
