/*
 * Per-serial queue of outgoing byte messages: add one, take one, or clear all.
 */
package com.dordelia.uprox.consoleunified.services.network.backcommands;

public interface IPacketsForSending {
    void addInfoForDevice(Long serial, byte[] message);
    byte[] getInfoForDevice(Long serial);
    void clearQueue(Long serial);
}
