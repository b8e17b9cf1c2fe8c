/*
 * Sends control commands to panels over a queued packet channel and blocks until each panel
 * replies. Most public operations first resolve the panel's serial (usn) from an account, or the
 * account from the serial, through panelAccountHolder. Each request takes a packet id from
 * packetHelper, builds and encrypts a command, and passes it to sendRequest. sendRequest queues
 * the bytes in packetsForSending and waits for a reply map on a subject keyed by packet id and
 * usn. processResponseErrors then requires the expected key in that map. EEPROM contents move in
 * blocks of up to 120 bytes, and several commands are first recorded as events through
 * eventUnifierService.
 */
package com.dordelia.uprox.consoleunified.services.network.backcommands;

import com.dordelia.uprox.consoleunified.domain.entity.EventEntity;
import com.dordelia.uprox.consoleunified.domain.exceptions.DataValidationException;
import com.dordelia.uprox.consoleunified.domain.exceptions.NoSuchEntityException;
import com.dordelia.uprox.consoleunified.domain.exceptions.ServiceErrorException;
import com.dordelia.uprox.consoleunified.domain.exceptions.p54.ErrorKey;
import com.dordelia.uprox.consoleunified.domain.exceptions.p54.ValidationException;
import com.dordelia.uprox.consoleunified.domain.p54.ReceiveEvent;
import com.dordelia.uprox.consoleunified.domain.p54.commands.AArmCtlCommand;
import com.dordelia.uprox.consoleunified.domain.p54.commands.ArmDisableCtlCommand;
import com.dordelia.uprox.consoleunified.domain.p54.commands.ArmEnableCtlCommand;
import com.dordelia.uprox.consoleunified.domain.p54.commands.ChangeServerIpAndPortCommand;
import com.dordelia.uprox.consoleunified.domain.p54.commands.FirmwareUploadKeyCommand;
import com.dordelia.uprox.consoleunified.domain.p54.commands.GetEEPROMCommand;
import com.dordelia.uprox.consoleunified.domain.p54.commands.GetSessionIdCommand;
import com.dordelia.uprox.consoleunified.domain.p54.commands.GetSessionKeyCommand;
import com.dordelia.uprox.consoleunified.domain.p54.commands.GetStateCommand;
import com.dordelia.uprox.consoleunified.domain.p54.commands.IoKeyCommitEEPROMCommand;
import com.dordelia.uprox.consoleunified.domain.p54.commands.RemoteArmCommand;
import com.dordelia.uprox.consoleunified.domain.p54.commands.SetEEPROMCommand;
import com.dordelia.uprox.consoleunified.domain.p54.commands.SetTextCommand;
import com.dordelia.uprox.consoleunified.domain.p54.constants.DeviceEEPROMSize;
import com.dordelia.uprox.consoleunified.domain.p54.constants.DeviceType;
import com.dordelia.uprox.consoleunified.domain.pojo.ContactIDType;
import com.dordelia.uprox.consoleunified.domain.pojo.DeviceEEPROM;
import com.dordelia.uprox.consoleunified.domain.pojo.EventDTO;
import com.dordelia.uprox.consoleunified.domain.pojo.EventSource;
import com.dordelia.uprox.consoleunified.rest.model.FirmwareUploadInfo;
import com.dordelia.uprox.consoleunified.rest.model.ServerInfo;
import com.dordelia.uprox.consoleunified.rest.model.ServersInfo;
import com.dordelia.uprox.consoleunified.services.account.AccountPrefixProcessor;
import com.dordelia.uprox.consoleunified.services.filewriter.IFileWriterService;
import com.dordelia.uprox.consoleunified.services.network.helpers.DevicePacketsSubject;
import com.dordelia.uprox.consoleunified.services.network.helpers.IDevicePacketHelper;
import com.dordelia.uprox.consoleunified.services.network.helpers.PacketKey;
import com.dordelia.uprox.consoleunified.services.network.helpers.SessionKeySubject;
import com.dordelia.uprox.consoleunified.services.network.servers.incoming.processors.subcommands.IoReplyGetStateProcessor;
import com.dordelia.uprox.consoleunified.services.panel.IPanelTypeService;
import com.dordelia.uprox.consoleunified.services.panel.PanelAccountHolder;
import com.dordelia.uprox.consoleunified.services.panel.PanelStatusTracker;
import com.dordelia.uprox.consoleunified.services.unifier.EventUnifierService;
import com.dordelia.uprox.consoleunified.services.utility.ClockUtilityKt;
import com.dordelia.uprox.consoleunified.utils.BytesOperations;
import com.dordelia.uprox.consoleunified.utils.EEPROMUtils;
import com.dordelia.uprox.consoleunified.utils.Lazy;

import io.reactivex.subjects.Subject;

import jakarta.annotation.PostConstruct;

import java.beans.ConstructorProperties;
import java.io.UnsupportedEncodingException;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Lombok generates a constructor over the final fields, and ConstructorProperties gives their
 * parameter names in declaration order, so adding or reordering a final field means changing this
 * list too.
 */
