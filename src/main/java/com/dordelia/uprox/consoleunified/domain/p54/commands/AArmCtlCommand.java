/*
 * Builds the fixed six-byte arm-control payload for a device and wraps it as a CMD_IOCTL message;
 * subclasses only choose the arm value that goes in the last byte. getEncryptedMessage passes that
 * message and the packet id to MessageP54Encoder and returns its bytes.
 */
package com.dordelia.uprox.consoleunified.domain.p54.commands;

import com.dordelia.uprox.consoleunified.domain.p54.MessageP54Information;
import com.dordelia.uprox.consoleunified.domain.p54.constants.CommandsM8648;
import com.dordelia.uprox.consoleunified.domain.p54.constants.IoCtlArmConstants;
import com.dordelia.uprox.consoleunified.domain.p54.constants.SubCommandsM8648;
import com.dordelia.uprox.consoleunified.services.network.servers.incoming.coders.MessageP54Encoder;
import com.dordelia.uprox.consoleunified.utils.BytesOperations;

import java.nio.ByteOrder;

public abstract class AArmCtlCommand {

	protected static final CommandsM8648 command = CommandsM8648.CMD_IOCTL;
	protected static final byte CONTROLLER_TYPE = (byte) 0x9B;
	protected static final SubCommandsM8648 subCommand = SubCommandsM8648.IO_ARM_CTL;
	
	private final IoCtlArmConstants arm;
	private final long packetId;
	private final long usn;
	private final byte[] sessionId;
	
	
	public AArmCtlCommand(IoCtlArmConstants arm, long packetId, long usn, byte[] sessionId) {
		this.arm = arm;
		this.packetId = packetId;
		this.usn = usn;
		this.sessionId = sessionId;
	}


	/**
	 * Layout: bytes 0-1 hold the controller type from BytesOperations, byte 2 the sub-command id,
	 * bytes 3-4 the first two session id bytes, and byte 5 the arm id, so sessionId needs at least
	 * two bytes.
	 */
	public MessageP54Information getInfo() {
		byte[] info = new byte[6];
		byte[] type = BytesOperations.convertShortToByteArray(CONTROLLER_TYPE, ByteOrder.LITTLE_ENDIAN);
		info[0] = type[0];
		info[1] = type[1];
		info[2] = subCommand.getId();
		info[3] = sessionId[0];
		info[4] = sessionId[1];
		info[5] = arm.getId();
		return new MessageP54Information(command, usn, info);
	}
	
	public byte[] getEncryptedMessage() {
		return MessageP54Encoder.createRequestToDevice(getInfo(),packetId);
	}
}
