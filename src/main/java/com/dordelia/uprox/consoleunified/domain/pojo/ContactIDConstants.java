package com.dordelia.uprox.consoleunified.domain.pojo;

public interface ContactIDConstants {
    public static final char FIRST_CHAR = '5';

    /*
     * Sign and format + Contact ID data format.
     */
    public static final String SIGN_FORMAT = "18";

    /*
     * Message end according to the Contact ID protocol
     */
    public static final String OTHER_END = "\u0014"; // 20
    /**
     * The only end marker that differs: a single char numbered 1556, while the other three are the
     * same char numbered 20.
     */
    public static final String INTEGRAL_END = "\u0614"; // 1556
    public static final String FENIKS_END = "\u0014"; // 20
    public static final String RITM_END = "\u0014"; // 20

    /*
     * Hours heartbeat and line check code for event specification.
     */
    public static final String STANDARD_HEARTBEAT = "E602";

    /*
     * EventCode Hardcoded Event Code for connection Lost/Restored
     */
    public static final String RESTORE_CONNECTION_CODE = "R350";
    /**
     * Lost and restored share event number 350 and differ only in the leading E or R.
     */
    public static final String LOST_CONNECTION_CODE = "E350";
}
