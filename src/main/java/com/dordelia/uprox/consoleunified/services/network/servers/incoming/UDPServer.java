/*
 * Runs a Netty UDP receiver as a Spring component that exists only when udp.server.work is "true".
 * A separate thread creates a worker group of the configured size, binds one datagram channel to
 * the configured ip and port with a UDPPacketHandler built around the injected MessageP54Handler,
 * and blocks until that channel closes. stop is reached from that thread's finally block and from
 * the container's shutdown callback, with null checks for fields not yet set.
 */
package com.dordelia.uprox.consoleunified.services.network.servers.incoming;

import com.dordelia.uprox.consoleunified.services.network.servers.incoming.handler.MessageP54Handler;
import com.dordelia.uprox.consoleunified.services.network.servers.incoming.handler.UDPPacketHandler;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.handler.logging.LoggingHandler;
import io.netty.util.internal.logging.InternalLoggerFactory;
import io.netty.util.internal.logging.Slf4JLoggerFactory;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@RequiredArgsConstructor
@Component
@Slf4j
@ConditionalOnProperty(name = "udp.server.work", havingValue = "true")
public class UDPServer {

    /**
     * Server port
     */
    @Value("${udp.server.port}")
    private final int serverPort;

    /**
     * Number threads for server
     */
    @Value("${udp.server.thread-pool-size}")
    private final int threadPoolSize;

    /**
     * Server ip
     */
    @Value("${server.ip}")
    private final String serverIp;

    private final MessageP54Handler messageDecodeHandler;

    private EventLoopGroup bossGroup;
    /**
     * Set by the start thread and read by stop on whichever thread calls it.
     */
    private EventLoopGroup workerGroup;
    private ChannelFuture future;

    @PostConstruct
    public void startServer() {
        // Binding and waiting for close block, so they run off the bean-initialization thread.
        new Thread(this::doStartServer).start();
    }

    @SneakyThrows
    private void doStartServer() {
        log.info("Starting UDP server at ip {} and port: {} with {} number of thread(s)", serverIp, serverPort, threadPoolSize);
        InternalLoggerFactory.setDefaultFactory(new Slf4JLoggerFactory());
        UDPPacketHandler udpPacketHandler = new UDPPacketHandler(messageDecodeHandler);
        // The datagram channel is registered to one event loop of this group; Netty reads a size
        // of 0 as its default size.
        workerGroup = new NioEventLoopGroup(threadPoolSize);
        try {
            Bootstrap bootstrap = new Bootstrap();
            // SO_BROADCAST enables broadcast datagrams on this socket.
            bootstrap.group(workerGroup)
                    .handler(new LoggingHandler())
                    .channel(NioDatagramChannel.class)
                    .option(ChannelOption.SO_BROADCAST, true)
                    .handler(udpPacketHandler);
            // Waits for the bind, throwing if it fails, and then for the channel to close; future
            // is assigned only after that close.
            future = bootstrap.bind(serverIp, serverPort).sync().channel().closeFuture().sync();
        } finally {
            // Releases the worker group after a close or a failed bind.
            stop();
        }
    }

    /**
     * Waits for the worker group to terminate, then for the channel's close future; the
     * awaitTermination call afterwards returns at once and only feeds the log line.
     */
    @PreDestroy
    public void stop() {
        try {
            if (workerGroup != null) {
                workerGroup.shutdownGracefully().sync();
            }
            if (future != null && future.channel() != null) {
                future.channel().closeFuture().sync();
            }
            if (workerGroup != null) {
                log.info("Stopping UDP server. Result: {}", workerGroup.awaitTermination(10, TimeUnit.SECONDS));
            }
            log.info("Server stopped");
        } catch (InterruptedException ex) {
            // An interrupt skips the remaining steps and is logged, not rethrown.
            log.error(ex.getMessage());
            log.error("Can't stop | ", ex);
        }
    }

}
