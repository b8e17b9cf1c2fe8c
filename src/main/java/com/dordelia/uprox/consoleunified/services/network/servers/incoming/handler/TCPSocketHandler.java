/*
 * Netty inbound handler for TCP device connections, marked Sharable so one instance can serve
 * every channel; it keeps no per-channel state. Each read buffer is copied to a byte array and
 * passed to MessageP54Handler with the remote address and a channel handler wrapping the context.
 * The buffer is then released.
 */
package com.dordelia.uprox.consoleunified.services.network.servers.incoming.handler;

import com.dordelia.uprox.consoleunified.services.network.servers.incoming.device.channel.TcpDeviceChannelHandler;
import com.dordelia.uprox.consoleunified.services.network.servers.incoming.helpers.InputProtocol;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.net.InetSocketAddress;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@ChannelHandler.Sharable
@Slf4j
@RequiredArgsConstructor
public class TCPSocketHandler extends ChannelInboundHandlerAdapter {

    private final MessageP54Handler messageP54Handler;

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        // The cast expects earlier pipeline stages to deliver a ByteBuf.
        ByteBuf byteBuf = (ByteBuf) msg;
        // This is the last handler, so the buffer is released here, also when handling throws.
        try {
            InetSocketAddress sender = (InetSocketAddress) ctx.channel().remoteAddress();

            // An exception thrown here still runs the finally block, then reaches exceptionCaught
            // through Netty, which closes the connection.
            messageP54Handler.handle(sender, ByteBufContentExtractor.getContent(byteBuf), InputProtocol.TCP, TcpDeviceChannelHandler.of(ctx));
        } finally {
            byteBuf.release();
        }
    }

    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) {
        // Flushes once at the end of a read batch, covering whatever was written to the channel
        // during channelRead.
        ctx.flush();
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        log.error("Exception in TCP handler | ", cause);
        // Any pipeline error ends this device's TCP connection.
        ctx.close();
    }
}
