/*
 * Rewrites the zone and group fields of a received event into the numbering used downstream,
 * returning them as a Tuple whose first value is the group and second is the zone. The device
 * model comes from the first six hex characters of the USN. If that model's table lists the zone,
 * it becomes one of the CID codes 596 to 599 and the group is left as is. Otherwise the prefix
 * plus code string selects a rule set: user events add 500 to the zone, system events are zeroed,
 * and expansion-module events derive the zone from the module-type nibble and the group number.
 * Events in no set come back unchanged.
 */
package com.dordelia.uprox.consoleunified.services.network.servers.incoming.processors;

import com.dordelia.uprox.consoleunified.utils.BytesOperations;
import com.dordelia.uprox.consoleunified.utils.Tuple;

import java.util.HashMap;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

@UtilityClass
@Slf4j
public final class CmdReplyGroupZoneProcessor {

    /**
     * Expansion-module event codes, built from integers but stored as strings so they compare with
     * the concatenated prefix and code.
     */
    public static final Set<String> evtExpModules = Stream.of(1324, 3324, 1333, 3333, 1337, 3337, 1338, 3338, 1341, 3341)
                                                          .map(String::valueOf)
                                                          .collect(Collectors.toSet());

    /**
     * Events whose group is forced to "00" by processGroup. Every code in evtExpModules is also
     * here, and processGroup is only called for those codes, so an expansion-module event always
     * leaves with group "00".
     */
    public static final Set<String> emptyGroup = Stream.of(1324, 3324, 1333, 3333, 1337, 3337, 1338, 3338, 1341, 3341,
                                                              1305, 1627, 1628, 3627, 1660, 1661, 1662)
                                                            .map(String::valueOf)
                                                            .collect(Collectors.toSet());

    // CID codes that the administration zones of each device are converted to
    private static final String CID_CODE_SYSTEM = "596";
    private static final String CID_CODE_REMOTE = "597";
    private static final String CID_CODE_ADMIN = "598";
    private static final String CID_CODE_ENGINEER = "599";

    /**
     * Per-model maps from a zone string to a CID code; keys match the zone text exactly, so "61"
     * does not match "061".
     */
    private static final HashMap<String, String> MAKS_2708II = new HashMap<>() {{
        put("061", CID_CODE_SYSTEM);
        put("063", CID_CODE_REMOTE);
        put("064", CID_CODE_ADMIN);
        put("065", CID_CODE_ENGINEER);
    }};
    private static final HashMap<String, String> MAKS_3718II = new HashMap<>() {{
        put("017", CID_CODE_SYSTEM);
        put("019", CID_CODE_REMOTE);
        put("020", CID_CODE_ADMIN);
        put("021", CID_CODE_ENGINEER);
    }};
    private static final HashMap<String, String> MAKS_3718II_RII = new HashMap<>() {{
        put("100", CID_CODE_SYSTEM);
        put("102", CID_CODE_REMOTE);
    }};
    private static final HashMap<String, String> MAKS_4064R = new HashMap<>() {{
        put("100", CID_CODE_SYSTEM);
        put("102", CID_CODE_REMOTE);
    }};
    private static final HashMap<String, String> MAKS_4 = new HashMap<>() {{
        put("033", CID_CODE_SYSTEM);
        put("035", CID_CODE_REMOTE);
    }};
    private static final HashMap<String, String> MAKS_PRO = new HashMap<>() {{
        put("061", CID_CODE_SYSTEM);
        put("062", CID_CODE_REMOTE);
        put("063", CID_CODE_ADMIN);
        put("064", CID_CODE_ENGINEER);
        put("253", CID_CODE_REMOTE);
        put("254", CID_CODE_ADMIN);
    }};

    /**
     * Keys are six lowercase hex characters, so a lookup only matches if the converted USN is
     * lowercase too; two models map to tables with identical content.
     */
    private static final HashMap<String, HashMap<String, String>> conversionZoneTable = new HashMap<>() {{
        // 24-bit USN
        put("000c18", MAKS_2708II);
        put("000c08", MAKS_3718II);
        put("000894", MAKS_3718II_RII);
        put("000893", MAKS_4064R);
        put("004500", MAKS_4);
        put("00089b", MAKS_PRO);
    }};

