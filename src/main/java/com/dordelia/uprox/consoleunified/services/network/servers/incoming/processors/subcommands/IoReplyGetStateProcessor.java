/*
 * Turns a device's IO_REPLY_STATE packet into contact-ID events and answers the request that is
 * waiting for that packet. handleIoReplyState calls decodeIoReplyState, which looks up the panel
 * account and passes the info bytes to contactIdConverter. The converter walks the sections in a
 * fixed order: physical zones, logical zones, groups, a 32-bit trouble word, then GSM level. Each
 * section parser takes the current offset and returns the offset after its section, so they must
 * run in this order. The zone and group parsers shift packed state bytes of info in place, so
 * decoding consumes the array. After conversion, a separate thread pushes the log number to the
 * response subject keyed by packet id and device.
 */
package com.dordelia.uprox.consoleunified.services.network.servers.incoming.processors.subcommands;

import com.dordelia.uprox.consoleunified.domain.entity.EventEntity;
import com.dordelia.uprox.consoleunified.domain.p54.MessageP54;
import com.dordelia.uprox.consoleunified.domain.p54.MessageP54Information;
import com.dordelia.uprox.consoleunified.domain.p54.constants.IoReplyStateConstants;
import com.dordelia.uprox.consoleunified.domain.pojo.ContactIDType;
import com.dordelia.uprox.consoleunified.domain.pojo.DeviceEvents;
import com.dordelia.uprox.consoleunified.domain.pojo.EventDTO;
import com.dordelia.uprox.consoleunified.domain.pojo.EventSource;
import com.dordelia.uprox.consoleunified.services.black.list.IBlackListService;
import com.dordelia.uprox.consoleunified.services.network.helpers.DevicePacketsSubject;
import com.dordelia.uprox.consoleunified.services.network.helpers.PacketKey;
import com.dordelia.uprox.consoleunified.services.panel.PanelAccountHolder;
import com.dordelia.uprox.consoleunified.services.unifier.EventUnifierService;
import com.dordelia.uprox.consoleunified.services.utility.ClockUtilityKt;
import com.dordelia.uprox.consoleunified.utils.BytesOperations;
import com.dordelia.uprox.consoleunified.utils.Lazy;

import io.reactivex.subjects.Subject;

import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.stereotype.Service;

@Service
@Log4j2
@RequiredArgsConstructor
public class IoReplyGetStateProcessor {

    public final static String INITIAT_GET_STATE = "6356";
    //init zones and faults for new settings
    public final static String OBJECT_STATE_COMPLETE = "6621";

    public final static String INITIATE_EEPROM_READ = "6411";

    public final static String INITIATE_EEPROM_WRITE = "6412";

    private final static String GSTS_GSM_LEVEL = "6614";
    /**
     * Number of 10 ms sleeps subjectSubscriberWait allows before it publishes without a
     * subscriber.
     */
    private final static int COUNT_OF_REQUESTS_FOR_SUBSCRIBER = 50;
    private final DevicePacketsSubject devicePacketsSubject;
    private final EventUnifierService eventUnifierService;
    private final IBlackListService blackListService;
    private final PanelAccountHolder panelAccountHolder;

    /**
     * Maps a 2-bit logical zone state (0 to 3) to its four-character code. Key 4 is never a raw
     * state: processLZoneEvents chooses it when a logical zone reads 0 while the matching physical
     * zone is non-zero.
     */
    private final static Map<Byte, String> evtZone = Map.of(
            (byte) 0, "6424",
            (byte) 1, "6425",
            (byte) 2, "6426",
            (byte) 3, "6427",
            (byte) 4, "6428"
    );

    /**
     * Maps a 2-bit group state to its code; every value two bits can hold has an entry.
     */
    private final static Map<Byte, String> evtGroup = Map.of(
            (byte) 3, "6420",
            (byte) 2, "6421",
            (byte) 1, "6422",
            (byte) 0, "6423"
    );

