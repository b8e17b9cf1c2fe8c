/*
 * Shared base for IOCTL-style commands. A subclass's getInfo allocates the payload with three
 * leading bytes left free, fills the rest, then calls formMessageInformation. That method writes
 * the controller type and sub-command into those three bytes and wraps the array with the command
 * and usn. getEncryptedMessage encodes whatever getInfo returns together with the packet id.
 */
package com.dordelia.uprox.consoleunified.domain.p54.commands;

import com.dordelia.uprox.consoleunified.domain.p54.MessageP54Information;
import com.dordelia.uprox.consoleunified.domain.p54.constants.CommandsM8648;
import com.dordelia.uprox.consoleunified.domain.p54.constants.SubCommandsM8648;
import com.dordelia.uprox.consoleunified.services.network.servers.incoming.coders.MessageP54Encoder;
import com.dordelia.uprox.consoleunified.utils.BytesOperations;

import java.nio.ByteOrder;

import lombok.Getter;

@Getter
public abstract class ABaseCommand {
	protected final static byte CONTROLLER_TYPE = (byte) 0x9B;
	protected final CommandsM8648 command;
	protected final SubCommandsM8648 subCommand;
	protected long packetId;
	protected long usn;


	public ABaseCommand(CommandsM8648 command, SubCommandsM8648 subCommand, long packetId, long usn) {
		this.command = command;
		this.subCommand = subCommand;
		this.packetId = packetId;
		this.usn = usn;
	}

	public abstract MessageP54Information getInfo();

	/**
	 * Overwrites bytes 0 to 2, so info must be at least three bytes long and subclasses must not
	 * store data there.
	 */
	protected void formHeader(byte[] info) {
		byte[] type = BytesOperations.convertShortToByteArray(CONTROLLER_TYPE, ByteOrder.LITTLE_ENDIAN);
		info[0] = type[0];
		info[1] = type[1];
		info[2] = subCommand.getId();
	}
	
	protected MessageP54Information formMessageInformation(byte[] info) {
			formHeader(info);
			return new MessageP54Information(command, usn, info);
	}
	
	public byte[] getEncryptedMessage() {
		return MessageP54Encoder.createRequestToDevice(getInfo(), packetId);
	}
}
