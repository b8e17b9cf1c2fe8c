/*
 * Turns event log notifications from a panel into DeviceEvents and hands them to
 * DeviceEventsService. Two formats are handled, and they differ only in account width, 2 bytes or
 * 4. Both read the log number as a 4 byte little-endian value at offset 4. Both then let
 * parseEvents walk fixed-size records starting at FIRST_LOG_POSITION. When the zone prefix setting
 * is on, each record's group and zone are rewritten by CmdReplyGroupZoneProcessor.
 */
package com.dordelia.uprox.consoleunified.services.network.servers.incoming.processors.subcommands;

import com.dordelia.uprox.consoleunified.domain.p54.MessageP54;
import com.dordelia.uprox.consoleunified.domain.p54.constants.CmdIoReplyConstants;
import com.dordelia.uprox.consoleunified.domain.pojo.ContactIDType;
import com.dordelia.uprox.consoleunified.domain.pojo.DeviceEvents;
import com.dordelia.uprox.consoleunified.domain.pojo.EventDTO;
import com.dordelia.uprox.consoleunified.services.network.servers.incoming.events.DeviceEventsService;
import com.dordelia.uprox.consoleunified.services.network.servers.incoming.processors.CmdReplyGroupZoneProcessor;
import com.dordelia.uprox.consoleunified.services.utility.ClockUtilityKt;
import com.dordelia.uprox.consoleunified.utils.BytesOperations;
import com.dordelia.uprox.consoleunified.utils.Tuple;
import com.dordelia.uprox.consoleunified.utils.Utils;

import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * class for process notify logs
 * - IO_NOTIFY_LOG
 * - IO_NOTIFY_LOG_EX1
 */
@Service
@RequiredArgsConstructor
@Log4j2
public class IoNotifyLogProcessor {
    private final DeviceEventsService deviceEventsService;
    /**
     * Read for every record in parseEvents; when true, the decoded group and zone are replaced by
     * the values from processZonePrefix.
     */
    @Value("${zone.prefix}")
    private final Boolean useZonePrefix;

    /**
     * No null checks here: decoding and forwarding expect a message with information and info
     * bytes present.
     */
    public void processIoNotifyLog(MessageP54 message) {
        DeviceEvents deviceEvents = decodeIoNotifyLog(message);
        deviceEventsService.processEvents(deviceEvents);
    }

    public void processIoNotifyLogEx1(MessageP54 messageP54) {
        DeviceEvents deviceEvents = decodeIoNotifyLogEx1(messageP54);
        deviceEventsService.processEvents(deviceEvents);
    }

    /**
     * Decodes an IO_NOTIFY_LOG_EX1 message, whose events carry a 4 byte account.
     * @param messageP54 incomming message from panel
     * @return DeviceEvents
     */
    public DeviceEvents decodeIoNotifyLogEx1(MessageP54 messageP54) {
        log.trace("Received Notify Log with 4 byte account");
        byte[] logEventDataFull = messageP54.getMessageP54Information().getInfo();
        // Reads the 4 bytes starting at index 4, low byte first; bytes 01 00 00 00 there give log
        // number 1.
        long logNumber = BytesOperations.convertByteArrayToLong(logEventDataFull, 4, 4, ByteOrder.LITTLE_ENDIAN);
        List<EventDTO> events = parseEvents(logEventDataFull, true, messageP54.getMessageP54Information().getUsn());

        return DeviceEvents.builder()
                .usn(messageP54.getMessageP54Information().getUsn())
                .logNumber(logNumber)
                .events(events)
                .build();
    }

    public DeviceEvents decodeIoNotifyLog(MessageP54 messageP54) {
        byte[] logEventDataFull = messageP54.getMessageP54Information().getInfo();
        long logNumber = BytesOperations.convertByteArrayToLong(logEventDataFull, 4, 4, ByteOrder.LITTLE_ENDIAN);

        List<EventDTO> events = parseEvents(logEventDataFull, false, messageP54.getMessageP54Information().getUsn());

        return DeviceEvents.builder()
                .usn(messageP54.getMessageP54Information().getUsn())
                .logNumber(logNumber)
                .events(events)
                .build();
    }

