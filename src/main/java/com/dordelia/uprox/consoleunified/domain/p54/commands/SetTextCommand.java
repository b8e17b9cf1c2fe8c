/*
 * Builds the payload of an IOCTL set-text request from a session id and a text, passing the
 * command, sub-command, packet id and usn to ABaseCommand.
 */
package com.dordelia.uprox.consoleunified.domain.p54.commands;

import com.dordelia.uprox.consoleunified.domain.p54.MessageP54Information;
import com.dordelia.uprox.consoleunified.domain.p54.constants.CommandsM8648;
import com.dordelia.uprox.consoleunified.domain.p54.constants.SubCommandsM8648;

import lombok.Builder;
import lombok.Getter;

@Getter
public class SetTextCommand extends ABaseCommand {

    private byte[] text;
    private byte[] sessionId;

    @Builder
    private SetTextCommand(long packetId, long usn, byte[] text, byte[] sessionId) {
        super(CommandsM8648.CMD_IOCTL, SubCommandsM8648.IO_SET_TEXT, packetId, usn);
        this.text = text;
        this.sessionId = sessionId;
    }

    @Override
    public MessageP54Information getInfo() {
        // The layout is three bytes left at zero here, then the session id, one length byte and
        // the text. A 4-byte session and a 5-byte text give 13 bytes, with the length 5 at index
        // 7.
        var info = new byte[3 + sessionId.length + 1 + text.length];
        var i = 3;

        System.arraycopy(sessionId, 0, info, i, sessionId.length);
        i += sessionId.length;
        // The cast keeps only the low 8 bits of the text length.
        info[i++] = (byte) text.length;

        if (text.length > 0) {
            System.arraycopy(text, 0, info, i, text.length);
        }

        return formMessageInformation(info);
    }
}