    /**
     * Events whose zone holds a user number only when the group is 0.
     */
    private static final Set<String> evtWithGroupAndZoneOrUser = Stream.of("1110", "3110", "1120", "3120", "1122", "3122")
                                                                    .collect(Collectors.toSet());
    /**
     * Events whose zone always holds a user number, shifted into the 500 range.
     */
    private static final Set<String> evtWithGroupAndUser = Stream.of("1100", "3100", "1402", "3402", "1403", "3403", "1406",
                                                                    "1408", "3441", "1453", "1454", "1455", "1459", "1400",
                                                                    "3400", "1401", "3401", "1407", "3407", "1123", "3123")
                                                                    .collect(Collectors.toSet());
    /**
     * System events: zone and group are reset to zeros.
     */
    private static final Set<String> evtSystem = Stream.of("1461", "1462", "1463", "1137", "3137", "1301", "3301", "1302",
                                                            "3302", "1311", "3311", "1330", "3330", "1300", "3300", "1413",
                                                            "1416", "1305", "1308", "1313", "1621", "1624", "1627", "1628",
                                                            "1354", "1603", "1602", "1615", "1344", "1321", "3321",
                                                            "1660", "1661", "1662", "1625", "1626", "3626")
                                                        .collect(Collectors.toSet());

    /**
     * Example: event 1110 with group "0" and zone "5" on a model absent from conversionZoneTable
     * returns group "0" and zone "505".
     */
    public static Tuple<String,String> processZonePrefix(String prefix, String code, String zone, String group, long usn) {

        final String eventCode = prefix + code;
        log.trace("Received event code: {} zone: {} group: {}", eventCode, zone, group);

        final String hexUsnAll = BytesOperations.convertLongToStringHex(usn, 2, 6);
        // The first six characters identify the model; for example, "000c18" selects the
        // MAKS_2708II table.
        final String hexUsnDeviceIdentifier = hexUsnAll.substring(0 , 6);
        final Tuple<String,String> result;
        // The administration check wins over event rules: on a "000c18" device, zone "063" becomes
        // "597" whatever the event code, and the group is returned unpadded.
        if (isAdministrationZone(hexUsnDeviceIdentifier, zone)) {
            zone = processAdministrationZoneByDevice(hexUsnDeviceIdentifier, zone);
            result = new Tuple<>(group, zone);
        } else {
            result = processZonePrefixByEvents(eventCode, zone, group);
        }

        // Logs the second value as the zone and the first as the group, matching the Tuple order.
        log.trace("After processing  zone: {} group: {}", result.second, result.first);
        return result;
    }

    private static boolean isAdministrationZone(String hexUsnDeviceIdentifier, String zone) {
        if (conversionZoneTable.containsKey(hexUsnDeviceIdentifier)) {
            return conversionZoneTable.get(hexUsnDeviceIdentifier).containsKey(zone);
        } else {
            return false;
        }
    }

    /**
     * Returns the zone unchanged when the model or zone is not in conversionZoneTable.
     */
    private static String processAdministrationZoneByDevice(String hexUsnDeviceIdentifier, String zone) {
        if (isAdministrationZone(hexUsnDeviceIdentifier, zone)) {
            return conversionZoneTable.get(hexUsnDeviceIdentifier).get(zone);
        } else {
            return zone;
        }
    }

