/*
 * Builds SIA text packets for events and heartbeats, and reads the server's text reply. The
 * constructor passes each raw property through SIAUtils. When encoding is on and the key is
 * accepted, it also keeps an AES encrypt/decrypt cipher pair. Every packet builder joins protocol
 * id, current packet number, account identification and a body. It then puts the CRC and length of
 * that joined string in front and wraps the result in LF…CR. The shared counter starts at 1 and
 * afterwards changes only through incrementPacketNumber, which callers must call between packets;
 * the builders only read it.
 */
package com.dordelia.uprox.consoleunified.services.utility.encoder;

import com.dordelia.uprox.consoleunified.domain.pojo.EncoderType;
import com.dordelia.uprox.consoleunified.domain.pojo.EventDTO;
import com.dordelia.uprox.consoleunified.domain.pojo.EventExtra;
import com.dordelia.uprox.consoleunified.services.utility.CSRResponse;
import com.dordelia.uprox.consoleunified.utils.AESUtility;
import com.dordelia.uprox.consoleunified.utils.CooridnateUtilsKt;
import com.dordelia.uprox.consoleunified.utils.SIAUtils;
import com.dordelia.uprox.consoleunified.utils.Tuple;

import java.time.ZoneId;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;

import static java.util.Locale.ROOT;

@Service
@Slf4j
public class SiaEncoderService extends AEncoderService{

    private final String siaRcvr;
    private final String siaPrefix;
    private final String siaFixedAccount;
    /**
     * True only when encoding was asked for and AESUtility returned a cipher pair; whenever it is
     * false, encoder and decoder are null.
     */
    private final Boolean useEncoding;
    private final Cipher encoder;
    private final Cipher decoder;
    private final ZoneId timeZone;
    /**
     * Read with get() by every builder, so two packets built without an increment between them
     * carry the same number.
     */
    private final AtomicInteger packetNumber = new AtomicInteger();


    public SiaEncoderService(
            @Value("${sia.encoding.on}") Boolean siaEncodingOn,
            @Value("${sia.encoding.key}") String siaEncodingKey,
            @Value("${sia.rcvr}") String siaRcvr,
            @Value("${sia.pref}") String siaPref,
            @Value("${sia.fixed.account}") String siaFixedAccount,
            @Value("${sia.zone.id.as.text}") String siaTimeZone,
            @Value("${remote.events.format}") String format) {
        // The log call below receives the raw property strings, except the zone, which it gets in
        // both raw and converted form.
        this.siaPrefix = SIAUtils.initiateSiaPrefix(siaPref);
        this.siaRcvr = SIAUtils.initiateSiaRCVR(siaRcvr);
        this.siaFixedAccount = SIAUtils.initiateFixedAccount(siaFixedAccount);
        this.timeZone = SIAUtils.initiateZone(siaTimeZone);

        logInfoToMain(format, timeZone, siaEncodingOn, siaPref, siaRcvr, siaFixedAccount, siaTimeZone);

        // Boolean.TRUE.equals treats a missing or null property as off. A rejected key (null from
        // initializeCipher) falls back to plain output instead of failing bean creation.
        if (Boolean.TRUE.equals(siaEncodingOn)) {
            Tuple<Cipher, Cipher> settings = AESUtility.initializeCipher(siaEncodingKey);
            if (settings != null) {
                this.useEncoding = true;
                this.encoder = settings.first;
                this.decoder = settings.second;
            } else {
                this.useEncoding = false;
                this.encoder = null;
                this.decoder = null;
            }
        } else {
            this.useEncoding = false;
            this.encoder = null;
            this.decoder = null;
        }
        // Numbering restarts at 1 for every new instance.
        initializePacketNumber();
    }

    private void logInfoToMain(String format, ZoneId zone,
                               Boolean siaEncodingOn, String siaPref,
                               String siaRcvr, String siaFixedAccount,
                               String siaTimeZone) {
        // Logs only when the configured remote format equals SIA_DC_09's string form; any other
        // format stays silent.
        if (EncoderType.SIA_DC_09.toString().equals(format)) {
            log.info("SIA configured successfully, encoding on {}, prefix {}, Rcvr {}, fixed account {}, " +
                            "zone before converting {}, zone after conferting {}",
                    siaEncodingOn, siaPref, siaRcvr, siaFixedAccount, siaTimeZone, zone);
        }
    }

    private void initializePacketNumber() {
        this.packetNumber.set(1);
    }

    @Override
    public String encodeEvent(@NonNull EventDTO event, boolean isSimple) {
        // Any type other than the three handled here is logged and turned into an empty string; no
        // exception is thrown.
        return switch (event.getType()) {
            case EVENT -> encodeStandardEvent(event);
            case INTERIOR_HEARTBEAT -> getInteriorHeartBeat();
            case HEARTBEAT -> {
                log.trace("Convert event to standard heartbeat {}", event);
                yield getStandardHeartBeat(event);
            }
            default -> {
                log.error("Should not receive such type {} for encode", event.getType());
                yield "";
            }
        };
    }

