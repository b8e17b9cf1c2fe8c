/*
 * Builds the heartbeat message from a fixed eleven-byte template, patching in the period and two
 * account bytes. It pairs the result with CMD_HEARTBEAT and usn, then encodes it with packetId.
 */
package com.dordelia.uprox.consoleunified.domain.p54.commands;

import com.dordelia.uprox.consoleunified.domain.p54.MessageP54Information;
import com.dordelia.uprox.consoleunified.domain.p54.constants.CommandsM8648;
import com.dordelia.uprox.consoleunified.services.network.servers.incoming.coders.MessageP54Encoder;
import com.dordelia.uprox.consoleunified.utils.BytesOperations;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class HeartBeatCommand {

    private final CommandsM8648 command = CommandsM8648.CMD_HEARTBEAT;

    private final long packetId;
    private final long usn;
    private final byte heartBeatPeriod;
    private final String account;

    public byte[] getEncryptedMessage() {
        return MessageP54Encoder.createRequestToDevice(getInfo(), packetId);
    }

    private MessageP54Information getInfo() {
        // period goes third from the end, the account fills the last two bytes
        byte[] info = new byte[] { 0, 0x1e, 25, 1, 0, 0, 0, 0, 0, 0, 0 };
        info[info.length - 3] = heartBeatPeriod;

        // Only the first two decoded bytes are used, and a hex string that decodes to fewer than
        // two bytes makes arraycopy throw.
        byte[] accountBytes = BytesOperations.convertHexStringToByteArray(account);
        System.arraycopy(accountBytes, 0, info, info.length - 2, 2);

        return new MessageP54Information(command, usn, info);
    }
}