    /**
     * Keys are single-bit masks tested against the 32-bit trouble word. Two masks share one code,
     * so when both bits are set the same event is added twice; the other trouble maps below follow
     * the same layout.
     */
    private final static Map<Integer, String> evtTamperTrouble = Map.of(
            1 << 5, "6430",
            1 << 14, "6431",
            1 << 6, "6432",
            1 << 15, "6432",
            1 << 27, "6617"
    );
    /**
     * processTamperTroubles adds this only when no tamper mask matches; each trouble map has such
     * a normal code.
     */
    private final static String TSTS_NORMA = "6429";

    private final static Map<Integer, String> evt220Trouble = Map.of(
            1, "6434",
            1 << 12, "6434",
            1 << 19, "6600"
    );

    private final static String PSTS_220_NORMA = "6433";


    private final static Map<Integer, String> evtAKBTrouble = Map.of(
            1 << 3, "6603",
            1 << 1, "6602",
            1 << 20, "6604",
            1 << 21, "6605",
            1 << 10, "6606"
    );
    private final static String BSTS_BAT_NORMA = "6601";


    private final static Map<Integer, String> evtTrouble = Map.of(
            1 << 13, "6608",
            1 << 8, "6609",
            1 << 4, "6611",
            1 << 7, "6612",
            1 << 9, "6612"
    );
    private final static String CSTS_NORMA = "6607";


    /**
     * A null result from decoding (no account for the device) stores nothing. Otherwise, unless
     * the panel's account is blacklisted, each event is saved and forwarded with source DIRECT, in
     * the order contactIdConverter produced them. Malformed info arrives here as
     * IllegalArgumentException.
     */
    public void handleIoReplyState(MessageP54 messageP54) {
        var evt = decodeIoReplyState(messageP54);
        if (evt != null) {
            //Check is account blocked
            if (blackListService.isBlocked(panelAccountHolder.getPanelAccount(evt.getUsn()))) {
                log.trace("Account of panel {} is blocked, skip event", evt.getUsn());
                return;
            }
            for (EventDTO e : evt.getEvents()) {
                eventUnifierService.saveAndForward(EventEntity.of(e, EventSource.DIRECT));
            }
        }
    }

    /**
     * Returns null only when the device serial has no panel account. The event list is built
     * before the reply thread starts, so a section marker mismatch throws before anything is
     * published to the waiting subject.
     */
    private DeviceEvents decodeIoReplyState(final MessageP54 messageP54) {

        final MessageP54Information messageP54Info = messageP54.getMessageP54Information();
        final long usn = messageP54Info.getUsn();
        final Optional<String> account = panelAccountHolder.getPanelAccount(usn);

        if (account.isEmpty()) {
            log.error("Account for panel: {} is empty we can't decode IoReplyState", usn);
            return null;
        }

        // Retrieve the info field
        final byte[] info = messageP54Info.getInfo();

        // A missing info array is rejected the same way as a malformed one. An array shorter than
        // the offsets read throws ArrayIndexOutOfBoundsException, which is not caught here.
        if (info == null) {
            throw new IllegalArgumentException("Illegal MessageP54Information for IO_REPLY_STATE");
        }

        List<EventDTO> events;

        try {

            log.trace("Handle IO_REPLY_STATE from device {} with info: {}", Lazy.of(() -> messageP54.getMessageP54Information().getUsn()),
                      Lazy.of(() -> BytesOperations.bytesToHex(info)));

            // Bytes 3 and 4 are copied out before conversion because contactIdConverter shifts
            // bytes of info in place; this copy is what the reply carries.
            final byte[] logNumber = {info[3], info[4]};
            log.trace("Log Number {}", Lazy.of(() -> BytesOperations.bytesToHex(logNumber)));

            //GET STATE CONVERT IN TO CONTACT ID

            events = contactIdConverter(info, account.get(), usn);
            //Separate thread
            Thread t = new Thread(() -> {
                // The reply is matched to the outgoing request by packet id and device serial; a
                // null subject means no request is waiting.
                Subject<Map<String, Object>> subject = devicePacketsSubject.getSubjectForResponse(new PacketKey(messageP54.getPacketId(), usn));

                if (subject == null) {
                    log.error("Received IO_REPLY_STATE but nobody listen response");
                    return;
                }

                Map<String, Object> map = new HashMap<>();
                map.put("get_state", logNumber);

                // Gives the requester about half a second to subscribe; after that the value is
                // emitted regardless.
                subjectSubscriberWait(subject);

                subject.onNext(map);
                // Completing the subject ends the exchange, so one map is delivered per reply.
                subject.onComplete();

            });

            t.start();

        } catch (IllegalAccessException e) {
            // Section parsers signal failures with the checked IllegalAccessException; it is
            // rethrown here as IllegalArgumentException.
            throw new IllegalArgumentException("Illegal MessageP54Information for IO_REPLY_STATE");
        }

        return DeviceEvents.builder().usn(usn).events(events).build();
    }

