package com.dordelia.uprox.consoleunified.domain.p54;

/**
 * Event codes kept as strings. The firmware codes track a download from start to applied,
 * confirmed or failed.
 */
public interface ReceiveEvent {
	
	public static final String INITIAT_REMOTE_ARM = "6407";
	public static final String INITIAT_FW_UPDATE = "6416";
	
	public static final String INITIAT_FW_LOAD = "1660"; // Started downloading firmware;
	public static final String INITIAT_FW_ONE = "1305"; // Firmware applied (first start);
	public static final String INITIAT_FW_TWO = "1661"; // Firmware confirmed;
	public static final String INITIAT_FW_FAIL = "1662"; // Downloading firmware unsuccessful;
}
