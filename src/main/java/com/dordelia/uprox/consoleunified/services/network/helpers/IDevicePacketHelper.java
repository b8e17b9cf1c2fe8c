/*
 * Next packet id for a usn, either as a long or as bytes.
 */
package com.dordelia.uprox.consoleunified.services.network.helpers;

import org.springframework.lang.NonNull;

public interface IDevicePacketHelper {
    long getOncomingPacketIdForDevice(@NonNull Long usn);
    byte[] getOncomingPacketIdInBytesForDevice(@NonNull Long usn);
}
