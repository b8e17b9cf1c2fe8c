/*
 * Builds the IOCTL request that carries a server key to obtain a session key. ABaseCommand holds
 * the command, subcommand, packetId and usn, and turns the payload into message information.
 */
package com.dordelia.uprox.consoleunified.domain.p54.commands;

import com.dordelia.uprox.consoleunified.domain.p54.MessageP54Information;
import com.dordelia.uprox.consoleunified.domain.p54.constants.CommandsM8648;
import com.dordelia.uprox.consoleunified.domain.p54.constants.SubCommandsM8648;

import lombok.Builder;

public class GetSessionKeyCommand  extends ABaseCommand {
    private byte[] serverKey;

    @Builder
    private GetSessionKeyCommand(byte[] serverKey, long packetId, long usn) {
        super(CommandsM8648.CMD_IOCTL, SubCommandsM8648.IO_GET_SESSION_KEY, packetId, usn);
        this.usn = usn;
        this.serverKey = serverKey;
    }

    @Override
    public MessageP54Information getInfo() {
        // The key is copied in after three leading bytes that this method leaves zero, and a null
        // serverKey throws NullPointerException here.
        byte[] info = new byte[3 + serverKey.length];

        System.arraycopy(serverKey, 0, info, 3, serverKey.length);

        return formMessageInformation(info);
    }
}
