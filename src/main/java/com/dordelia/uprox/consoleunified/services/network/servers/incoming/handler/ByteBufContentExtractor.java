package com.dordelia.uprox.consoleunified.services.network.servers.incoming.handler;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;

public final class ByteBufContentExtractor {
    private ByteBufContentExtractor() {
    }

    /**
     * Copies the readable bytes; the buffer's indexes stay and it is not released.
     */
    public static byte[] getContent(ByteBuf byteBuf) {
        return ByteBufUtil.getBytes(byteBuf);
    }
}