    /**
     * Both fields must parse as integers even when the event matches no set. If either fails, for
     * example an empty group, the error is logged and the original strings are returned, because
     * parsing happens before any reassignment.
     */
    private static Tuple<String, String> processZonePrefixByEvents(String eventCode, String zone, String group) {
        try {
            int zoneNumber = Integer.parseInt(zone);
            int groupNumber = Integer.parseInt(group);
            if (evtWithGroupAndZoneOrUser.contains(eventCode)) {
                // Example: group 0 and zone "5" give "505", but zone "0" stays "0"; this branch
                // does no padding.
                if (groupNumber == 0) {
                    if (zoneNumber != 0) {
                        zone = String.valueOf(500 + zoneNumber);
                    }
                }
            } else if (evtWithGroupAndUser.contains(eventCode)) {
                // Example: zone "012" becomes "512", while zone "600" becomes "1100"; the length
                // is not trimmed here.
                zone = String.valueOf(500 + zoneNumber);
            } else if (evtSystem.contains(eventCode)) {
                zone = "000";
                // Example for 1461: group "07" gives zone "307", and the group is still reset to
                // "00".
                group = "00";
                if (eventCode.equals("1461")) {
                    zone = String.valueOf(300 + groupNumber);
                }
            } else if (evtExpModules.contains(eventCode)) {
                // The module type is held in the high nibble of the zone number
                byte partNumber = (byte) (zoneNumber >> 4);
                // Example: zone "37" is 0x25, which shifts to 0x02, so group 3 gives 300 + 55 =
                // "355". The byte cast keeps only the low eight bits, so zone 4096 shifts to 256,
                // casts to 0, and falls to the default "000". Types 0x06 and 0x07 also fall to the
                // default.
                switch (partNumber) {
                    case 0x01, 0x0F -> zone = String.valueOf(380 + groupNumber);
                    case 0x02 -> zone = String.valueOf(300 + (groupNumber + 52));
                    case 0x03 -> zone = String.valueOf(300 + (groupNumber + 50));
                    case 0x04, 0x05 -> zone = String.valueOf(300 + groupNumber);
                    // The zone becomes the plain group number, so group 5 becomes "005" after
                    // padding.
                    case 0x08, 0x09 -> zone = String.valueOf(groupNumber);
                    case 0x0A -> zone = String.valueOf(340 + groupNumber);
                    case 0x0B -> zone = String.valueOf(350 + groupNumber);
                    case 0x0C -> zone = String.valueOf(370 + groupNumber);
                    case 0x0D -> zone = String.valueOf(375 + groupNumber);
                    case 0x0E -> zone = String.valueOf(480 + groupNumber);
                    default -> zone = "000";
                }
                group = processGroup(eventCode, group, partNumber);
                // Fits the zone to exactly three characters, so 380 + 1000 = "1380" becomes "380".
                zone = processZoneLength(zone);
            }
        } catch (NumberFormatException ex) {
            log.error("Can't process zone prefix by event | ", ex);
        }
        return new Tuple<>(group, zone);
    }

    private static String processGroup(String eventCode, String group, byte partNumber) {
        if (emptyGroup.contains(eventCode)) {
            return "00";
        }
        return processGroupLength(group);
    }

    /**
     * Example: "7" becomes "07", and "123" keeps its last two characters, "23".
     */
    private static String processGroupLength(String group) {
        if ("".equals(group)) {
            return "00";
        }

        if (group.length() == 2) {
            return group;
        } else if (group.length() == 1) {
            return "0" + group;
        } else if (group.length() > 2) {
            return group.substring(group.length() - 2);
        } else return "00";
    }

    /**
     * Example: "5" becomes "005", and "1234" keeps its last three characters, "234".
     */
    private static String processZoneLength(String res) {
        if ("".equals(res)) {
            return "000";
        }
        if (res.length() > 3) {
            return res.substring(res.length() - 3);
        } else {
            return leadingZeroString(res, 3);
        }
    }

    /**
     * Pads on the left until the string reaches the given width; longer input is returned as is,
     * and null yields all zeros.
     */
    private static String leadingZeroString(String input, int leadingZerosCount) {
        StringBuilder res = new StringBuilder();
        if (input != null) {
            res = new StringBuilder(input);
        }
        while (res.length() < leadingZerosCount) {
            res.insert(0, "0");
        }
        return res.toString();
    }
}
