/*
 * Packs a DeviceEEPROM into an encrypted, checksummed byte file and unpacks such a file back into
 * a DeviceEEPROM. encodeEEPROM builds a 12-byte header, appends the EEPROM image and the
 * known-EEPROM block, takes the MD5 of that cleartext, encrypts it with CryptEEPROM keyed by the
 * first 8 MD5 bytes, and emits magic, then MD5, then ciphertext. decodeEEPROM reverses this. It
 * checks the magic, decrypts with the same MD5-derived key and recomputes the MD5 to reject
 * altered data. It then splits the body into two equal halves.
 */
package com.dordelia.uprox.consoleunified.utils;

import com.dordelia.uprox.consoleunified.domain.exceptions.ServiceErrorException;
import com.dordelia.uprox.consoleunified.domain.pojo.DeviceEEPROM;
import com.dordelia.uprox.consoleunified.utils.p54.CryptEEPROM;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import lombok.experimental.UtilityClass;
import lombok.extern.log4j.Log4j2;

@Log4j2
@UtilityClass
public class EEPROMUtils {

    private final int MD5_LENGTH = 16;
    private final int MD5_POSITION = 4;
    private final int HEADER_LENGTH = 11;
    private final byte[] FILE_MAGIC = new byte[]{(byte) 0xCC, 0x55, (byte) 0xBB, 0x77};

    public byte[] encodeEEPROM(DeviceEEPROM data) throws ServiceErrorException {
        if (data.getDeviceEepromKnown() == null || data.getDeviceEepromKnown().length == 0 || data.getDeviceAccount() == null || data.getDeviceSerial() == null || data.getDeviceType() == null)
            throw new ServiceErrorException("eeprom.empty");
        // Header layout is version at byte 0, device type at 2-3, account at 4-5 and serial at
        // 6-11. Byte 1 stays zero here and is ignored by decodeEEPROM.
        byte[] header = new byte[HEADER_LENGTH + 1]; //because of the file version we add 1 byte more
        header[0] = data.getFileVersion();
        System.arraycopy(data.getDeviceType(), 0, header, 2, 2);
        System.arraycopy(data.getDeviceAccount(), 0, header, 4, 2);
        System.arraycopy(data.getDeviceSerial(), 0, header, 6, 6);
        // The body is sized as twice the known block, so the EEPROM image must be exactly as long
        // as the known block; decodeEEPROM relies on this to split the halves. For example,
        // 256-byte blocks give 12 + 512 = 524 bytes.
        byte[] clearData = new byte[header.length + data.getDeviceEepromKnown().length * 2];
        //combine everything into clear data array
        System.arraycopy(header, 0, clearData, 0, header.length);
        System.arraycopy(data.getDeviceEeprom(), 0, clearData, header.length, data.getDeviceEeprom().length);
        System.arraycopy(data.getDeviceEepromKnown(), 0, clearData, header.length + data.getDeviceEeprom().length, data.getDeviceEepromKnown().length);
        //calculate md5
        final byte[] md5 = calculateMD5(clearData);
        //encrypt data
        final byte[] encryptedData = encryptEEPROM(clearData, md5);
        //now when we have the encrypted data
        byte[] res = new byte[FILE_MAGIC.length + MD5_LENGTH + encryptedData.length];
        //build final response, but first copy everything to res byte array
        System.arraycopy(FILE_MAGIC, 0, res, 0, FILE_MAGIC.length);//copy magic to indicate it we made the file
        System.arraycopy(md5, 0, res, FILE_MAGIC.length, md5.length);//copy md5
        System.arraycopy(encryptedData, 0, res, (FILE_MAGIC.length + MD5_LENGTH), encryptedData.length);//copy encrypted data
        return res;
    }

