/*
 * Supplies the message ending and interior heartbeat for the configured server type.
 */
package com.dordelia.uprox.consoleunified.services.utility;

public interface IForwarderUtils {

    String getServerEnd();

    String getSurgardInteriorHeartbeat();
}
