/*
 * Encrypts and decrypts EEPROM contents with GOST 28147-89 in Bouncy Castle's GOFB gamma mode. A
 * 32-byte key and the 8-byte start vector held in StreamKey set up the gamma. Since the gamma is
 * XORed onto the data, the same key and vector decode what they encoded, and any data length
 * works.
 */
package com.dordelia.uprox.consoleunified.utils.p54;

import org.bouncycastle.crypto.engines.GOST28147Engine;
import org.bouncycastle.crypto.modes.GOFBBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.util.encoders.Hex;

/**
 * EEPROM file cipher: GOST 28147-89 in gamma mode with an 8-byte start vector; the output is as
 * long as the input.
 */
public final class CryptEEPROM {
    public static final byte[] defaultEncryptionKey = Hex.decode("4f081ff1e8a9a2e92f0926b03ac075664163b0226cd19b37f8d249d42399d63d");

    private CryptEEPROM() {
    }

    public static final class StreamKey {
        private final byte[] iv;

        public StreamKey(byte[] iv8) {
            // Cloning the vector means later changes to the caller's array do not change this
            // StreamKey.
            this.iv = iv8.clone();
        }
    }

    public static byte[] encodeWithGamma(byte[] key, StreamKey streamKey, byte[] data) {
        return process(true, key, streamKey, data);
    }

    public static byte[] decodeWithGamma(byte[] key, StreamKey streamKey, byte[] data) {
        return process(false, key, streamKey, data);
    }

    private static byte[] process(boolean encrypt, byte[] key, StreamKey streamKey, byte[] data) {
        // A new cipher on each call restarts the gamma from the start vector, so every call
        // encrypts or decrypts from the beginning of the keystream.
        GOFBBlockCipher cipher = new GOFBBlockCipher(new GOST28147Engine());
        cipher.init(encrypt, new ParametersWithIV(new KeyParameter(key), streamKey.iv));
        byte[] out = new byte[data.length];
        // One processBytes call over the whole array fills out, which is exactly as long as the
        // input.
        cipher.processBytes(data, 0, data.length, out, 0);
        return out;
    }
}
