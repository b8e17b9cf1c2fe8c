/*
 * Arm-control command whose payload ends with the CTL_ARM_ENABLE id; AArmCtlCommand does all the
 * building and encoding.
 */
package com.dordelia.uprox.consoleunified.domain.p54.commands;

import com.dordelia.uprox.consoleunified.domain.p54.constants.IoCtlArmConstants;

public class ArmEnableCtlCommand extends AArmCtlCommand {

	public ArmEnableCtlCommand(long packetId, long usn, byte[] sessionId) {
		super(IoCtlArmConstants.CTL_ARM_ENABLE, packetId, usn, sessionId);
	}

}