    /**
     * Sections follow each other in info with no gaps. Each step checks the section marker at the
     * given offset and returns the offset of the next marker. Physical zones produce no events
     * themselves; their states only change logical zone codes.
     */
    private List<EventDTO> contactIdConverter(byte[] info, String account, Long usn) throws IllegalAccessException {

        log.trace("Convert to contactID {}", Lazy.of(() -> BytesOperations.bytesToHex(info)));
        List<EventDTO> res = new ArrayList<>();

        int currentPosition = validateZones(info);
        currentPosition = validateAndProcessLZones(info, account, usn, res, currentPosition);

        currentPosition = validateAndProcessGroups(info, account, usn, res, currentPosition);

        currentPosition = validateAndProcessTroubles(info, account, usn, res, currentPosition);

        validateAndProcessGsmLevel(info, account, usn, res, currentPosition);

        return res;
    }


    /**
     * Checks the physical-zone marker and skips the section: marker, count and first zone number,
     * then two bits per zone rounded up to whole bytes. For 10 zones, 20 bits need ceil(2.5) = 3
     * bytes, so the result is the start offset plus 3 header bytes plus 3.
     */
    private int validateZones(byte[] info) throws IllegalAccessException {

        int currentPosition = IoReplyStateConstants.PPK_STS_PZONE_POSITION;
        if (info[currentPosition++] != IoReplyStateConstants.PPK_STS_PZONE) {
            log.error("Error with handle IO_REPLY_STATE command PPK_STS_PZONE_POSITION Illegal");
            throw new IllegalAccessException("Error with handle IO_REPLY_STATE command");
        }

        //Count of zones
        int zoneCount = info[currentPosition++] & 0xFF;
        log.trace("Zones count {}", zoneCount);

        byte firstZoneNumber = info[currentPosition++];
        log.trace("First Zone number {}", firstZoneNumber);

        byte countByteOfZones = (byte) Math.ceil((zoneCount * 2.0) / 8);

        return currentPosition + countByteOfZones;
    }


    /**
     * Unpacks the first zoneCount 2-bit physical states from the fixed offset in
     * IoReplyStateConstants, not from a running offset. Zone i lives in byte i/4. The low two bits
     * are read, then the byte is shifted right by two, so four consecutive zones take bits 0-1,
     * 2-3, 4-5 and 6-7 of one byte, and the source bytes are altered.
     */
    private byte[] extractZoneStates(byte[] info, int zoneCount) {
        byte[] zoneConditional = new byte[zoneCount];
        for (int i = 0; i < zoneConditional.length; i++) {
            zoneConditional[i] = (byte) (info[IoReplyStateConstants.PPK_STS_PZONE_FIRST_ZONE_BYTE + i / 4] & 3);
            // The arithmetic shift fills the top bits with the sign bit. That has no effect,
            // because only the low two bits are read before moving to the next byte.
            info[IoReplyStateConstants.PPK_STS_PZONE_FIRST_ZONE_BYTE + i / 4] >>= 2;
        }
        return zoneConditional;
    }