@Service
@Slf4j
@RequiredArgsConstructor(onConstructor = @__(@ConstructorProperties({
        "panelStatusTracker",
        "accountPrefixProcessor",
        "panelAccountHolder",
        "panelTypeService",
        "fileWriterService",
        "eventUnifierService",
        "packetHelper",
        "packetsForSending",
        "devicePacketsSubject",
        "backCommandsValidationService",
        "sessionKeySubject"
})))
public class BackCommandsServiceImpl implements IBackCommandsService {

    // Maximum bytes per Get or Set EEPROM request; the length is cast to a signed byte, which
    // holds values up to 127.
    private final static int EEPROM_BLOCK_SIZE = 120;

    private final PanelStatusTracker panelStatusTracker;
    private final AccountPrefixProcessor accountPrefixProcessor;
    private final PanelAccountHolder panelAccountHolder;
    private final IPanelTypeService panelTypeService;
    private final IFileWriterService fileWriterService;
    private final EventUnifierService eventUnifierService;
    // Supplies the packet id for each outgoing request; the same id is used inside the command and
    // in the PacketKey that the reply is matched on.
    private final IDevicePacketHelper packetHelper;
    // Outgoing queue per panel usn; sendRequest puts the encrypted bytes here rather than writing
    // to a socket itself.
    private final IPacketsForSending packetsForSending;
    // Holds one reply subject per PacketKey; sendRequest creates it before sending and removes it
    // when done.
    private final DevicePacketsSubject devicePacketsSubject;
    private final IBackCommandsValidationService backCommandsValidationService;
    // Carries the second-stage reply of the session key exchange, keyed only by panel usn, so only
    // one key exchange per panel can be waited on at a time.
    private final SessionKeySubject sessionKeySubject;

    // This server's own serial, read from the server.usn property; builder-based commands put it
    // in their usn field, while queueing and reply matching use the panel's usn.
    @Value("${server.usn}")
    private long serverUsn;

    // Source of the 4-byte server keys made by generateServerKey.
    private final Random random = new SecureRandom();

    // Runs once after injection and registers this service with panelAccountHolder, so the holder
    // can call back into it; until then the holder has no reference to it.
    @PostConstruct
    public void initOtherServices() {
        panelAccountHolder.setBackCommandsService(this);
    }

    // Performs one round trip and returns the raw session id bytes from the reply's session_id
    // entry; remoteArm, armManagement, changeServersInfo and sendText call it before their own
    // command.
    @Override
    public byte[] getSessionId(Long usn) throws ServiceErrorException {
        var packetId = packetHelper.getOncomingPacketIdForDevice(usn);
        var encryptedInfo = GetSessionIdCommand.builder()
                .usn(this.serverUsn)
                .packetId(packetId)
                .build().getEncryptedMessage();
        log.trace("Send Get Session Id command");
        var res = sendRequest(encryptedInfo, packetId, usn);
        // Throws if the panel did not answer, answered with an error, or left out session_id, so
        // the cast below only sees a map that has the key.
        processResponseErrors(res, "session_id", usn);
        try {
            // A session_id value of another type ends in ClassCastException, which is turned into
            // a plain ServiceErrorException.
            var sessionId = (byte[]) res.get("session_id");
            log.trace("Received SessionId: {}", Lazy.of(() -> BytesOperations.bytesToHex(sessionId)));
            return sessionId;
        } catch (ClassCastException ex) {
            log.error("Received not valid response for get session id {}", res);
            throw new ServiceErrorException();
        }
    }

    // Two-stage exchange: the panel first acknowledges the request with bol_response on the packet
    // channel, then sends the key separately through sessionKeySubject. The random server key from
    // the caller goes into the request, and the returned panel key is used together with it in the
    // firmware upload and EEPROM commit commands.
    @Override
    public byte[] getSessionKey(final Long usn, final byte[] serverKey) throws ServiceErrorException {
        var packetId = packetHelper.getOncomingPacketIdForDevice(usn);
        var encryptedInfo = GetSessionKeyCommand.builder()
                .serverKey(serverKey)
                .usn(this.serverUsn)
                .packetId(packetId)
                .build().getEncryptedMessage();
        // Taken before the request is sent. It is removed after the 30 second wait whether a reply
        // came or not, and also when the first stage fails.
        var subject = sessionKeySubject.getSubject(usn);

        // Written from inside the subscriber callback and read after the blocking call returns; it
        // stays null if the device never sends the key.
        AtomicReference<Map<String, Object>> resFromSubject = new AtomicReference<>();
        try {
            log.trace("Send Get Session Key command");
            var response = sendRequest(encryptedInfo, packetId, usn);

            // If this first stage fails, the exception skips the wait below, but the finally block
            // still removes the subject.
            processResponseErrors(response, "bol_response", usn);

            // Blocks the calling thread until the subject terminates or 30 seconds pass without an
            // item. On timeout only a log is written, and the null result is rejected afterwards.
            subject.timeout(30, TimeUnit.SECONDS).blockingSubscribe(res -> {
                        log.trace("Received result of get session key command {} ", res);
                        resFromSubject.set(res);
                    },
                    error -> log.error("Does not received response from DEVICE for our request")
            );
        } finally {
            sessionKeySubject.removeSubject(usn);
        }

        // A null here, from a timeout, makes processResponseErrors throw errors.panel.unreached.
        var response = resFromSubject.get();
        processResponseErrors(response, "session_key", usn);

        try {
            var sessionKey = (byte[]) response.get("session_key");
            log.trace("Received SessionKey: {}", Lazy.of(() -> BytesOperations.bytesToHex(sessionKey)));
            return sessionKey;
        } catch (ClassCastException ex) {
            log.error("Received not valid response for get session key {}", response);
            throw new ServiceErrorException();
        }
    }

