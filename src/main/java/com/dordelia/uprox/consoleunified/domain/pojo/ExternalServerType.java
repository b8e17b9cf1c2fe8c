/*
 * Lists four external server kinds with no behaviour attached.
 */
package com.dordelia.uprox.consoleunified.domain.pojo;

public enum ExternalServerType {
    INTEGRAL,
    FENIKS,
    OTHER,
    RITM
}