    /**
     * Same layout as the physical section: marker, count, first logical zone number, then packed
     * 2-bit states. Emits one event per logical zone and returns the offset after the packed
     * bytes.
     */
    private int validateAndProcessLZones(byte[] info, String account, Long usn, List<EventDTO> res, int currentPosition) throws IllegalAccessException {

        if (info[currentPosition++] != IoReplyStateConstants.PPK_STS_LZONE) {
            log.error("Error with handle IO_REPLY_STATE command PPK_STS_LZONE");
            throw new IllegalAccessException("Error with handle IO_REPLY_STATE command");
        }

        int lZoneCount = info[currentPosition++] & 0xFF;
        log.trace("LZone count {}", lZoneCount);
        byte countByteOfLZones = (byte) Math.ceil((lZoneCount * 2.0) / 8);
        byte firstLZoneNumber = info[currentPosition++];
        log.trace("First LZone number {}", firstLZoneNumber);

        processLZoneEvents(info, account, usn, res, lZoneCount, firstLZoneNumber, currentPosition);

        log.trace("End of zones processing");
        return currentPosition + countByteOfLZones;
    }


    /**
     * Physical and logical zones are paired by index i. Logical state 0 with physical state 2
     * gives evtZone key 4; logical state 3 gives key 3 whatever the physical state. With first
     * logical number 1, index 4 becomes zone "005", always in group "00".
     */
    private void processLZoneEvents(byte[] info, String account, Long usn, List<EventDTO> res, int lZoneCount, byte firstLZoneNumber, int currentPosition) throws IllegalAccessException {
        // The physical count is read again from its fixed offset because validateZones returns
        // only the next offset.
        int zoneCount = info[IoReplyStateConstants.PPK_STS_PZONE_COUNT_POSITION] & 0xFF;
        byte[] zoneConditional = extractZoneStates(info, zoneCount);
        for (int i = 0; i < lZoneCount; i++) {

            byte lZoneState = (byte) (info[currentPosition + i / 4] & 3);
            String eventCode;
            if (lZoneState == 0 && i < zoneConditional.length && zoneConditional[i] != 0) {
                eventCode = evtZone.get((byte) 4);
            } else {
                eventCode = evtZone.get(lZoneState);
            }

            String zoneNumber = BytesOperations.intToStringWithZeros(firstLZoneNumber + i, 3);
            addContactIdEvent(res, account, eventCode, "00", zoneNumber, usn);
            // Shifting after use brings the next zone's two bits to the bottom, consuming the
            // logical bytes of info.
            info[currentPosition + i / 4] >>= 2;
        }
    }

    /**
     * The group section has no first-number byte: marker, count, then packed 2-bit states, with
     * one event per group.
     */
    private int validateAndProcessGroups(byte[] info, String account, Long usn, List<EventDTO> res, int currentPosition) throws IllegalAccessException {

        if (info[currentPosition++] != IoReplyStateConstants.PPK_STS_GROUP) {
            log.error("Error with handle IO_REPLY_STATE command PPK_STS_GROUP");
            throw new IllegalAccessException("Error with handle IO_REPLY_STATE command");
        }

        int groupCount = info[currentPosition++] & 0xFF;
        log.trace("Groups count {}", groupCount);

        byte countByteOfGroup = (byte) Math.ceil((groupCount * 2.0) / 8);

        processGroupEvents(info, account, usn, res, groupCount, currentPosition);

        log.trace("End of groups processing");

        return currentPosition + countByteOfGroup;
    }