    // Pages through the panel's state: each request carries the lo and hi bytes from the previous
    // reply, starting at 0 and 0, and the loop ends when the panel returns 0 and 0. The replies
    // are not collected here; the method only brackets the exchange with start and end events and
    // returns true.
    @Override
    public Boolean getState(final String account) throws ServiceErrorException, NoSuchEntityException {
        var usn = getPanelUSN(account);
        boolean initialization = true;

        // Initial cursor of zero; it also serves as the stop value checked by the loop condition.
        byte[] getStateInfo = new byte[]{(byte) 0x0, (byte) 0x0};
        // keep requesting until the device answers with zero lo and hi
        do {
            var packetId = packetHelper.getOncomingPacketIdForDevice(usn);
            var command = GetStateCommand.builder()
                    .usn(this.serverUsn)
                    .packetId(packetId)
                    .lo(getStateInfo[0])
                    .hi(getStateInfo[1])
                    .build();
            log.trace("Start Get State From Device (message: {})", Lazy.of(() -> BytesOperations.bytesToHex(command.getInfo().getMessage())));
            // The start event is recorded once, before the first request, so it is stored even if
            // that request then fails.
            if (initialization) {
                sendEventToTcpRetranslator(usn, account, IoReplyGetStateProcessor.INITIAT_GET_STATE, "000", "00");
                initialization = false;
            }
            // Each pass takes a fresh packet id, so every page is its own request and reply pair
            // with its own retries.
            var res = sendRequest(command.getEncryptedMessage(), packetId, usn);
            processResponseErrors(res, "get_state", usn);
            try {
                // The reply replaces the cursor; the loop condition reads its first two bytes, so
                // the value must be at least two bytes long.
                getStateInfo = (byte[]) res.get("get_state");
                byte[] finalGetStateInfo = getStateInfo;
                log.trace("Received Lo and Hi: {}", Lazy.of(() -> BytesOperations.bytesToHex(finalGetStateInfo)));
            } catch (ClassCastException ex) {
                log.error("Received not valid response for get state {}", res);
                throw new ServiceErrorException();
            }
        } while (getStateInfo[0] != (byte) 0x0 || getStateInfo[1] != (byte) 0x0);
        log.trace("End Get State From Device");
        sendEventToTcpRetranslator(usn, account, IoReplyGetStateProcessor.OBJECT_STATE_COMPLETE, "000", "00");
        return true;
    }

    // The packet id is taken before getSessionId, which takes its own id for its round trip, so
    // the arm command uses the earlier id.
    @Override
    public Boolean remoteArm(final String account, Short group) throws NoSuchEntityException, ServiceErrorException, DataValidationException {
        var usn = getPanelUSN(account);
        var packetId = packetHelper.getOncomingPacketIdForDevice(usn);
        var sessionId = getSessionId(usn);
        // A fixed code is passed through prepareUserCode, which turns six hex digits into three
        // bytes.
        var userCode = prepareUserCode("777777");
        var command = RemoteArmCommand.builder()
                .packetId(packetId)
                .usn(this.serverUsn)
                .sessionId(sessionId)
                .userCode(userCode)
                .group(group)
                .build();
        log.trace("Send Remote Arm command to device {}", Lazy.of(() -> BytesOperations.bytesToHex(command.getInfo().getMessage())));
        var encryptedInfo = command.getEncryptedMessage();
        var res = sendRequest(encryptedInfo, packetId, usn);
        processResponseErrors(res, "bol_response", usn);
        log.trace("Send INITIAT_REMOTE_ARM ContactID to Retranslator {}", Lazy.of(() -> BytesOperations.bytesToHex(command.getInfo().getMessage())));
        // Recorded only after the panel acknowledged; the zone is given as "00", and processZone
        // pads it to three digits.
        sendEventToTcpRetranslator(usn, account,
                ReceiveEvent.INITIAT_REMOTE_ARM, "00", group.toString());
        return true;
    }