    /**
     * Parses the event records that follow the 8 byte header. Returns an empty list
     * as soon as a record with a zero account is found.
     * @param logEventDataFull raw log data
     * @param fourByteAccount true when the account takes 4 bytes instead of 2
     * @param usn device usn
     * @return parsed events
     */
    private List<EventDTO> parseEvents(byte[] logEventDataFull, boolean fourByteAccount, long usn) {
        // A 4 byte account adds 2 bytes to the account field, which shifts every later field and
        // the record length by 2.
        int addOffsetForAcc = 0;
        if (fourByteAccount) {
            addOffsetForAcc = 2;
        }
        List<EventDTO> events = new ArrayList<>(10);
        int recordLength = CmdIoReplyConstants.LOG_STEP + addOffsetForAcc;
        int readerPosition = CmdIoReplyConstants.FIRST_LOG_POSITION;
        // Only whole records are parsed. With data length FIRST_LOG_POSITION plus two record
        // lengths plus 1, two events are built and the trailing byte is left for the check after
        // the loop.
        while (readerPosition + recordLength <= logEventDataFull.length) {
            String account = BytesOperations.bytesToHex(logEventDataFull, readerPosition + CmdIoReplyConstants.LOG_ACCOUNT_POSITION, 2 + addOffsetForAcc, ByteOrder.BIG_ENDIAN);
            // The hex account is stripped of leading zeros and then fitted to a minimum of 4
            // characters, so short accounts end up with a uniform width.
            account = Utils.fitToMinSize(Utils.trimLeadingZeros(account), 4);
            // Also matches an empty string. A zero account in any record returns an empty list,
            // which drops the events already collected from earlier records too.
            if (account.matches("0*")) {
                log.trace("Skip events with 0 account from {}", usn);
                return Collections.emptyList();
            }
            // The two event bytes become 4 hex characters. The first is the qualifier and the
            // other three are the event code, so "1130" gives q "1" and event "130".
            String event = BytesOperations.bytesToHex(logEventDataFull, readerPosition + CmdIoReplyConstants.LOG_EVENT_POSITION + addOffsetForAcc, 2, ByteOrder.BIG_ENDIAN);
            String q = String.valueOf(event.charAt(0));
            event = event.substring(1, 4);
            // Group is read from one byte and zone from two, each converted to a string with its
            // own final width argument of 2 and 3.
            String group = BytesOperations.bytesToString(logEventDataFull, readerPosition + CmdIoReplyConstants.LOG_GROUP_POSITION + addOffsetForAcc, 1, ByteOrder.BIG_ENDIAN,2);
            String zone = BytesOperations.bytesToString(logEventDataFull, readerPosition + CmdIoReplyConstants.LOG_ZONE_POSITION + addOffsetForAcc, 2, ByteOrder.BIG_ENDIAN, 3);

            if (useZonePrefix) {
                // processZonePrefix also receives the qualifier and event code, so the rewritten
                // group and zone can depend on the event itself.
                Tuple<String, String> extendedZoneGroup = CmdReplyGroupZoneProcessor.processZonePrefix(q, event, zone, group, usn);
                group = extendedZoneGroup.first;
                zone = extendedZoneGroup.second;
            }

            // timeOfEvent is the time of decoding, not a time read from the record.
            events.add(EventDTO.builder()
                    .device(usn)
                    .account(account)
                    .q(q)
                    .eventCode(event)
                    .type(ContactIDType.EVENT)
                    .group(group)
                    .zone(zone)
                    .timeOfEvent(ClockUtilityKt.getCurrentDateTime())
                    .build());
            readerPosition += recordLength;
        }
        // Leftover bytes too few for a full record are only logged; the events parsed before them
        // are still returned.
        if (readerPosition < logEventDataFull.length) {
            log.trace("Skip truncated event record from {}", usn);
        }

        return events;
    }
}
