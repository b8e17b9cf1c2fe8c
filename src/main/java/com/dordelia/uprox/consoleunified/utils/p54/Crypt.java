/*
 * Encrypts and decrypts packet data with Bouncy Castle's GOST 28147-89 engine, one 8-byte block at
 * a time, with a fresh engine on each call. The engine expects a 32-byte key. encode covers the
 * whole array, while decode takes an offset and a length so it can read a span inside a larger
 * buffer.
 */
package com.dordelia.uprox.consoleunified.utils.p54;

import org.bouncycastle.crypto.engines.GOST28147Engine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Hex;

/**
 * Packet cipher: GOST 28147-89 on whole 8-byte blocks, each on its own (ECB). Bytes past the last
 * whole block are left out.
 */
public final class Crypt {
    public static final byte[] defaultEncryptionKey = Hex.decode("c87ffdf2152969777212dbd9f7bdf4f160265d37839c7c50c7b86e9983e8d0b2");

    private Crypt() {
    }

    public static byte[] encode(byte[] key, byte[] data) {
        return process(true, key, data, 0, data.length);
    }

    public static byte[] decode(byte[] key, byte[] data, int offset, int length) {
        return process(false, key, data, offset, length);
    }

    private static byte[] process(boolean encrypt, byte[] key, byte[] data, int offset, int length) {
        GOST28147Engine engine = new GOST28147Engine();
        engine.init(encrypt, new KeyParameter(key));
        // The length is rounded down to whole blocks: with a length of 21, out has 16 bytes and
        // the last 5 input bytes are not processed.
        byte[] out = new byte[length - length % 8];
        for (int i = 0; i < out.length; i += 8) {
            engine.processBlock(data, offset + i, out, i);
        }
        return out;
    }
}