    // Account-based variant: resolves the usn first, so an unknown account throws
    // NoSuchEntityException before anything is sent.
    @Override
    public Boolean blockArmByAccount(String account) throws NoSuchEntityException, ServiceErrorException {
        var usn = getPanelUSN(account);
        return armManagement(usn, account, false);
    }

    // Serial-based variant: the serial is used as-is, and only the account needed for the event is
    // looked up.
    @Override
    public Boolean blockArmBySerial(long serial) throws NoSuchEntityException, ServiceErrorException {
        var account = getPanelAccount(serial);
        return armManagement(serial, account, false);
    }

    @Override
    public Boolean unblockArmByAccount(String account) throws ServiceErrorException, NoSuchEntityException {
        var usn = getPanelUSN(account);
        return armManagement(usn, account, true);
    }

    @Override
    public Boolean unblockArmBySerial(long serial) throws ServiceErrorException, NoSuchEntityException {
        var account = getPanelAccount(serial);
        return armManagement(serial, account, true);
    }

    // Reads the first four EEPROM bytes directly by serial, without looking up the account, and
    // returns the account as hex built from the bytes at offsets 2 and 3.
    @Override
    public String getAccountFromEEPROM(final long usn) throws NoSuchEntityException, ServiceErrorException {
        // Only panels connected over EventSource.DIRECT are accepted; otherwise the panel is
        // reported missing before any packet id is taken.
        if (!this.panelStatusTracker.panelConnected(usn, EventSource.DIRECT)) {
            throw new NoSuchEntityException("Panel", "serial " + usn);
        }
        var packetId = packetHelper.getOncomingPacketIdForDevice(usn);
        // Address 0 and length 4 are enough to cover the two account bytes read below.
        var command = new GetEEPROMCommand((short) 0x0000, (byte) 0x04, packetId, usn);

        log.trace("Send Get EEPROM command {} to device for account \n {}",
                Lazy.of(() -> BytesOperations.bytesToHex(command.getInfo().getInfo())),
                Lazy.of(() -> BytesOperations.bytesToHex(command.getInfo().getMessage()))
        );

        var encryptedInfo = command.getEncryptedMessage();
        var response = sendRequest(encryptedInfo, packetId, usn);

        processResponseErrors(response, "eeprom", usn);
        if(response.containsKey("info")) {
            log.trace("Response from device was {} ", Lazy.of(() -> BytesOperations.bytesToHex((byte[]) response.get("info"))));
        }

        // Checked explicitly because the account bytes are at offsets 2 and 3, so a shorter reply
        // would overrun.
        var eeprom = (byte[]) response.get("eeprom");
        if(eeprom == null || eeprom.length < 4) {
            throw new ServiceErrorException("errors.response.account.null");
        }
        // Converts two bytes starting at offset 2 in big-endian order, so the byte at offset 2
        // gives the leading hex digits.
        return BytesOperations.bytesToHex(eeprom, 2, 2, ByteOrder.BIG_ENDIAN);
    }

    // Reads the whole EEPROM of a directly connected panel and writes it to a file through
    // fileWriterService. Either the account or the serial may be null, and the missing one is
    // looked up from the other.
    @Override
    public Boolean readDeviceEEPROM(String account, Long serial) throws NoSuchEntityException, ServiceErrorException {
        if (account == null && serial == null) {
            log.error("Cant read eeprom without account and serial");
            throw new NoSuchEntityException("Panel", "serial " + serial);
        }
            // When both are given, neither is looked up, and they are not checked against each
            // other.
            if (serial == null) {
                serial = getPanelUSN(account);
            }
            if (account == null) {
            account = getPanelAccount(serial);
        }

        if (!this.panelStatusTracker.panelConnected(serial, EventSource.DIRECT)) {
            throw new NoSuchEntityException("Panel", "serial " + serial);
        }

        // The device type decides the EEPROM size; an unknown type or a size of 0 stops the read
        // before any event is recorded.
        DeviceType deviceType = panelTypeService.getDeviceType(serial);

        if (deviceType.equals(DeviceType.TYPE_UNKNOWN)) {
            log.error("Can't find device type for serial: {}", serial);
            throw new ServiceErrorException("errors.device.unknown");
        }
        int eepromSize = DeviceEEPROMSize.getSizeByDeviceType(deviceType);
        if (eepromSize == 0) {
            log.error("Can't find eeprom size for device {}", deviceType);
            throw new ServiceErrorException("errors.device.unknown.eeprom.size");
        }
        log.trace("Try to download eeprom for device serial {}, type {}, eeprom size {}", serial, deviceType, eepromSize);

        // Recorded before the read starts, so it is stored even when a later block request fails.
        sendEventToTcpRetranslator(serial, account, IoReplyGetStateProcessor.INITIATE_EEPROM_READ, "000", "00");

        byte[] eeprom = getEEPROMFromDevice(serial, eepromSize);

        // Packs the raw bytes with account, serial and device type through EEPROMUtils, and the
        // result is what the file contains; writeEEPROMToDevice decodes the same format.
        DeviceEEPROM deviceEEPROM = new DeviceEEPROM((byte) 1, account, serial, eeprom, deviceType);
        byte[] encodedEEPROM = EEPROMUtils.encodeEEPROM(deviceEEPROM);
        fileWriterService.writeEEPROMToFile(deviceEEPROM, encodedEEPROM, deviceType);

        return true;
    }

