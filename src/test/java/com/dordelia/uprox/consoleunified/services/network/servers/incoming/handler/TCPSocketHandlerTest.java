/*
 * Feeds one three-byte buffer through the TCP handler in an embedded Netty channel and checks the
 * handler released it, so no buffer leaks on read.
 */
package com.dordelia.uprox.consoleunified.services.network.servers.incoming.handler;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import org.junit.jupiter.api.Test;

class TCPSocketHandlerTest {

    @Test
    void aReadBufferIsReleasedOnceHandled() {
        ByteBuf read = Unpooled.copiedBuffer(new byte[]{1, 2, 3});
        new EmbeddedChannel(new TCPSocketHandler(mock(MessageP54Handler.class))).writeInbound(read);
        assertThat(read.refCnt()).isZero();
    }
}
