/*
 * Builds the text pieces of SIA messages for the alarm receiver: protocol ids, the event or
 * heartbeat body, hex length, hex CRC and packet number. A body is "#account|code group zone]",
 * optionally followed by "[type data]", then a timestamp converted from UTC into the configured
 * zone. Callers prepend "[" to every body. When encoding is on, the body is prefixed with "|",
 * front-padded with random characters to a multiple of 16 and encrypted through AESUtility with
 * the caller's Cipher. The initiate* methods normalise configuration values to defaults.
 */
package com.dordelia.uprox.consoleunified.utils;

import com.dordelia.uprox.consoleunified.domain.pojo.EventDTO;
import com.dordelia.uprox.consoleunified.utils.p54.Crc16;

import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Random;

import javax.crypto.Cipher;

import lombok.extern.slf4j.Slf4j;

import org.springframework.lang.NonNull;

@Slf4j
public class SIAUtils {

    private SIAUtils() {

    }

    /**
     * The leading underscore is not a pattern letter, so it is printed literally before
     * hour:minute:second, followed by month-day-year.
     */
    private static final String TIMESTAMP_TEMPLATE = "_HH:mm:ss,MM-dd-yyyy";
    private static final DateTimeFormatter formatter = DateTimeFormatter.ofPattern(TIMESTAMP_TEMPLATE);
    /**
     * One shared generator supplies the random padding characters for every encrypted body.
     */
    private static final Random random = new Random();

    /**
     * Only a non-empty value starting with "R" is kept. A wrongly formatted, null or empty value
     * all become the empty string.
     */
    public static String initiateSiaRCVR(String siaRcvr) {
        if (siaRcvr != null && !siaRcvr.isEmpty()) {
            if (siaRcvr.startsWith("R")) {
                return siaRcvr;
            } else {
                log.warn("SIA RCVR: {} is in wrong format. Use default value.", siaRcvr);
                return "";
            }
        }
        return "";
    }

    /**
     * A prefix must start with "L". Anything else, including null or empty, falls back to "L0".
     */
    public static String initiateSiaPrefix(String siaPref) {
        if (siaPref != null && !siaPref.isEmpty()) {
            if (siaPref.startsWith("L")) {
                return siaPref;
            } else {
                log.error("SIA PREFIX: {} is in wrong format. Use default value.", siaPref);
                return "L0";
            }
        }
        return "L0";
    }


    /**
     * The leading asterisk marks an encrypted body; null is treated like false.
     */
    public static String getProtocolId(Boolean useEncoding) {
        if (Boolean.TRUE.equals(useEncoding)) {
            return "\"*ADM-CID\"";
        }
        return "\"ADM-CID\"";
    }

    public static String getLF() {
        return "" + (char) Integer.parseInt("0A", 16);
    }

    public static String getCR() {
        return "" + (char) Integer.parseInt("0D", 16);
    }

    /**
     * The "]" closes the "[" that callers add in front of the returned string.
     */
    private static String formData(@NonNull String account, @NonNull String eventCode, @NonNull String group, @NonNull String zone, @NonNull ZoneId timeZone,
                                   @NonNull LocalDateTime timestamp, String extraStringData, String stringDataType) {
        String data = "#" + account + "|" + eventCode + " " + group + " " + zone + "]";
        if (extraStringData != null && !extraStringData.isEmpty() && stringDataType != null) {
            data += "[" + stringDataType + extraStringData + "]";
        }
        return data + formTimestamp(timeZone, timestamp);
    }

    /**
     * The timestamp is read as a UTC wall-clock time and shifted to the same instant in zoneId. A
     * null timestamp means the current UTC time.
     */
    public static String formTimestamp(@NonNull ZoneId zoneId, LocalDateTime timestamp) {
        if (timestamp == null) {
            timestamp = LocalDateTime.now(ZoneOffset.UTC);
        }
        ZonedDateTime ldtUTC = timestamp.atZone(ZoneOffset.UTC);
        ZonedDateTime zdtInZone = ldtUTC.withZoneSameInstant(zoneId);
        return zdtInZone.format(formatter);
    }

    /**
     * The CRC is taken over the ASCII bytes and rendered as lower-case hex, fixed at four
     * characters.
     */
    public static String calculateCRC(@NonNull String body) {
        int crc16 = Crc16.calculate(body.getBytes(StandardCharsets.US_ASCII));
        return paddedStringWithZero(Integer.toHexString(crc16), 4);
    }