    // Reverse of readDeviceEEPROM: the target serial and account come from the decoded file, not
    // from the caller, so a file always goes back to the panel it names.
    @Override
    public Boolean writeEEPROMToDevice(String fileName) throws ServiceErrorException, NoSuchEntityException {
        byte[] fileData = fileWriterService.readEEPROMFromFile(fileName);
        DeviceEEPROM deviceEEPROM = EEPROMUtils.decodeEEPROM(fileData);

        long serial = deviceEEPROM.getDeviceSerialNumberNormalized();
        String account = deviceEEPROM.getAccountNormalized();
        log.trace("Write eeprom to device {} with account {}", serial, account);

        if (!this.panelStatusTracker.panelConnected(serial, EventSource.DIRECT)) {
            throw new NoSuchEntityException("Panel", "serial " + serial);
        }

       // Recorded before any block is sent; a failed write still leaves this event stored.
       sendEventToTcpRetranslator(serial, account, IoReplyGetStateProcessor.INITIATE_EEPROM_WRITE, "000", "00");
        return writeAllEepromOld(deviceEEPROM.getDeviceEeprom(), serial);
    }

    // Sends the image front to back in 120-byte blocks and marks only the last one with end=true.
    // Example with 300 bytes: blocks at 0 (120), at 120 (120), then at 240 (60, end). With 240
    // bytes the second block at 120 is the last one, since 120 is not less than 240-120.
    private boolean writeAllEepromOld(byte[] deviceEeprom, long serial) throws ServiceErrorException {
        for (int i = 0; i < deviceEeprom.length; i = i + EEPROM_BLOCK_SIZE) {
            // True while more than one full block remains after address i, so the block that
            // reaches the end of the image is the one marked end.
            if (i < deviceEeprom.length - EEPROM_BLOCK_SIZE) {
                writeEEPROM(deviceEeprom, i, EEPROM_BLOCK_SIZE, serial, false);
            } else {
                writeEEPROM(deviceEeprom, i, deviceEeprom.length - i, serial, true);
            }
        }
        // After the last block, a key-committed EEPROM command is sent, and it needs its own
        // session key exchange.
        sendIoKeyCommitEEPROM(serial);
        return true;
    }

    // Sends one Set EEPROM request for length bytes starting at address, throwing if the panel
    // does not acknowledge with bol_response.
    private void writeEEPROM(byte[] deviceEeprom, int address, int length, long usn, boolean end) throws ServiceErrorException {
        // Longer ranges are split into a 120-byte head with end=false and a recursively handled
        // tail, so the end flag only goes on the final piece.
        if (length > EEPROM_BLOCK_SIZE) {
            writeEEPROM(deviceEeprom, address, EEPROM_BLOCK_SIZE, usn, false);
            writeEEPROM(deviceEeprom, address + EEPROM_BLOCK_SIZE, length - EEPROM_BLOCK_SIZE, usn, end);
            return;
        }
        // The id is taken per block, so each block is acknowledged and retried on its own.
        var packetId = packetHelper.getOncomingPacketIdForDevice(usn);

        byte[] data = new byte[length];
        System.arraycopy(deviceEeprom, address, data, 0, length);

        // The same address value is both the offset into the image and the device address being
        // written.
        var command = new SetEEPROMCommand((short) address, (byte) length, packetId, usn, end, data);

        log.trace("Send Set EEPROM command address {}, length {}, data {}, end {} ", address, length, Lazy.of(() -> BytesOperations.bytesToHex(data)), end);
        var response = sendRequest(command.getEncryptedMessage(), packetId, usn);
        processResponseErrors(response, "bol_response", usn);
    }

    // Runs the session key exchange with a fresh random server key, then sends both keys in the
    // commit command; it fails if either step gets no valid reply.
    private void sendIoKeyCommitEEPROM(long usn) throws ServiceErrorException {
        byte[] serverKey = generateServerKey();
        byte[] panelKey = getSessionKey(usn, serverKey);
        var packetId = packetHelper.getOncomingPacketIdForDevice(usn);
        var command = new IoKeyCommitEEPROMCommand(packetId, usn, serverKey, panelKey);
        var encryptedInfo = command.getEncryptedMessage();
        log.trace(" we will send IO_KEY_COMMIT_EEPROM to device {}, command {}, encrypted message {}",
                usn, Lazy.of(() -> BytesOperations.bytesToHex(command.getInfo().getMessage())),
                Lazy.of(() -> BytesOperations.bytesToHex(encryptedInfo)));
        var res = sendRequest(encryptedInfo, packetId, usn);
        processResponseErrors(res, "bol_response", usn);
    }

