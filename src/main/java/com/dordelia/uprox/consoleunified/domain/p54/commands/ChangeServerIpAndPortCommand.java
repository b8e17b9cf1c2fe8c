/*
 * Builds a CMD_IOCTL payload that sends the device a list of server addresses. Instances come from
 * the Lombok builder. getInfo writes a five-byte header of controller type, sub-command and two
 * session bytes. It then appends one variable-length record per server, which convertServer
 * produces and convertServers joins. getEncryptedMessage encodes the result with the packet id.
 */
package com.dordelia.uprox.consoleunified.domain.p54.commands;

import com.dordelia.uprox.consoleunified.domain.exceptions.ServerException;
import com.dordelia.uprox.consoleunified.domain.p54.MessageP54Information;
import com.dordelia.uprox.consoleunified.domain.p54.constants.CommandsM8648;
import com.dordelia.uprox.consoleunified.domain.p54.constants.SubCommandsM8648;
import com.dordelia.uprox.consoleunified.rest.model.ServerInfo;
import com.dordelia.uprox.consoleunified.services.network.servers.incoming.coders.MessageP54Encoder;
import com.dordelia.uprox.consoleunified.utils.BytesOperations;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import lombok.Builder;
import lombok.Getter;

@Builder
@Getter
public class ChangeServerIpAndPortCommand {
	private static final CommandsM8648 command = CommandsM8648.CMD_IOCTL;
	private static final SubCommandsM8648 subCommand = SubCommandsM8648.IO_53_CHANGE_IPSERVERS_AND_PORTS;
	private static final byte CONTROLLER_TYPE = (byte) 0x9B;
	
	private long packetId;
	private long usn;
	private byte[] sessionId;
	private ServerInfo[] servers;


	public MessageP54Information getInfo() {
		byte[] serversByteArray = convertServers(); 
		byte[] info = new byte[5+serversByteArray.length];
		byte[] type = BytesOperations.convertShortToByteArray(CONTROLLER_TYPE, ByteOrder.LITTLE_ENDIAN);
		info[0] = type[0];
		info[1] = type[1];
		info[2] = subCommand.getId();
		info[3] = sessionId[0];
		info[4] = sessionId[1];
		System.arraycopy(serversByteArray, 0, info, 5, serversByteArray.length);
		return new MessageP54Information(command, usn, info);
	}
	
	private byte[] convertServers() {
		// Formatting of servers: 1 byte- ordinal number, 4 bytes - IP, 2 bytes - Port, 1 byte - length of domain name, domain name
		Map<Integer, byte[]> serversInfoConverted = new HashMap<Integer, byte[]>();
		// Records are keyed by server number, so a later server with the same number replaces an
		// earlier one; null entries are skipped, and the servers array itself must not be null.
		for(ServerInfo server : servers) {
			if(server!=null) {
				serversInfoConverted.put(server.getNumber(), convertServer(server));
			}
		}
		int length = 0;
		// The first pass sums the record lengths so the output can be sized exactly. Records come
		// out in HashMap iteration order, not array order.
		for(Entry<Integer, byte[]> entry : serversInfoConverted.entrySet()) {
			length = length + entry.getValue().length;
		}
		byte[] res = new byte[length];
		int dest = 0;
		for(Entry<Integer, byte[]> entry : serversInfoConverted.entrySet()) {
			byte[] val = entry.getValue();
			System.arraycopy(val, 0, res, dest, val.length);
			dest = dest + val.length;
		}
		return res;
	}
	
	/**
	 * Example: a server with a four-byte IPv4 address and domain "ab" gives a 10-byte record, 8
	 * fixed bytes plus 2 domain bytes, with byte 7 set to 2. With no domain the record is 8 bytes
	 * and byte 7 is 0.
	 */
	private byte[] convertServer(ServerInfo server) {
		byte[] domain = null;
		if(server.getDomain()!=null) {
			domain = server.getDomain().getBytes(StandardCharsets.US_ASCII);
		}
		// The record offsets assume a four-byte IPv4 address, and the domain length must fit in
		// one byte.
		byte[] ip = convertIp(server.getIp());
		byte[] port = new byte[2];
		port = BytesOperations.convertIntToByteArray(port, server.getPort(), 0, 2, ByteOrder.LITTLE_ENDIAN);
		
		
		byte[] res;
		if(domain == null) {
			res = new byte[8];
		} else {
			res = new byte[8 + domain.length];
		}
		
		res[0] = server.getNumber().byteValue();
		System.arraycopy(ip, 0, res, 1, ip.length);
		System.arraycopy(port, 0, res, 5, port.length);
		if(domain==null) {
			res[7] = 0;
		} else {
			res[7] = (byte) domain.length;
			System.arraycopy(domain, 0, res, 8, domain.length);
		}
		return res;
	}
	
	/**
	 * getByName accepts either a literal address or a host name to resolve; a failure is rethrown
	 * as ServerException carrying the same message.
	 */
	private byte[] convertIp(String ip) {
		try {
			InetAddress res = InetAddress.getByName(ip);
			return res.getAddress();
		} catch (UnknownHostException e) {
			throw new ServerException(e.getMessage());
		}
	}
	
	public byte[] getEncryptedMessage() {
		return MessageP54Encoder.createRequestToDevice(getInfo(), packetId);
	}
}