    /**
     * Short input is front-filled by printing the number 0 with width (length - body length). For
     * example, "1a" with length 4 uses "%02d%s" and gives "001a". Longer input keeps its last
     * characters, so "12345" becomes "2345".
     */
    private static String paddedStringWithZero(@NonNull String body, int length) {
        if (body.length() == length) {
            return body;
        } else if (body.length() > length) {
            return body.substring(body.length() - length);
        } else {
            return String.format("%0" + (length - body.length()) + "d%s", 0, body); //NOSONAR
        }
    }

    /**
     * The length is the body's character count in hex, for example 26 characters gives "001a".
     */
    public static String getPacketLength(@NonNull String body) {
        return paddedStringWithZero(Integer.toHexString(body.length()), 4);
    }

    /**
     * Unlike length and CRC, the packet number is decimal, for example 7 gives "0007".
     */
    public static String getPacketNumber(int packetNumber) {
        return paddedStringWithZero(String.valueOf(packetNumber), 4);
    }

    /**
     * An empty value is normalised to null, so callers test only for null.
     */
    public static String initiateFixedAccount(String fixedAccount) {
        if (fixedAccount != null && !fixedAccount.isEmpty()) {
            return fixedAccount;
        }
        return null;
    }

    /**
     * Null, empty or unparsable zone ids all fall back to UTC.
     */
    public static ZoneId initiateZone(String siaTimeZone) {
        try {
            if (siaTimeZone == null || siaTimeZone.isEmpty()) {
                return ZoneId.of("UTC");
            }
            return ZoneId.of(siaTimeZone);
        } catch (DateTimeException ex) {
            log.error("Can't initiate Zone by: {} | ", siaTimeZone, ex);
            return ZoneId.of("UTC");
        }
    }

    /**
     * The event code is prefixed with the revertQ value. No timestamp is appended here.
     */
    public static String getMessageMainBodyWithoutTimestamp(@NonNull EventDTO event, @NonNull Boolean useEncoding, @NonNull Cipher encoder,
                                                            @NonNull ZoneId zone) {
        String data = formDataWithoutTimestamp(event.getAccount(), event.getRevertQ() + event.getEventCode(),
                event.getGroup(), event.getZone(), event.getStringData(), event.getStringDataType());

        if (useEncoding) {
            data = "|" + data;
            data = addPadding(data);
            data = AESUtility.encryptData(encoder, data);
        }
        return "[" + data;
    }

    private static String formDataWithoutTimestamp(@NonNull String account, @NonNull String eventCode, @NonNull String group, @NonNull String zone,
                                                   String extraStringData, String stringDataType) {
        String data = "#" + account + "|" + eventCode + " " + group + " " + zone + "]";
        if (extraStringData != null && !extraStringData.isEmpty() && stringDataType != null) {
            data += "[" + stringDataType + extraStringData + "]";
        }
        return data;
    }

    private static String generateRandomPadd(int length) {
        final String paddingSymbols = "abcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(paddingSymbols.charAt(random.nextInt(paddingSymbols.length())));
        }
        return sb.toString();
    }

    /**
     * The body is only "]" plus the timestamp, with no account or event fields.
     */
    public static String getInteriorHeartbeatBody(@NonNull Boolean useEncoding, @NonNull Cipher encoder, @NonNull ZoneId zone) {
        String data = "]" + formTimestamp(zone, LocalDateTime.now(ZoneOffset.UTC));
        if (useEncoding) {
            data = addPadding("|" + data);
            data = AESUtility.encryptData(encoder, data);
        }
        return "[" + data;
    }

    /**
     * A standard heartbeat is event 1602 with group 00 and zone 000, stamped with the current
     * time.
     */
    public static String getStandardHeartbeatBody(String account, Boolean useEncoding, Cipher encoder, ZoneId timeZone) {
        String data = formData(account, "1602", "00", "000", timeZone, LocalDateTime.now(ZoneOffset.UTC), null, null);
        if (Boolean.TRUE.equals(useEncoding)) {
            data = "|" + data;
            data = addPadding(data);
            data = AESUtility.encryptData(encoder, data);
        }
        return "[" + data;
    }

    /**
     * padLength starts at 16 and drops until the total is a multiple of 16, so 1 to 16 random
     * characters are always prepended, never 0. For example, length 37 gets 11 characters, giving
     * 48, and length 32 gets 16.
     */
    private static String addPadding(@NonNull String data) {
        int padLength = 16;
        while ((data.length() + padLength) % 16 != 0) {
            padLength--;
        }
        data = generateRandomPadd(padLength) + data;
        return data;
    }

    /**
     * The heartbeat id is the NULL token, with the asterisk marking an encrypted body.
     */
    public static String getHeartBeatProtocolId(@NonNull Boolean useEncoding) {
        // if device doesn't support encoding platform respond with not crypted SIA packet
        if (useEncoding) {
            return "\"*NULL\"";
        }
        return "\"NULL\"";
    }

}