    // Reads eepromSize bytes in requests of at most 120 bytes each. Example with size 300:
    // requests at 0 (120), 120 (120), 240 (60).
    private byte[] getEEPROMFromDevice(Long serial, int eepromSize) throws ServiceErrorException {
        byte[] res = new byte[eepromSize];
        int address = 0;
        while (address < eepromSize) {
            // The last request is shortened to what remains, so no byte past eepromSize is asked
            // for.
            int bytesToRead = Math.min(EEPROM_BLOCK_SIZE, eepromSize - address);
            byte[] part = sendEEPROMGetRequest(serial, address, bytesToRead);
            System.arraycopy(part, 0, res, address, bytesToRead);
            address += bytesToRead;
        }
        return res;
    }

    // Shared by the four block and unblock entry points: enable picks the enable or disable
    // command, which needs a session id obtained first.
    private boolean armManagement(long usn, String account, boolean enable) throws ServiceErrorException {
        // The session id round trip comes before this command's packet id is taken here, unlike
        // remoteArm.
        var sessionId = getSessionId(usn);
        var packetId = packetHelper.getOncomingPacketIdForDevice(usn);

        AArmCtlCommand command;
        if (enable) {
            command = new ArmEnableCtlCommand(packetId, usn, sessionId);
            log.trace("Send Enable Arm command to device{}", Lazy.of(() -> BytesOperations.bytesToHex(command.getInfo().getMessage())));
        } else {
            command = new ArmDisableCtlCommand(packetId, usn, sessionId);
            log.trace("Send Disable Arm command to device{}", Lazy.of(() -> BytesOperations.bytesToHex(command.getInfo().getMessage())));
        }
        var encryptedInfo = command.getEncryptedMessage();
        var res = sendRequest(encryptedInfo, packetId, usn);
        processResponseErrors(res, "bol_response", usn);
        // The event code depends on the direction and is only recorded after the panel
        // acknowledged.
        if (enable) {
            sendEventToTcpRetranslator(usn, account, "3450", "000", "00");
        } else {
            sendEventToTcpRetranslator(usn, account, "1450", "000", "00");
        }
        return true;
    }

    // The input is validated through backCommandsValidationService before the account is looked
    // up.
    @Override
    public Boolean changeServersInfo(final ServersInfo info) throws NoSuchEntityException, ServiceErrorException, DataValidationException {
        backCommandsValidationService.validateServersInfo(info);
        var usn = getPanelUSN(info.getAccount());
        var packetId = packetHelper.getOncomingPacketIdForDevice(usn);
        var sessionId = getSessionId(usn);
        // Copies the server list into an array in the list's order, since the command builder
        // takes an array.
        ServerInfo[] infoAboutServers = new ServerInfo[info.getServersInfo().size()];
        info.getServersInfo().toArray(infoAboutServers);
        var command = ChangeServerIpAndPortCommand.builder()
                .packetId(packetId).usn(this.serverUsn)
                .sessionId(sessionId).servers(infoAboutServers).build();
        log.trace("Send Change servers info {}", Lazy.of(() -> BytesOperations.bytesToHex(command.getInfo().getMessage())));
        var encryptedInfo = command.getEncryptedMessage();
        var res = sendRequest(encryptedInfo, packetId, usn);
        processResponseErrors(res, "bol_response", usn);
        return true;
    }

    // The account is looked up before the info is validated, so an unknown account is reported
    // first. The command carries the URL together with a fresh server key and the panel key from a
    // session key exchange.
    @Override
    public Boolean firmwareUpload(FirmwareUploadInfo info) throws NoSuchEntityException, ServiceErrorException, DataValidationException {
        var usn = getPanelUSN(info.getAccount());
        // Checked before getSessionKey, so invalid input causes no traffic to the panel.
        validateFirmwareUploadInfo(info);
        var packetId = packetHelper.getOncomingPacketIdForDevice(usn);
        byte[] serverKey = generateServerKey();
        byte[] panelKey = getSessionKey(usn, serverKey);
        var command = FirmwareUploadKeyCommand.builder()
                .usn(this.serverUsn).url(info.getUrl())
                .serverKey(serverKey).packetId(packetId)
                .panelKey(panelKey)
                .build();
        log.trace("Send Firmware upload command {}", Lazy.of(() -> BytesOperations.bytesToHex(command.getInfo().getMessage())));
        // The start event is recorded after the key exchange but before the upload command is
        // sent.
        sendEventToTcpRetranslator(usn, info.getAccount(), ReceiveEvent.INITIAT_FW_UPDATE, "000", "00");
        var res = sendRequest(command.getEncryptedMessage(), packetId, usn);
        processResponseErrors(res, "bol_response", usn);
        return true;
    }