    private void processGroupEvents(byte[] info, String account, Long usn, List<EventDTO> res, int groupCount, int currentPosition) throws IllegalAccessException {
        for (int i = 0; i < groupCount; i++) {
            byte groupState = (byte) (info[currentPosition + i / 4] & 3);
            String eventCode = evtGroup.get(groupState);
            // Groups are numbered from 1 whatever the packet says, and the same number is reused
            // as a three-digit zone, so index 0 gives group "01" and zone "001".
            String groupNumber = BytesOperations.intToStringWithZeros(i + 1, 2);
            String zoneNumber = BytesOperations.intToStringWithZeros(i + 1, 3);
            addContactIdEvent(res, account, eventCode, groupNumber, zoneNumber, usn);
            info[currentPosition + i / 4] >>= 2;
        }
    }

    /**
     * Trouble section: marker, then a count byte that is only logged, then a 4-byte big-endian
     * word that all four trouble categories test. The returned offset skips exactly those four
     * bytes.
     */
    private int validateAndProcessTroubles(byte[] info, String account, Long usn, List<EventDTO> res, int currentPosition) throws IllegalAccessException {

        if (info[currentPosition++] != IoReplyStateConstants.PPK_STS_TROUBLE) {
            log.error("Error with handle IO_REPLY_STATE command PPK_STS_TROUBLE");
            throw new IllegalAccessException("Error with handle IO_REPLY_STATE command");
        }

        byte troubleCount = info[currentPosition++];
        log.trace("Trouble count {}", troubleCount);
        int troubleConditional = BytesOperations.convertByteArrayToInt(info, currentPosition, 4, ByteOrder.BIG_ENDIAN);
        log.trace("Trouble Condition {}", troubleConditional);

        // Each category adds its matching trouble events, or its normal code if none match, so
        // this block adds at least four events. Example: a word of 33 (bits 0 and 5) gives one
        // tamper trouble, one power trouble, and the battery and communication normal codes.
        processTamperTroubles(account, usn, res, troubleConditional);
        processPowerTroubles(account, usn, res, troubleConditional);
        processBatteryTroubles(account, usn, res, troubleConditional);
        processCommunicationTroubles(account, usn, res, troubleConditional);

        log.trace("End with troubles");

        return currentPosition + 4;
    }

    /**
     * Map.of iteration order is unspecified, so when several bits match, the order of the
     * resulting events is not fixed.
     */
    private void processTamperTroubles(String account, Long usn, List<EventDTO> res, int troubleConditional) throws IllegalAccessException {
        boolean troubleFound = false;
        for (Map.Entry<Integer, String> entry : evtTamperTrouble.entrySet()) {
            if ((troubleConditional & entry.getKey()) != 0) {
                log.trace("Trouble with tamper key {} {}", Lazy.of(entry::getKey), Lazy.of(entry::getValue));
                troubleFound = true;
                addContactIdEvent(res, account, entry.getValue(), "00", "000", usn);
            }
        }

        if (!troubleFound) {
            log.trace("No Tamper errors put event with code {}", TSTS_NORMA);
            addContactIdEvent(res, account, TSTS_NORMA, "00", "000", usn);
        }
    }

    private void processPowerTroubles(String account, Long usn, List<EventDTO> res, int troubleConditional) throws IllegalAccessException {
        boolean troubleFound = false;
        for (Map.Entry<Integer, String> entry : evt220Trouble.entrySet()) {
            if ((troubleConditional & entry.getKey()) != 0) {
                log.trace("Trouble with 220V power {} {}", Lazy.of(entry::getKey), Lazy.of(entry::getValue));
                troubleFound = true;
                addContactIdEvent(res, account, entry.getValue(), "00", "000", usn);
            }
        }

        if (!troubleFound) {
            log.trace("No 220V power errors put event with code {}", PSTS_220_NORMA);
            addContactIdEvent(res, account, PSTS_220_NORMA, "00", "000", usn);
        }
    }

