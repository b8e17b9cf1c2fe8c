/*
 * Builds an AES/CBC cipher pair from a configured key and turns text into hex ciphertext. It also
 * has helpers to generate keys and Base64-encode them. Failures do not propagate: initializeCipher
 * returns null and encryptData returns its input unchanged.
 */
package com.dordelia.uprox.consoleunified.utils;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class AESUtility {

    private final static String ALGORITHM = "AES/CBC/NOPADDING";

    public static Tuple<Cipher, Cipher> initializeCipher(String password) {

        try {
            byte[] key;
            // The password must be non-null. A 16-character key is used as its ASCII bytes, and a
            // 32-character key is read as hex, two digits per byte. Both give 16 bytes, so
            // AES-128. Any other length goes to the IllegalArgumentException branch and yields
            // null.
            if (password.length() == 16) {
                key = password.getBytes(StandardCharsets.US_ASCII);
            } else if (password.length() == 32) {
                key = BytesOperations.convertHexStringToByteArray(password);
            } else {
                throw new IllegalArgumentException();
            }
            SecretKey secretKey = new SecretKeySpec(key, "AES");

            // Each cipher is set up once here and reused by later calls. With no padding, doFinal
            // accepts only input whose length is a multiple of 16 bytes.
            Cipher encrypt = Cipher.getInstance(ALGORITHM);
            encrypt.init(Cipher.ENCRYPT_MODE, secretKey, generateIv());
            Cipher decrypt = Cipher.getInstance(ALGORITHM);
            decrypt.init(Cipher.DECRYPT_MODE, secretKey, generateIv());
            return new Tuple<>(encrypt, decrypt);
        } catch (IllegalArgumentException ex) {
            log.error("Cant initialize encoding key is in wrong format. Not use encryption");
        } catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException | InvalidAlgorithmParameterException e) {
            log.error("Cant initialize encoding key is in wrong format. Not use encryption | ", e);
        }
        return null;
    }

    public static String encryptData(Cipher cipher, String data) {
        try {
            // Text is encoded as US-ASCII and the ciphertext returned as upper-case hex, two
            // characters per byte. On a block-size or padding error the original text comes back.
            byte[] encrypted = cipher.doFinal(data.getBytes(StandardCharsets.US_ASCII));
            return BytesOperations.bytesToHex(encrypted);
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            log.error("Cant initialize encoding key is in wrong format. Not use encryption | ", e);
            return data;
        }
    }

    /**
     * blockSize is the key length in bits handed to KeyGenerator, for example 128.
     */
    public static SecretKey generateKey(int blockSize) throws NoSuchAlgorithmException {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(blockSize);
        return generator.generateKey();
    }

    public static String getBase64AesKey(SecretKey secretKey) {
        return Base64.getEncoder().encodeToString(secretKey.getEncoded());

    }

    /**
     * Returns a 16-byte IV, the AES block length, and both ciphers use it.
     */
    public static IvParameterSpec generateIv() {
        byte[] iv = new byte[16];
        return new IvParameterSpec(iv);
    }
}