    // Each of url, directory, domain, file and port must be non-null, and all but url must be
    // non-empty, checked in that order with a separate message key for each.
    private void validateFirmwareUploadInfo(final FirmwareUploadInfo info) throws DataValidationException {
        if (info.getUrl() == null) {
            throw new DataValidationException(FirmwareUploadInfo.class.getName(), "ftp.upload.info.null");
        }
        var url = info.getUrl();
        if (url.getDirectory() == null || url.getDirectory().isEmpty()) {
            throw new DataValidationException(FirmwareUploadInfo.class.getName(), "ftp.upload.directory.null");
        }
        if (url.getDomain() == null || url.getDomain().isEmpty()) {
            throw new DataValidationException(FirmwareUploadInfo.class.getName(), "ftp.upload.domain.null");
        }
        if (url.getFile() == null || url.getFile().isEmpty()) {
            throw new DataValidationException(FirmwareUploadInfo.class.getName(), "ftp.upload.file.null");
        }
        if (url.getPort() == null || url.getPort().isEmpty()) {
            throw new DataValidationException(FirmwareUploadInfo.class.getName(), "ftp.upload.port.null");
        }
    }

    // Sends a text of at most 50 encoded bytes; a null or empty text is sent as zero bytes.
    @Override
    public Boolean sendText(String account, String text) throws NoSuchEntityException, ServiceErrorException, DataValidationException {
        var usn = getPanelUSN(account);
        var packetId = packetHelper.getOncomingPacketIdForDevice(usn);
        var sessionId = getSessionId(usn);
        // Runs after getSessionId, so text that is too long is rejected only after that round
        // trip.
        byte[] textInfo = validateAndConvertTextForMessage(text);
        var command = SetTextCommand.builder()
                .packetId(packetId).usn(this.serverUsn)
                .sessionId(sessionId).text(textInfo).build();
        log.trace("Send Set text command {}", Lazy.of(() -> BytesOperations.bytesToHex(command.getInfo().getMessage())));
        var encryptedInfo = command.getEncryptedMessage();
        var res = sendRequest(encryptedInfo, packetId, usn);
        processResponseErrors(res, "bol_response", usn);
        return true;
    }

    // Returns the encoded bytes and rejects any result over 50 bytes.
    private byte[] validateAndConvertTextForMessage(String text) throws DataValidationException {
        byte[] textInfo;
       if (text == null || text.isEmpty()) {
           textInfo = new byte[0];
       } else {
            try {
                // Encodes in the cp1251 charset; if the runtime does not support it, US-ASCII is
                // used instead.
                textInfo = text.getBytes("cp1251");
            } catch (UnsupportedEncodingException e) {
                textInfo = text.getBytes(StandardCharsets.US_ASCII);
            }
        }
        // The limit counts encoded bytes, not characters: 51 characters are rejected, and so is
        // any text longer than 50 in either charset.
        if (textInfo.length > 50) {
            throw new DataValidationException(SetTextCommand.class.getName(), "errors.text.length");
        }
        return textInfo;
    }

    // Sends the same encrypted bytes up to five times and returns the first reply map, or null
    // when none arrives. Every attempt reuses the same packet id, so a reply to any attempt
    // matches the same key. In the worst case the caller blocks for about 100 seconds.
    private Map<String, Object> sendRequest(byte[] encryptedInfo, final long packetId, final long usn) {
        var key = new PacketKey(packetId, usn);
        log.trace("Packet Key = {}", key);
        Subject<Map<String, Object>> subject = devicePacketsSubject.getSubject(key);

        AtomicReference<Map<String, Object>> resFromSubject = new AtomicReference<>();

        // Each attempt queues the packet again and then waits on the same subject.
        for (int i = 0; i < 5; i++) {
            log.trace("Attempt {}", i);
            packetsForSending.addInfoForDevice(usn, encryptedInfo);
            // Returns when the subject terminates or 20 seconds pass without an item; a timeout is
            // only logged.
            subject.timeout(20, TimeUnit.SECONDS).blockingSubscribe(res -> {
                        log.trace("Received res {}", res);
                        resFromSubject.set(res);
                    },
                    error -> log.error("Does not received response from HASP for our request")
            );
            // Stops after the first attempt that delivered a reply; an item that arrives before a
            // later timeout still counts.
            if (resFromSubject.get() != null) {
                break;
            }
        }
        // Removed on both outcomes so later replies with this key find no waiter; an exception
        // from addInfoForDevice would skip this step.
        devicePacketsSubject.removeSubject(key);
        return resFromSubject.get();
    }

    // Records a panel event through eventUnifierService with source DIRECT and the current time,
    // after removing any account prefix. The event string must have at least four characters: the
    // first becomes q and the next three become the event code, so "1450" gives q "1" and code
    // "450".
    private void sendEventToTcpRetranslator(Long usn, String account, String event, String zone, String group) {
        account = accountPrefixProcessor.removeAccountPrefixIfNeeded(account);
        var dto = EventDTO.builder()
                .account(account).device(usn)
                .timeOfEvent(ClockUtilityKt.getCurrentDateTime())
                .q(event.substring(0, 1))
                .eventCode(event.substring(1, 4))
                .zone(processZone(zone)).group(processGroup(group))
                .type(ContactIDType.EVENT)
                .build();
        // EventEntity.of wraps the DTO with its source before saveAndForward.
        var eventEntity = EventEntity.of(dto, EventSource.DIRECT);
        eventUnifierService.saveAndForward(eventEntity);
    }

