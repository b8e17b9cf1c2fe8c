package com.dordelia.uprox.consoleunified.domain.p54.constants;

public interface IoReplyStateConstants {

    //byte[0]
    //sequence (for IO_GET_STATE session_id back)
    //byte[1]
    //SubCommand IO_REPLY_STATE
    //byte[2], byte[3]

    byte TYPE_MAKS_PRO_POSITION = 0; //byte[4] byte[5] for MAKS-PRO
    /**
     * 0x9B exceeds the byte range, so the cast stores -101. This equals the low byte of the id of
     * DeviceTypesCode.TYPE_MAKS_PRO.
     */
    byte TYPE_MAKS_PRO = (byte) 0x9b;

    int LOW_POSITION = 3; //byte[6] number/type of controller? 0xEC - (-20) is uso module
    int HIGH_POSITION = 4;
    //byte[7]
    //Control panel state
    byte PPK_STS_DONE = 0x00; //produce normal response in console (for script commands, etc.)
    byte PPK_STS_PZONE = 0x01;
    byte PPK_STS_GROUP = 0x02;
    byte PPK_STS_TROUBLE = 0x03;
    byte PPK_STS_LZONE = 0x04;
    byte PPK_STS_GSM_LEVEL = 0x05;
//    byte[8]
    //zones to array
    int PPK_STS_PZONE_POSITION = 5;
    //count zones that alarmed
    int PPK_STS_PZONE_COUNT_POSITION = 6;
    //first alarmed zone to byte[10] (shift to the left 8 times/4 times (for r-8 result)
    int PPK_STS_PZONE_FIRST_ZONE = 7;
    int PPK_STS_PZONE_FIRST_ZONE_BYTE = 8;




}
