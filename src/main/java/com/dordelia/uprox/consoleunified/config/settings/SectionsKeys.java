/*
 * Holds the section and key names of the settings file, grouped into one nested class per section.
 * Each nested class pairs a SECTION_NAME with string constants for that section's keys and an
 * allFields set built from them. Other code can then test whether a name belongs to a section with
 * a single contains call, without listing the keys again. The outer class only acts as a
 * namespace: its fields and nested classes are all static, and nothing creates an instance of it.
 */
package com.dordelia.uprox.consoleunified.config.settings;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class SectionsKeys {

    /**
     * Private so the class is never instantiated; callers reach the constants through the nested
     * classes, for example SectionsKeys.Server.PORT.
     */
    private SectionsKeys() {
    }

    /**
     * Both the incoming UDP and TCP servers are configured here, each with an on/off switch
     * (UdpWork, TcpWork) beside its own port and pool-size keys.
     */
    public static class Server {
        public static final String SECTION_NAME = "Server";

        public static final String IP = "Ip";
        public static final String PORT = "Port";
        public static final String SWAGGER_ENABLED = "SwaggerEnabled";
        public static final String UDP_WORK = "UdpWork";
        public static final String TCP_WORK = "TcpWork";
        public static final String USN = "Usn";
        public static final String TCP_PORT = "TcpPort";
        public static final String TCP_POOL_SIZE = "TcpPoolSize";
        public static final String UDP_PORT = "UdpPort";
        public static final String UDP_POOL_SIZE = "UdpPoolSize";

        /**
         * Of all the sets in this class, only this one also contains SECTION_NAME, so
         * allFields.contains("Server") is true here, while no other section's set holds its own
         * name.
         */
        public static final Set<String> allFields = new HashSet<String>(Arrays.asList(SECTION_NAME, IP, PORT, SWAGGER_ENABLED, UDP_WORK, TCP_WORK, USN, TCP_PORT, TCP_POOL_SIZE, UDP_PORT, UDP_POOL_SIZE));
    }

    public static class Datasource {
        public static final String SECTION_NAME = "Datasource";

        public static final String URL = "Url";

        /**
         * The section has only one key, so a singleton list seeds the HashSet; the same pattern
         * appears in FileServer, ZonePrefix and CustomizeEvent.
         */
        public static final Set<String> allFields = new HashSet<String>(Collections.singletonList(URL));
    }

    /**
     * The keys fall into four groups: general forwarding options, the remote address and UDP link
     * options, SIA and Surgard protocol options, and picture forwarding. Ip and Port have the same
     * string values as in Server, so only the section name tells them apart.
     */
    public static class RemoteServer {
        public static final String SECTION_NAME = "RemoteServer";

        public static final String FORWARD_EVENTS = "ForwardEvents";
        public static final String TYPE = "Type";
        /**
         * The value starts with a lowercase letter, unlike its neighbours, and HashSet.contains is
         * case-sensitive, so "InternalRitmAccount" would not match.
         */
        public static final String INTERNAL_RITM_ACCOUNT = "internalRitmAccount";
        public static final String XML_LINE_VALUE = "XmlLineValue";
        public static final String FORMAT = "Format";
        public static final String FORWARDER_TYPE = "ForwarderType";
        public static final String LAST_SEND_SAVE_PERIOD = "LastSendSavePeriod";
        public static final String INTERNAL_HEARTBEAT_PERIOD = "InternalHeartbeatPeriod";
        public static final String SEND_LIMITATION_USE = "SendLimitationUse";
        public static final String SEND_LIMIT = "SendLimit";

        public static final String IP = "Ip";
        public static final String PORT = "Port";
        public static final String LOCAL_UDP_PORT = "LocalUdpPort";
        public static final String UDP_WAIT_FOR_RESPONSE = "UdpWaitForResponse";
        public static final String UDP_ATTEMPTS_BEFORE_LOST_CONNECTION = "UdpAttemptsBeforeLostConnection";

        public static final String SETTINGS = "Settings";
        public static final String SIA_RCVR = "SiaRCVR";
        public static final String SIA_PREFIX = "SiaPrefix";
        public static final String SIA_FIXED_ACCOUNT = "SiaFixedAccount";
        public static final String SIA_USE_ENCODING = "SiaUseEncoding";
        public static final String SIA_ENCRYPTION_KEY = "SiaEncryptionKey";
        public static final String SIA_TIME_ZONE = "SiaTimeZone";
        public static final String SURGARD_LINE_NUMBER = "SurgardLineNumber";
        public static final String SURGARD_RECEIVER_NUMBER = "SurgardReceiverNumber";

        /**
         * The constant name and its value differ: the stored key is "PicturesForward", and lookups
         * must use that string.
         */
        public static final String PICTURES_FORWARD_ALLOWED = "PicturesForward";
        public static final String PICTURES_TIMEOUT = "PicturesTimeoutSeconds";

        /**
         * The entries are listed in a different order from the declarations, which has no effect
         * because a HashSet keeps no order. All 26 keys declared above are present, but
         * SECTION_NAME is not.
         */
        public static final Set<String> allFields = new HashSet<String>(Arrays.asList(FORWARD_EVENTS,
                TYPE,
                INTERNAL_RITM_ACCOUNT,
                XML_LINE_VALUE,
                FORMAT,
                FORWARDER_TYPE,
                LAST_SEND_SAVE_PERIOD,
                INTERNAL_HEARTBEAT_PERIOD,
                SEND_LIMITATION_USE,
                SEND_LIMIT,

                IP,
                PORT,
                LOCAL_UDP_PORT,
                UDP_WAIT_FOR_RESPONSE,
                UDP_ATTEMPTS_BEFORE_LOST_CONNECTION,

                SETTINGS,
                SIA_ENCRYPTION_KEY,
                SIA_PREFIX,
                SIA_RCVR,
                SIA_USE_ENCODING,
                SIA_FIXED_ACCOUNT,
                SIA_TIME_ZONE,
                SURGARD_RECEIVER_NUMBER,
                SURGARD_LINE_NUMBER,

                PICTURES_FORWARD_ALLOWED,
                PICTURES_TIMEOUT));
    }

    public static class JWT {
        public static final String SECTION_NAME = "JWT";

        /**
         * Lowercase "secret" sits beside capitalised keys, and set lookups are case-sensitive, so
         * the exact spelling matters.
         */
        public static final String SECRET = "secret";
        public static final String EXPIRATION_TIME = "ExpirationTime";
        public static final String TOKEN_PREFIX = "TokenPrefix";

        public static final Set<String> allFields = new HashSet<String>(Arrays.asList(SECRET, EXPIRATION_TIME, TOKEN_PREFIX));
    }

    public static class Auth {
        public static final String SECTION_NAME = "Auth";

        public static final String LOGIN = "Login";
        public static final String PASSWORD = "Password";

        public static final Set<String> allFields = new HashSet<String>(Arrays.asList(LOGIN, PASSWORD));
    }

    public static class IntegrationServer {
        public static final String SECTION_NAME = "IntegrationServer";

        /**
         * The keys in this section are lowercase or camel case, and reserved_url uses an
         * underscore, unlike the other sections.
         */
        public static final String ON = "on";
        public static final String URL = "url";
        public static final String RESERVED_URL = "reserved_url";
        public static final String PORT = "port";
        public static final String HEADER_NAME = "headerName";
        public static final String INFO_NAME = "infoName";
        public static final String TOKEN = "token";
        public static final String INFO = "info";

        public static final Set<String> allFields = new HashSet<String>(Arrays.asList(ON, URL, RESERVED_URL, PORT, HEADER_NAME, INFO_NAME, TOKEN, INFO));
    }

    public static class FileServer {
        public static final String SECTION_NAME = "FileServer";

        /**
         * The value is all capitals, "URL", while Datasource uses "Url"; the two do not clash
         * because each belongs to a different section.
         */
        public static final String URL = "URL";

        public static final Set<String> allFields = new HashSet<String>(Collections.singletonList(URL));
    }

    public static class Heartbeat {
        public static final String SECTION_NAME = "Heartbeat";

        public static final String GENERATE = "Generate";
        public static final String GENERATE_PERIOD = "GeneratePeriod";
        public static final String CLOUD_HEARTBEAT_TROUBLE_PERIOD = "CloudHeartBeatTroublePeriod";
        public static final String CLOUD_HEARTBEAT_NORMAL_PERIOD = "CloudHeartBeatNormalPeriod";
        public static final String CLOUD_HEARTBEAT_TIMEOUT_PERCENTS = "CloudHeartBeatTimeoutPercents";
        public static final String CLOUD_HEARTBEAT_TIMEOUT_MULTIPLIER = "CloudHeartBeatTimeoutMultiplier";
        public static final String DEFAULT_PANEL_HEARTBEAT_PERIOD = "DefaultPanelHeartBeatPeriod";
        public static final String DIRECT_HEARTBEAT_TIMEOUT_PERCENTS = "DirectHeartBeatTimeoutPercents";
        public static final String DIRECT_HEARTBEAT_TIMEOUT_MULTIPLIER = "DirectHeartBeatTimeoutMultiplier";
        public static final String CLOUD_TIMEOUT_MINIMAL_VALUE = "CloudTimeoutMinimalValue";

        /**
         * Holds all ten keys declared above. The cloud and direct variants each come as a percent
         * and a multiplier pair.
         */
        public static final Set<String> allFields = new HashSet<String>(Arrays.asList(GENERATE, GENERATE_PERIOD, CLOUD_HEARTBEAT_TROUBLE_PERIOD, CLOUD_HEARTBEAT_NORMAL_PERIOD, CLOUD_HEARTBEAT_TIMEOUT_PERCENTS, CLOUD_HEARTBEAT_TIMEOUT_MULTIPLIER, DEFAULT_PANEL_HEARTBEAT_PERIOD, DIRECT_HEARTBEAT_TIMEOUT_PERCENTS, DIRECT_HEARTBEAT_TIMEOUT_MULTIPLIER, CLOUD_TIMEOUT_MINIMAL_VALUE));
    }

    public static class FineTuning {
        public static final String SECTION_NAME = "FineTuning";

        public static final String CONNECTION_CACHE_TIMER = "ConnectionCacheTimer";
        public static final String DEVICE_RESPONSE_SENDER_RATE = "DeviceResponseSenderRate";
        public static final String PANIC_CACHE_TIMER = "PanicCacheTimer";

        public static final Set<String> allFields = new HashSet<String>(Arrays.asList(CONNECTION_CACHE_TIMER, DEVICE_RESPONSE_SENDER_RATE, PANIC_CACHE_TIMER));
    }

    public static class Account {
        public static final String SECTION_NAME = "Account";

        public static final String PREFIX = "prefix";
        public static final String PREFIX_ON = "prefixOn";

        public static final Set<String> allFields = new HashSet<String>(Arrays.asList(PREFIX, PREFIX_ON));
    }

    public static class ZonePrefix {
        public static final String SECTION_NAME = "ZonePrefix";

        /**
         * ZonePrefix and Sanitizer both use the key "work"; each section's own set resolves it, so
         * the shared name is not ambiguous.
         */
        public static final String WORK = "work";

        public static final Set<String> allFields = new HashSet<String>(Collections.singletonList(WORK));
    }

    public static class Sanitizer {
        public static final String SECTION_NAME = "Sanitizer";

        public static final String WORK = "work";
        public static final String CRON = "cron";
        public static final String DAYS_TO_LIVE = "daysToLive";
        public static final String HEARTBEAT_KEEP_LAST_COUNT = "heartbeatKeepLastCount";
        public static final String HEARTBEAT_PERIOD_SECONDS = "heartbeatPeriodSeconds";

        /**
         * The set holds exactly three entries: WORK, CRON and DAYS_TO_LIVE.
         */
        public static final Set<String> allFields = new HashSet<String>(Arrays.asList(WORK, CRON, DAYS_TO_LIVE));
    }

    public static class CustomizeEvent {
        /**
         * The section string is "CustomEvents", which differs from the class name, and code must
         * match on the string.
         */
        public final static String SECTION_NAME = "CustomEvents";

        public final static String CUSTOM_350_EVENT_CODE = "Custom350EventCode";

        /**
         * Protected rather than public, so only code in this package or in a subclass can read
         * this set.
         */
        protected final static Set<String> allFields = new HashSet<>(Collections.singletonList(CUSTOM_350_EVENT_CODE));
    }
}