    // Checks a reply map in order: null means no reply in time, an error entry is passed on as the
    // exception message, and a missing expected key means a reply of the wrong kind.
    private void processResponseErrors(Map<String, Object> res, final String key, long usn) throws ServiceErrorException {
        if (res == null) {
            throw new ServiceErrorException("errors.panel.unreached");
        }
        // The error check comes before the key check, so a reply with both an error and the
        // expected key still fails.
        if (res.containsKey("error")) {
            log.error("Received ERROR {} from panel {}", res.get("error"), usn);
            throw new ServiceErrorException((String) res.get("error"));
        }
        if (!res.containsKey(key)) {
            log.error("Received wrong response {} from panel {}", res, usn);
            throw new ServiceErrorException();
        }
    }

    // Accepts a hex code of four or more characters; four characters are padded with "00".
    // Example: "1234" becomes "123400", which converts to bytes 0x12, 0x34, 0x00.
    private byte[] prepareUserCode(String code) throws DataValidationException {
        if (code == null || code.length() < 4) {
            throw new DataValidationException("User code", "error.user.rode");
        } else {
            // Only a length of exactly four is padded, so five or seven characters go on unpadded
            // and are caught by the length check below.
            if (code.length() == 4) {
                code += "00";
            }
            byte[] res = BytesOperations.convertHexStringToByteArray(code);
            // Any conversion that does not give exactly three bytes is rejected, which limits
            // valid codes to six hex digits after padding.
            if (res.length != 3) {
                log.error("Wrong user code {} res {}", code, BytesOperations.bytesToHex(res));
                throw ValidationException.of(ErrorKey.USER_CODE_INVALID);
            }
            return res;
        }
    }

    // Removes the account prefix before the lookup, but the error message shows the account as
    // given.
    private Long getPanelUSN(String account) throws NoSuchEntityException {
        String accountNormalize = accountPrefixProcessor.removeAccountPrefixIfNeeded(account);
        Optional<Long> usn = panelAccountHolder.getPanelByAccount(accountNormalize);
        if (usn.isPresent()) {
            return usn.get();
        } else {
            log.error("Can't find serial number for account {}", account);
            throw new NoSuchEntityException("Panel", "account " + account);
        }
    }

    // Looks up by serial alone; no prefix handling is needed in this direction.
    private String getPanelAccount(long serialNumber) throws NoSuchEntityException {
        Optional<String> account = panelAccountHolder.getPanelAccount(serialNumber);
        if (account.isPresent()) {
            return account.get();
        } else {
            log.error("Can't find panel account by serial number {}", serialNumber);
            throw new NoSuchEntityException("Panel", "account by " + serialNumber);
        }
    }

    // Makes a fresh 4-byte key for each session key exchange, so two commits never reuse the same
    // key.
    private byte[] generateServerKey() {
        byte[] res = new byte[4];
        random.nextBytes(res);
        return res;
    }

    // Pads or trims to exactly two characters: null or "" becomes "00", "5" becomes "05", and
    // "123" keeps its last two characters, "23".
    private String processGroup(String groupString) {
        if (groupString == null || groupString.isEmpty()) {
            return "00";
        } else {
            if (groupString.length() > 2) {
                return groupString.substring(groupString.length() - 2);
            } else if (groupString.length() == 1) {
                return "0" + groupString;
            } else {
                return groupString;
            }
        }
    }

    // Pads or trims to exactly three characters: null or "" becomes "000", "7" becomes "007", "12"
    // becomes "012", and "12345" becomes "345".
    private String processZone(String code) {
        if (code == null || code.isEmpty()) {
            return "000";
        } else {
            if (code.length() > 3) {
                return code.substring(code.length() - 3);
            } else if (code.length() == 1) {
                return "00" + code;
            } else if (code.length() == 2) {
                return "0" + code;
            } else {
                return code;
            }
        }
    }

    // Reads one block of length bytes at address; the caller keeps length within 120, so the casts
    // to short and byte hold the values.
    private byte[] sendEEPROMGetRequest(long usn, int address, int length) throws ServiceErrorException {
        var packetId = packetHelper.getOncomingPacketIdForDevice(usn);
        var command = new GetEEPROMCommand((short) address, (byte) length, packetId, usn);
        log.trace("Send Get EEPROM command address {}, length {}", address, length);
        var response = sendRequest(command.getEncryptedMessage(), packetId, usn);
        processResponseErrors(response, "eeprom", usn);
        // The returned array is copied for length bytes by getEEPROMFromDevice, so the reply must
        // contain at least that many bytes.
        return (byte[]) response.get("eeprom");
    }
}