    private void processBatteryTroubles(String account, Long usn, List<EventDTO> res, int troubleConditional) throws IllegalAccessException {
        boolean troubleFound = false;
        for (Map.Entry<Integer, String> entry : evtAKBTrouble.entrySet()) {
            if ((troubleConditional & entry.getKey()) != 0) {
                log.trace("Trouble with battery {} {}", Lazy.of(entry::getKey), Lazy.of(entry::getValue));
                troubleFound = true;
                addContactIdEvent(res, account, entry.getValue(), "00", "000", usn);
            }
        }

        if (!troubleFound) {
            log.trace("No battery troubles put event with code {}", BSTS_BAT_NORMA);
            addContactIdEvent(res, account, BSTS_BAT_NORMA, "00", "000", usn);
        }
    }

    private void processCommunicationTroubles(String account, Long usn, List<EventDTO> res, int troubleConditional) throws IllegalAccessException {
        boolean troubleFound = false;
        for (Map.Entry<Integer, String> entry : evtTrouble.entrySet()) {
            if ((troubleConditional & entry.getKey()) != 0) {
                log.trace("Communication trouble {} {}", Lazy.of(entry::getKey), Lazy.of(entry::getValue));
                troubleFound = true;
                addContactIdEvent(res, account, entry.getValue(), "00", "000", usn);
            }
        }

        if (!troubleFound) {
            log.trace("No communication troubles put event with code {}", CSTS_NORMA);
            addContactIdEvent(res, account, CSTS_NORMA, "00", "000", usn);
        }
    }

    /**
     * Last section: marker, then one level byte. No offset is returned because nothing follows.
     */
    private void validateAndProcessGsmLevel(byte[] info, String account, Long usn, List<EventDTO> res, int currentPosition) throws IllegalAccessException {
        if (info[currentPosition++] != IoReplyStateConstants.PPK_STS_GSM_LEVEL) {
            log.trace("Error with handle IO_REPLY_STATE command PPK_STS_GSM_LEVEL");
            throw new IllegalAccessException("Error with handle IO_REPLY_STATE command");
        }
        // Assigning the byte to an int keeps its sign, so bytes of 128 and above arrive as
        // negative levels.
        int gsmLevel = info[currentPosition];

        int zone = calculateGsmZone(gsmLevel);
        addContactIdEvent(res, account, GSTS_GSM_LEVEL, "00", BytesOperations.intToStringWithZeros(zone, 3), usn);

        log.trace("End with GSM level");
    }

    /**
     * Buckets the level in steps of five: 12 gives 2 and 29 gives 5, while 30 would give 6 and is
     * lowered to 5, so levels 0 to 30 map to 0 to 5. Any level of 31 or more maps to 0.
     */
    private int calculateGsmZone(int gsmLevel) {
        int zone = 0;
        if (gsmLevel < 31) {
            zone = gsmLevel / 5;
            if (zone == 6) {
                zone--;
            }
        }
        return zone;
    }

    /**
     * Polls hasObservers until a subscriber appears or the attempts run out. An interrupt ends the
     * wait early and the caller still publishes; any other throwable propagates out of the reply
     * thread.
     */
    private void subjectSubscriberWait(Subject<Map<String, Object>> subject) {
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

    /**
     * Splits the four-character code: the first character becomes q and the next three become the
     * event code, so a shorter string makes substring throw. The timestamp is taken when the event
     * is built, not from the packet.
     */
    private void addContactIdEvent(List<EventDTO> res, String account, String event, String group, String zone, Long usn) throws IllegalAccessException {
        log.trace("Create contactID acc: {}, event: {}, group:{}, zone:{}", account, event, group, zone);

        // A null account or event aborts the whole decode, which handleIoReplyState sees as
        // IllegalArgumentException.
        if (account == null || event == null) {
            log.error("Can't create contact ID without account and event");
            throw new IllegalAccessException("Error with handle IO_REPLY_STATE command");
        }

        res.add(EventDTO
                        .builder()
                        .device(usn)
                        .timeOfEvent(ClockUtilityKt.getCurrentDateTime())
                        .account(account)
                        .q(event.substring(0, 1))
                        .eventCode(event.substring(1, 4))
                        .group(group)
                        .zone(zone)
                        .type(ContactIDType.EVENT)
                        .build()
        );
    }
}
