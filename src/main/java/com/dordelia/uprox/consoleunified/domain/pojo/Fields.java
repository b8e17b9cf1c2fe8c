/*
 * Groups string key constants in nested holder classes: server status keys, event field names and
 * settings key fields. Event and KeyFields also collect their names into default sets, and
 * KeyFields adds a comma-joined string of the same names, so callers can check or list the
 * expected fields from one place. No constant here computes anything beyond these joins and sets.
 */
package com.dordelia.uprox.consoleunified.domain.pojo;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class Fields {
    /**
     * Keys for server status values; unlike the other two groups, none of them is gathered into a
     * set or string.
     */
    public static class ServerStatus {
        //Key-value fields
        public static final String CONNECTED = "connected";
        public static final String CONNECTION_LOST = "connection_lost";
        public static final String CONNECTION_ESTABLISHED = "connection_established";
        public static final String LAST_SEND_EVENT = "last_send_event";
        public static final String WORKING = "working";
        public static final String EVENTS_IN_QUEUE = "events_in_queue";
        public static final String EVENTS_FORWARDING_SPEED = "events_forwarding_speed";
        public static final String EVENTS_TOTAL_COUNT_FOR_PREVIOUS_PERIOD = "total_events_count";
        public static final String EVENTS_COUNT_CURRENT = "events_count_current";
        public static final String SERVER_VERSION = "server_version";
        public static final String WHITE_LIST_WORKING = "white_list_working";
        public static final String WHITE_LIST_TYPE = "white_list_type";
        public static final String CLOUD_INTEGRATION_ON = "cloud_integration_on";
        public static final String UDP_INCOMING_ON = "udp_incoming_on";
        public static final String TCP_INCOMING_ON = "tcp_incoming_on";
        public static final String IS_OLD_CONFIGURATION = "is_old_configuration";
    }

    public static class Event {
        public static final String ID = "id";
        public static final String EVENT = "event";
        public static final String TIME_OF_EVENT = "time_of_event";
        public static final String CODE = "code";
        public static final String DEVICE = "device";
        public static final String DEVICE_ACCOUNT = "account";
        public static final String INITIATOR = "initiator";
        public static final String INITIATOR_INDEX = "initiator_index";
        public static final String TARGET = "target";
        public static final String TARGET_INDEX = "target_index";
        public static final String INFO = "info";
        public static final String INFO_VALUE = "info_value";
        public static final String TYPE = "type";
        public static final String CHANNEL = "channel";
        public static final String EXTRA = "extra";

        /**
         * Contains all fifteen Event name constants; HashSet keeps no order, so iterating it will
         * not follow the order listed here.
         */
        public static final Set<String> DEFAULT_EVENT_FIELDS = new HashSet<>(Arrays.asList(
                EVENT, TIME_OF_EVENT, ID, CODE, DEVICE, DEVICE_ACCOUNT,
                INITIATOR, INITIATOR_INDEX, TARGET, TARGET_INDEX,
                INFO, INFO_VALUE, TYPE, CHANNEL, EXTRA));
    }

    public static class KeyFields {
        public static final String SECTION_NAME = "section_name";
        public static final String NAME = "name";
        public static final String DEFAULT_VALUE = "default_value";
        /**
         * This holds the same value as Event.TYPE, "type", so the two default sets share that
         * name.
         */
        public static final String TYPE = "type";
        public static final String AVAILABLE_VALUES = "available_values";
        public static final String VALUE_IN_THE_SYSTEM = "value_in_the_system";
        public static final String VALUE_IN_SETTINGS = "value_in_settings";

        /**
         * Built when the class loads, giving
         * section_name,name,default_value,type,available_values,value_in_the_system,value_in_settings
         * in this fixed order, unlike the unordered set below.
         */
        public static final String DEFAULT_STRING = SECTION_NAME + "," + NAME + "," + DEFAULT_VALUE + "," +
                TYPE + "," + AVAILABLE_VALUES + "," + VALUE_IN_THE_SYSTEM + "," + VALUE_IN_SETTINGS;
        /**
         * Holds the same seven names as DEFAULT_STRING, as a set for membership checks rather than
         * ordered output.
         */
        public static final Set<String> DEFAULT_FIELDS = new HashSet<>(Arrays.asList(
                SECTION_NAME, NAME, DEFAULT_VALUE, TYPE, AVAILABLE_VALUES, VALUE_IN_THE_SYSTEM, VALUE_IN_SETTINGS));
    }
}
