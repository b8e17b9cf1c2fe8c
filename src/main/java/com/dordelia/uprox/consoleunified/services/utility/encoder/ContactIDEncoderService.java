/*
 * Builds one-line text messages for events and heartbeats and reads the receiver's reply. Receiver
 * and line numbers come from configuration and are cut to a fixed width once, in the constructor.
 * Each message then starts with "5", those numbers and " 18", continues with the prefixed account
 * and the payload, and ends with the server-specific ending from IForwarderUtils. Interior
 * heartbeats are taken whole from IForwarderUtils.
 */
package com.dordelia.uprox.consoleunified.services.utility.encoder;

import com.dordelia.uprox.consoleunified.domain.pojo.EventDTO;
import com.dordelia.uprox.consoleunified.services.account.AccountPrefixProcessor;
import com.dordelia.uprox.consoleunified.services.utility.CSRResponse;
import com.dordelia.uprox.consoleunified.services.utility.IForwarderUtils;
import com.dordelia.uprox.consoleunified.utils.ASServerResponses;

import java.util.Locale;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class ContactIDEncoderService extends AEncoderService {

    private final AccountPrefixProcessor accountPrefixProcessor;
    private final HeartBeatConstants heartBeatConstants;
    private final IForwarderUtils forwarderUtils;
    private final String lineNumber;
    private final String receiverNumber;

    public ContactIDEncoderService(AccountPrefixProcessor accountPrefixProcessor, IForwarderUtils forwarderUtils, HeartBeatConstants heartBeatConstants,
                                   @Value("${surgard.line.number}") String lineNumber,
                                   @Value("${surgard.receiver.number}") String receiverNumber) {
        this.accountPrefixProcessor = accountPrefixProcessor;
        this.forwarderUtils = forwarderUtils;
        this.heartBeatConstants = heartBeatConstants;
        this.lineNumber = formLineNumber(lineNumber);
        this.receiverNumber = formReceiverNumber(receiverNumber);
    }

    @NonNull
    private String formReceiverNumber(String receiverNumber) {
        if (receiverNumber == null || receiverNumber.isEmpty()) {
            return "01";
        }
        if (receiverNumber.length() < 2) {
            return "0" + receiverNumber;
        }
        return receiverNumber.substring(0, 2);
    }

    @NonNull
    private String formLineNumber(String lineNumber) {
        if (lineNumber == null || lineNumber.isEmpty()) {
            return "0";
        } else {
            return "" + lineNumber.charAt(0);
        }
    }

    @Override
    public String encodeEvent(@NonNull EventDTO event, boolean isSimple) {
        // With receiver "01" and line "1", an event starts "5011 18"; then account, Q, event code,
        // group and zone are joined with no separators or padding added here.
        return "5" + receiverNumber + lineNumber + " 18" + accountPrefixProcessor.addAccountPrefixIfNeeded(event.getAccount()) + event.getQ() + event.getEventCode() + event.getGroup() + event.getZone() + forwarderUtils.getServerEnd();
    }

    @Override
    public String getInteriorHeartBeat() {
        return forwarderUtils.getSurgardInteriorHeartbeat();
    }

    @Override
    public String getStandardHeartBeat(@NonNull EventDTO eventDTO) {
        return heartbeatPattern(accountPrefixProcessor.addAccountPrefixIfNeeded(eventDTO.getAccount()), heartBeatConstants.getStandardHeartbeat());
    }

    private String heartbeatPattern(String account, String heartbeatSymbols) {
        // Unlike encodeEvent, the account is lower-cased here, and the heartbeat symbols are
        // followed by five zeros instead of group and zone.
        return "5" + receiverNumber + lineNumber + " 18" + account.toLowerCase(Locale.ROOT) + heartbeatSymbols + "00000" + forwarderUtils.getServerEnd();
    }

    public CSRResponse decodeResponse(int readCount, byte[] readCharArray) {
        // Both branches return OK: a read of -1 or a first byte other than ACK is only logged, so
        // callers never get FAIL from this encoder.
        if (readCount != -1 && readCharArray[0] == ASServerResponses.SIA_ACK) {
            return CSRResponse.OK;
        } else {
            log.warn("Does not receive ACK from AlarmStation but we will ignore it");
            return CSRResponse.OK;
        }
    }
}