    public DeviceEEPROM decodeEEPROM(byte[] data) throws ServiceErrorException {
        // The file must be longer than 4 + 16 + 11 = 31 bytes before any slicing is attempted.
        if (data == null || data.length <= (FILE_MAGIC.length + MD5_LENGTH + HEADER_LENGTH))
            throw new ServiceErrorException("eeprom.empty");
        byte[] magic = Arrays.copyOfRange(data, 0, FILE_MAGIC.length);
        if (!Arrays.equals(magic, FILE_MAGIC)) {
            throw new ServiceErrorException("eeprom.data.corrupted");
        }
        byte[] md5 = new byte[MD5_LENGTH];
        // MD5_POSITION equals the magic length, so the digest is read from directly after the
        // magic.
        System.arraycopy(data, MD5_POSITION, md5, 0, MD5_LENGTH);

        byte[] encryptedData = new byte[data.length - magic.length - md5.length];

        System.arraycopy(data, MD5_POSITION + MD5_LENGTH, encryptedData, 0, encryptedData.length);
        // Throws eeprom.data.corrupted if the recomputed MD5 differs, so everything below works
        // only on verified cleartext.
        byte[] decryptedData = decryptMessage(encryptedData, md5);
        byte[] header = new byte[HEADER_LENGTH + 1];
        System.arraycopy(decryptedData, 0, header, 0, HEADER_LENGTH + 1);
        // For example, a 524-byte cleartext leaves 512 body bytes, which is 256 for each half. An
        // odd count cannot have come from encodeEEPROM.
        int eepromLength = decryptedData.length - HEADER_LENGTH - 1;//removing header
        if (eepromLength % 2 != 0) {
            throw new ServiceErrorException("eeprom.data.corrupted");
        }
        byte[] eeprom = new byte[eepromLength / 2];
        int position = HEADER_LENGTH + 1;
        System.arraycopy(decryptedData, position, eeprom, 0, eepromLength / 2);
        position += eepromLength / 2;
        byte[] eepromKnown = new byte[eepromLength / 2];
        System.arraycopy(decryptedData, position, eepromKnown, 0, eepromLength / 2);
        byte fileVersion = header[0];
        byte[] deviceType = Arrays.copyOfRange(header, 2, 4);
        byte[] account = Arrays.copyOfRange(header, 4, 6);
        // The serial runs to the end of the 12-byte header, six bytes as written by encodeEEPROM.
        byte[] serial = Arrays.copyOfRange(header, 6, header.length);
        return DeviceEEPROM
                .builder()
                .deviceAccount(account)
                .deviceEeprom(eeprom)
                .deviceEepromKnown(eepromKnown)
                .deviceSerial(serial)
                .fileVersion(fileVersion)
                .deviceType(deviceType).build();
    }

    /**
     * An empty ciphertext is rejected with IllegalArgumentException rather than
     * ServiceErrorException, so callers see a different exception type here.
     */
    private byte[] decryptMessage(byte[] messageEncrypted, byte[] md5) throws ServiceErrorException {
        if (messageEncrypted == null || messageEncrypted.length == 0) {
            throw new IllegalArgumentException("We can't decode empty message");
        }
        // The stream key is rebuilt from the first 8 bytes of the stored MD5, exactly as in
        // encryptEEPROM. A digest altered in the file therefore also decrypts with a wrong key and
        // then fails validateMD5.
        byte[] decrypted = CryptEEPROM.decodeWithGamma(CryptEEPROM.defaultEncryptionKey, new CryptEEPROM.StreamKey(Arrays.copyOfRange(md5, 0, 8)), messageEncrypted);
        validateMD5(md5, decrypted);
        return decrypted;
    }

    private void validateMD5(byte[] md5, byte[] decrypted) throws ServiceErrorException {
        byte[] md5check = calculateMD5(decrypted);
        if (!Arrays.equals(md5check, md5)) {
            throw new ServiceErrorException("eeprom.data.corrupted");
        }
    }

    /**
     * A missing MD5 provider is logged and turned into ServiceErrorException with code
     * md5.encoder.not.found.
     */
    private byte[] calculateMD5(byte[] data) throws ServiceErrorException {
        try {
            MessageDigest md;
            md = MessageDigest.getInstance("MD5");
            md.update(data);
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            log.error("Can't find algorithm | ", e);
            throw new ServiceErrorException("md5.encoder.not.found");
        }
    }

    /**
     * This mirrors decryptMessage and must use the same default key and the same 8 MD5 bytes, or
     * decoding will fail the MD5 check.
     */
    private byte[] encryptEEPROM(byte[] messageDecrypted, byte[] md5) {
        if (messageDecrypted == null || messageDecrypted.length == 0) {
            throw new IllegalArgumentException("We can't encode empty message");
        }
        return CryptEEPROM.encodeWithGamma(CryptEEPROM.defaultEncryptionKey, new CryptEEPROM.StreamKey(Arrays.copyOfRange(md5, 0, 8)),
                messageDecrypted);
    }
}
