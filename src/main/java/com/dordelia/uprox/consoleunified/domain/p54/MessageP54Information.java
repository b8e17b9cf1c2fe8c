/*
 * Holds one P54 message as a command plus an optional payload, tagged with a usn and a device
 * type. The byte-array constructors take the command from the first byte and keep the rest as
 * info. getMessage rebuilds that same layout, so a round trip gives equivalent bytes. Lombok
 * equality and hash code ignore info, so two messages differing only in payload compare equal.
 */
package com.dordelia.uprox.consoleunified.domain.p54;

import com.dordelia.uprox.consoleunified.domain.p54.constants.CommandsM8648;
import com.dordelia.uprox.consoleunified.domain.p54.constants.DeviceType;

import lombok.EqualsAndHashCode;
import lombok.Setter;
import lombok.ToString;

@ToString
@EqualsAndHashCode(exclude = "info")
public class MessageP54Information {

	private final CommandsM8648 command;
	private final long usn;
	private final DeviceType deviceType;
	@Setter
	private byte[] info; 
	
	/**
	 * data must hold at least one byte or data[0] throws; a single-byte array leaves info null.
	 */
	public MessageP54Information(DeviceType deviceType, byte[] data, long usn){
		command = CommandsM8648.getById(data[0]);
		this.usn = usn;
		this.deviceType = deviceType;
		if(data.length>1){
			info = new byte[data.length-1];
			System.arraycopy(data, 1, info, 0, info.length);
		}
	}
	
	public MessageP54Information(byte[] data, long usn) {
		this(DeviceType.TYPE_UNKNOWN, data, usn);
	}
	
	
	public MessageP54Information(final CommandsM8648 command, final long usn) {
		this(command, usn, null);
	}

	public MessageP54Information(final CommandsM8648 command, final long usn, final byte[] info) {
		this.command = command;
		this.usn = usn;
		this.info = info;
		this.deviceType = DeviceType.TYPE_UNKNOWN;
	}

	/**
	 * Example: a command whose id is 5 with info {7, 8} yields {5, 7, 8}; null or empty info
	 * yields just {5}.
	 */
	public byte[] getMessage() {
		byte[] res;
		if (info == null || info.length == 0) {
			res = new byte[1];
		} else {
			res = new byte[info.length+1];
			System.arraycopy(info, 0, res, 1, info.length);
		}
		res[0] = command.getId();
		return res;
	}

	public CommandsM8648 getCommand() {
		return command;
	}

	public long getUsn() {
		return usn;
	}

	public DeviceType getDeviceType() {
		return deviceType;
	}

	public byte[] getInfo() {
		return info;
	}
	
}
