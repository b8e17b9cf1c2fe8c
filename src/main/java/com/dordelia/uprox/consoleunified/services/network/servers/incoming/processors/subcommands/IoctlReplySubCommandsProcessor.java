/*
 * Delivers three kinds of device reply to the code waiting for them: a session key, a session id
 * and an EEPROM read. Each handler copies fields out of the packet's info bytes and finds the
 * response subject. Session keys are looked up by device serial through SessionKeySubject; the
 * others use packet id and serial through DevicePacketsSubject. A new thread then waits briefly
 * for a subscriber, emits one map and completes the subject. A missing subject means no request is
 * waiting, and the reply is logged and dropped.
 */
package com.dordelia.uprox.consoleunified.services.network.servers.incoming.processors.subcommands;

import com.dordelia.uprox.consoleunified.domain.p54.MessageP54;
import com.dordelia.uprox.consoleunified.services.network.helpers.DevicePacketsSubject;
import com.dordelia.uprox.consoleunified.services.network.helpers.PacketKey;
import com.dordelia.uprox.consoleunified.services.network.helpers.SessionKeySubject;
import com.dordelia.uprox.consoleunified.utils.BytesOperations;
import com.dordelia.uprox.consoleunified.utils.Lazy;

import io.reactivex.subjects.Subject;

import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
@Log4j2
public class IoctlReplySubCommandsProcessor {

    private final static int COUNT_OF_REQUESTS_FOR_SUBSCRIBER = 50;
    private final DevicePacketsSubject devicePacketsSubject;
    private final SessionKeySubject sessionKeySubject;

    /**
     * The four key bytes sit at info offsets 3 to 6. They are copied into a new array, which the
     * published map carries.
     */
    public void processNotifySessionKey(MessageP54 messageP54) {
        byte[] logData = messageP54.getMessageP54Information().getInfo();
        byte[] sessionKey = new byte[4];
        // Use System.arraycopy to copy data from logData to sessionKey
        System.arraycopy(logData, 3, sessionKey, 0, 4);

        log.trace("Received session key {} from device {}", Lazy.of(() -> BytesOperations.bytesToHex(sessionKey)),
                  Lazy.of(() -> messageP54.getMessageP54Information().getUsn()));

        // Session-key replies are matched by device serial only, unlike the packet-id keyed
        // replies below.
        Subject<Map<String, Object>> subject = sessionKeySubject.getSubjectForResponse(messageP54.getMessageP54Information().getUsn());

        if (subject == null) {
            log.error("Received session key but nobody listen response");
            return;
        }

        Thread t = new Thread(() -> {
            Map<String, Object> map = new HashMap<>();
            map.put("session_key", sessionKey);

            subjectSubscriberWait(subject);

            subject.onNext(map);
            subject.onComplete();
        });
        t.start();
    }

    /**
     * The session id is the two bytes at info offsets 3 and 4, published under "session_id".
     */
    public void processReplySessionId(MessageP54 messageP54) {
        byte[] logData = messageP54.getMessageP54Information().getInfo();
        byte[] sessionId = new byte[2];
        sessionId[0] = logData[3];
        sessionId[1] = logData[4];

        log.trace("Received session id {} from device {}", Lazy.of(() -> BytesOperations.bytesToHex(sessionId)),
                  Lazy.of(() -> messageP54.getMessageP54Information().getUsn()));

        Subject<Map<String, Object>> subject = devicePacketsSubject.getSubjectForResponse(new PacketKey(messageP54.getPacketId(),
                                                                                                        messageP54.getMessageP54Information()
                                                                                                                  .getUsn()));

        if (subject == null) {
            log.error("Received session id but nobody listen response");
            return;
        }

        Thread t = new Thread(() -> {
            Map<String, Object> map = new HashMap<>();
            map.put("session_id", sessionId);

            subjectSubscriberWait(subject);

            subject.onNext(map);
            subject.onComplete();
        });
        t.start();
    }


    /**
     * After three leading bytes come a little-endian 16-bit address at offsets 3-4, a count byte
     * at 5, and data from offset 6 to the end. A 22-byte info gives 16 data bytes; info shorter
     * than 6 bytes makes the array length negative, and creating the array throws.
     */
    public void processReplyEEPROM(MessageP54 messageP54) {

        byte[] response = messageP54.getMessageP54Information().getInfo();

        short address = BytesOperations.convertByteArrayToShortBitOperation(response, 3, ByteOrder.LITTLE_ENDIAN);

        // count is passed on as received and is not compared with the data length.
        byte count = response[5];

        byte[] eeprom = new byte[response.length - 6];
        System.arraycopy(response, 6, eeprom, 0, eeprom.length);

        log.trace("Received EEPROM from device {}, packetId {}, address {}, count {}\n {} ",
                  Lazy.of(() -> messageP54.getMessageP54Information().getUsn()),
                  Lazy.of(messageP54::getPacketId),
                  address,
                  count,
                  Lazy.of(() -> BytesOperations.bytesToHex(eeprom)));

        Subject<Map<String, Object>> subject = devicePacketsSubject.getSubjectForResponse(new PacketKey(messageP54.getPacketId(),
                                                                                                        messageP54.getMessageP54Information()
                                                                                                                  .getUsn()));

        if (subject == null) {
            log.error("Received EEPROM but nobody listen response");
            return;
        }

        Thread t = new Thread(() -> {
            Map<String, Object> map = new HashMap<>();
            map.put("eeprom", eeprom);
            map.put("eeprom_address", address);
            // Besides the parsed fields, the whole raw info array is passed on under "info".
            map.put("eeprom_read", count);
            map.put("info", response);

            subjectSubscriberWait(subject);

            subject.onNext(map);
            subject.onComplete();
        });
        t.start();
    }

    /**
     * Waits up to COUNT_OF_REQUESTS_FOR_SUBSCRIBER sleeps of 10 ms for an observer. An interrupt
     * returns early, so the caller emits anyway; any other throwable ends the reply thread.
     */
    public void subjectSubscriberWait(Subject<Map<String, Object>> subject) {
        //We wait that somebody subscribe at this subject on 50 step to 10 ms = 0.5 second max
        int count = COUNT_OF_REQUESTS_FOR_SUBSCRIBER;
        while (!subject.hasObservers() && count > 0) {
            try {
                Thread.sleep(10);
                count--;
            } catch (InterruptedException e) {
                count--;
                return;
            } catch (Throwable e) {
                count--;
                throw e;
            }
        }
    }
}