    private String encodeStandardEvent(EventDTO event) {
        // Encryption, when on, happens inside SIAUtils on the main body only. Extended data and
        // timestamp are added outside it.
        String mainBody = SIAUtils.getMessageMainBodyWithoutTimestamp(event, this.useEncoding, this.encoder, this.timeZone);
        String optionalExtendedData = buildOptionalExtendedData(event.getExtra());
        String timestamp = SIAUtils.formTimestamp(this.timeZone, event.getTimeOfEvent());
        String accountIdentification = getAccountIdentification(event.getAccount());
        String protocolId = SIAUtils.getProtocolId(this.useEncoding);
        String packetNumberStr = SIAUtils.getPacketNumber(packetNumber.get());
        // Order is protocol id, packet number, account, main body, extended data, timestamp. The
        // CRC and length just below cover exactly this string, so any change to the payload must
        // be made before them. Example: body "XYZ" becomes LF + crc("XYZ") + length("XYZ") + "XYZ"
        // + CR.
        String body = protocolId + packetNumberStr + accountIdentification + mainBody + optionalExtendedData + timestamp;
        // Uppercasing with the ROOT locale keeps the hex digits independent of the JVM's default
        // locale.
        String crc = SIAUtils.calculateCRC(body).toUpperCase(ROOT);
        String packetLength = SIAUtils.getPacketLength(body).toUpperCase(ROOT);
        String result = SIAUtils.getLF() + crc + packetLength + body + SIAUtils.getCR();
        log.trace("Converted SIA Event is: {}", result);

        return result;
    }

    /**
     * Emits at most one block: temperature wins over location, and a location counts only if
     * isValid() is true. Example: temperature 21 gives "[ITemperature 21C]", while a null extra or
     * no usable field gives "".
     */
    private String buildOptionalExtendedData(EventExtra extraData) {
        if (extraData == null)
            return "";
        if (extraData.getTemperature() != null) {
            return "[ITemperature " + extraData.getTemperature() + "C]";
        }
        if (extraData.getLocation() != null && extraData.getLocation().isValid()) {
            return CooridnateUtilsKt.convertToSIAFormat(extraData.getLocation());
        }
        return "";
    }

    @Override
    public String getInteriorHeartBeat() {
        String data = SIAUtils.getInteriorHeartbeatBody(useEncoding, encoder, timeZone);
        // Uses the heartbeat protocol id and the literal account "1001". getAccountIdentification
        // replaces that account with the fixed account whenever one is set.
        String body = SIAUtils.getHeartBeatProtocolId(this.useEncoding) +
                SIAUtils.getPacketNumber(packetNumber.get()) +
                this.getAccountIdentification("1001") +
                data;
        String crc = SIAUtils.calculateCRC(body).toUpperCase(ROOT);
        String packetLength = SIAUtils.getPacketLength(body).toUpperCase(ROOT);
        return SIAUtils.getLF() + crc + packetLength + body + SIAUtils.getCR();
    }

    @Override
    public String getStandardHeartBeat(@NonNull EventDTO event) {
        // A null account produces no packet at all, only an empty string.
        if (event.getAccount() == null) {
            return "";
        }
        String data = SIAUtils.getStandardHeartbeatBody(event.getAccount(), useEncoding, encoder, timeZone);
        // Unlike the interior heartbeat, this uses the standard protocol id and the event's own
        // account.
        String body = SIAUtils.getProtocolId(this.useEncoding) + SIAUtils.getPacketNumber(packetNumber.get()) + this.getAccountIdentification(event.getAccount()) + data;
        String crc = SIAUtils.calculateCRC(body).toUpperCase(ROOT);
        String packetLength = SIAUtils.getPacketLength(body).toUpperCase(ROOT);
        return SIAUtils.getLF() + crc + packetLength + body + SIAUtils.getCR();
    }

    //Account ID+"#"+Account Number
    public String getAccountIdentification(String account) {
        // A configured fixed account overrides every per-event account. Example: stored rcvr "R1",
        // prefix "L2", account "123" give "R1L2#123".
        if (this.siaFixedAccount == null) {
            return this.siaRcvr + this.siaPrefix + "#" + account;
        } else {
            return this.siaRcvr + this.siaPrefix + "#" + siaFixedAccount;
        }
    }

    /**
     * Only the first readBytes bytes are examined, and -1 maps straight to FAIL. Checks run in
     * order ACK, NAK, DUH, so a reply holding both ACK and NAK counts as OK. An empty or
     * unrecognised reply is also FAIL.
     */
    public CSRResponse decodeResponse(int readBytes, byte[] serverResponse) {
        if (readBytes == -1) {
            log.error("Received response with length -1");
            return CSRResponse.FAIL;
        }
        byte[] res = new byte[readBytes];
        System.arraycopy(serverResponse, 0, res, 0, readBytes);
        // Decoded with the platform default charset.
        String response = new String(res);
        log.trace("Response is: {}", response);
        if (response.contains("ACK")) {
            return CSRResponse.OK;
        } else if (response.contains("NAK")) {

            log.error("Problems with timestamp. Our timestamp is not synchronized with CSR. Response is: {}", response);
            // Only signals the caller; any resend is left to the code that receives
            // SHOULD_BE_RESENTED.
            return CSRResponse.SHOULD_BE_RESENTED;

        } else if (response.contains("DUH")) {
            log.error("CSR can't process our message. Response is: {}", response);
            return CSRResponse.FAIL;
        }
        return CSRResponse.FAIL;
    }

    public void incrementPacketNumber() {
        // Numbers run from 1 to 9999, then start at 1 again.
        int packet = packetNumber.incrementAndGet();
        // Example: from 9999 the increment yields 10000, which is replaced by 1.
        if (packet > 9999) {
            this.packetNumber.set(1);
        }
    }
}
