/*
 * Transport a message arrived on, used to pick the TCP or UDP incoming logger.
 */
package com.dordelia.uprox.consoleunified.services.network.servers.incoming.helpers;

public enum InputProtocol {
    TCP, UDP
}
