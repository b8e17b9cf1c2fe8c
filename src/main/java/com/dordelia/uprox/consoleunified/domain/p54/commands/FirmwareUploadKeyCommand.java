/*
 * Builds a firmware-upload IOCTL payload that carries a server key, a panel key and FTP settings.
 * getInfo places the two keys after the three header bytes. It then adds three tag-length-value
 * entries for FTP mode, auto-upgrade and the FTP URL. The array goes to
 * ABaseCommand.formMessageInformation, which fills the header. Instances are made through the
 * builder on the private constructor.
 */
package com.dordelia.uprox.consoleunified.domain.p54.commands;

import com.dordelia.uprox.consoleunified.domain.p54.MessageP54Information;
import com.dordelia.uprox.consoleunified.domain.p54.constants.CommandsM8648;
import com.dordelia.uprox.consoleunified.domain.p54.constants.SubCommandsM8648;
import com.dordelia.uprox.consoleunified.rest.model.FtpUpgradeFull;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

import lombok.Builder;
import lombok.Getter;

@Getter
public class FirmwareUploadKeyCommand extends ABaseCommand {
	private static final byte FW_FTP_URL = (byte) 0x02;
	private static final byte FW_FTP_MODE= (byte) 0x01;
	private static final byte FW_AUTOUPGRADE= (byte) 0x05;
 
	private static final byte MODE_ACTIVE = (byte) 0x01;
	private static final byte MODE_PASSIVE= (byte) 0x02;

	private static final byte AUTOUPGRADE_OFF= (byte) 0x01;
	private static final byte AUTOUPGRADE_ON= (byte) 0x02;

	private FtpUpgradeFull url;
	private byte[] serverKey;
	private byte[] panelKey;
	
	@Builder
	private FirmwareUploadKeyCommand(long packetId, long usn, FtpUpgradeFull url, byte[] serverKey, byte[] panelKey) {
		super(CommandsM8648.CMD_IOCTL, SubCommandsM8648.IO_KEY_FIRMWARE_UPLOAD, packetId, usn);
		this.url = url;
		this.serverKey = serverKey;
		this.panelKey = panelKey;
	}
	
	@Override
	public MessageP54Information getInfo() {
		byte[] url = formUrl();
		// The 8 extra bytes are two three-byte mode entries plus the URL entry's tag and length
		// bytes. The local url array shadows the field, and both keys must be non-null.
		byte[] info = new byte[3+ serverKey.length + panelKey.length +8+url.length];
		int dest = 3;
		System.arraycopy(serverKey, 0, info, dest, serverKey.length);
		dest += serverKey.length;
		System.arraycopy(panelKey, 0, info, dest, panelKey.length);
		dest += panelKey.length;
		
		info[dest++] = FW_FTP_MODE;
		info[dest++] = 1;
		info[dest++] = MODE_PASSIVE;
		
		info[dest++] = FW_AUTOUPGRADE;
		info[dest++] = 1;
		info[dest++] = AUTOUPGRADE_ON;
		
		info[dest++] = FW_FTP_URL;
		// The URL length is stored in one byte, so the encoded URL must be at most 255 bytes.
		info[dest++] = (byte) url.length;
		System.arraycopy(url, 0, info, dest, url.length);
		return formMessageInformation(info);
	}

	/**
	 * Joins login, password, domain, port, directory and file with a zero byte between each, which
	 * accounts for the five extra bytes. Example: empty login and password, domain "h", port "21",
	 * directory "d" and file "f" give {0,0,'h',0,'2','1',0,'d',0,'f'}, which is 10 bytes.
	 */
	private byte[] formUrl() {
		byte[] domain = convertString(this.url.getDomain());
		byte[] port = convertString(this.url.getPort());
		byte[] directory = convertString(this.url.getDirectory());
		byte[] file = convertString(this.url.getFile());
		byte[] login = convertString(this.url.getLogin());
		byte[] password = convertString(this.url.getPassword());

		byte[] res = new byte[domain.length+port.length+directory.length+file.length+login.length+password.length+5];
		int pos = 0;
		
		if(login.length>0) {
			System.arraycopy(login, 0, res, pos, login.length);
			pos+=login.length;
		}
		res[pos++] = 0;
		
		if(password.length>0) {
			System.arraycopy(password, 0, res, pos, password.length);
			pos+=password.length;
		}
		res[pos++] = 0;

		System.arraycopy(domain, 0, res, pos, domain.length);
		pos+=domain.length;
		res[pos++] = 0;

		System.arraycopy(port, 0, res, pos, port.length);
		pos+=port.length;
		res[pos++] = 0;

		System.arraycopy(directory, 0, res, pos, directory.length);
		pos+=directory.length;
		res[pos++] = 0;

		System.arraycopy(file, 0, res, pos, file.length);
		
		return res;
	}
	
	private byte[] convertString(String str) {
		// empty array if string is empty or null
		if(str==null || "".equals(str)) {
			return new byte[0];
		}
		try {
			// cp1251 is tried first; if the JVM lacks that charset, the string is encoded as
			// US-ASCII instead.
			return str.getBytes("cp1251");
		} catch (UnsupportedEncodingException e) {
			return str.getBytes(StandardCharsets.US_ASCII);
		}
	}

}
