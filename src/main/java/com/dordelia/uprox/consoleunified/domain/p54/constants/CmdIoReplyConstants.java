/*
 * Offsets named for fields of an IOCTL reply and its journal log entries, with LOG_STEP of 7, plus
 * the type byte 0x9b, equal to SetEEPROMCommand's controllerType.
 */
package com.dordelia.uprox.consoleunified.domain.p54.constants;

public interface CmdIoReplyConstants {


         int SUB_COMMAND_POSITION = 2;


        int JOURNAL_END_FLAG = 3;
        int JOURNAL_START_POSITION = 4;
        int FIRST_LOG_POSITION = 8;
        int LOG_ACCOUNT_POSITION = 0;
        int LOG_EVENT_POSITION = 2;
        int LOG_GROUP_POSITION = 4;
        int LOG_ZONE_POSITION = 5;
        int LOG_STEP = 7;

    byte TYPE_MAKS_PRO = (byte) 0x9b;

}
