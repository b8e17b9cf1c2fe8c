/*
 * Runs a Netty TCP listener as a Spring component that exists only when tcp.server.work is "true".
 * A separate thread creates a one-thread accepting group and a worker group of the configured
 * size, binds to the configured ip and port, and blocks until the listening channel closes. Every
 * accepted connection's pipeline gets the same TCPSocketHandler instance, built around the
 * injected MessageP54Handler. stop is reached from that thread's finally block and from the
 * container's shutdown callback, so each of its steps checks for fields that were never set.
 */
package com.dordelia.uprox.consoleunified.services.network.servers.incoming;

import com.dordelia.uprox.consoleunified.services.network.servers.incoming.handler.MessageP54Handler;
import com.dordelia.uprox.consoleunified.services.network.servers.incoming.handler.TCPSocketHandler;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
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
@ConditionalOnProperty(name = "tcp.server.work", havingValue = "true")
public class TCPServer {

    /**
     * Server port
     */
    @Value("${tcp.server.port}")
    private final int serverPort;

    /**
     * Number threads for server
     */
    @Value("${tcp.server.thread-pool-size}")
    private final int threadPoolSize;

    /**
     * Server ip
     */
    @Value("${server.ip}")
    private final String serverIp;

    private final MessageP54Handler messageDecodeHandler;

    /**
     * These are written by the start thread and read by stop, which may run on the container's
     * thread; they stay null until the start thread reaches their assignment.
     */
    private EventLoopGroup bossGroup;
    private EventLoopGroup workerGroup;
    private ChannelFuture future;


    @PostConstruct
    public void startServer() {
        // The start sequence blocks until the channel closes, so it runs on its own thread and
        // bean initialization returns right away.
        new Thread(this::doStartServer).start();
    }

    /**
     * Lets the checked InterruptedException from the sync calls escape unchecked; the finally
     * block still runs stop.
     */
    @SneakyThrows
    private void doStartServer() {
        log.info("Starting TCP server at ip {} and port: {} with {} number of thread(s)", serverIp, serverPort, threadPoolSize);
        InternalLoggerFactory.setDefaultFactory(new Slf4JLoggerFactory());
        // The configured size applies to the worker group serving the connections; the one
        // listening channel needs a single accepting thread.
        bossGroup = new NioEventLoopGroup(1);
        // Netty treats a thread count of 0 as its default size, so a zero setting does not mean no
        // workers.
        workerGroup = new NioEventLoopGroup(threadPoolSize);
        var socketHandler = new TCPSocketHandler(messageDecodeHandler);
        try {
            ServerBootstrap b = new ServerBootstrap();
            // The LoggingHandler sits on the listening channel only; SO_BACKLOG caps the queue of
            // connections waiting to be accepted at 100, and keep-alive is set on each accepted
            // socket.
            b.group(bossGroup, workerGroup)
                    .channel(NioServerSocketChannel.class)
                    .handler(new LoggingHandler())
                    .option(ChannelOption.SO_BACKLOG, 100)
                    .childHandler(
                            new ChannelInitializer<SocketChannel>() {
                                @Override
                                public void initChannel(SocketChannel ch) {
                                    ChannelPipeline p = ch.pipeline();
                                    p.addLast(socketHandler);
                                }
                            })
                    .childOption(ChannelOption.SO_KEEPALIVE, true);
            // The first sync waits for the bind and throws if it fails; the second blocks until
            // the listening channel closes, so future is assigned only once the server has already
            // stopped.
            future = b.bind(serverIp, serverPort).sync().channel().closeFuture().sync();
        } finally {
            // Runs after a normal close and after a failed bind alike, releasing both groups.
            stop();
        }
    }

    /**
     * Shuts down the accepting group before the workers; each sync waits for that group to
     * terminate, so the later awaitTermination calls return at once and only report the final
     * state to the log.
     */
    @PreDestroy
    public void stop() {
        try {
            if (bossGroup != null) {
                bossGroup.shutdownGracefully().sync();
            }
            if (workerGroup != null) {
                workerGroup.shutdownGracefully().sync();
            }
            if (future != null && future.channel() != null) {
                future.channel().closeFuture().sync();
            }
            if (bossGroup != null) {
                log.info("Stopping TCP server boss group. Result: {}", bossGroup.awaitTermination(10, TimeUnit.SECONDS));
            }
            if (workerGroup != null) {
                log.info("Stopping TCP server worker group. Result: {}", workerGroup.awaitTermination(10, TimeUnit.SECONDS));
            }
            log.info("Server stopped");
        } catch (InterruptedException ex) {
            log.error(ex.getMessage());
            log.error("Can't stop | ", ex);
        }
    }

}
