/*
 * Collects REST path strings as constants. The top-level fields hold paths rooted at /api, apart
 * from LOGIN. The nested classes hold shorter segments that each start with a slash. Segments in
 * braces, such as {picture_set_uuid}, are path variables.
 */
package com.dordelia.uprox.consoleunified.utils;

public class ApiUrls {

    public static final String LOGIN = "/login";

    /**
     * Only this black-list entry starts with /api; the two that follow are short segments without
     * that root.
     */
    public static final String BLACK_LIST_MAIN = "/api/black_list";
    public static final String BLACK_LIST_ACCOUNT_OPERATIONS = "/account";
    public static final String GET_BLACK_LIST = "/black_accounts";

    /**
     * Each of these roots pairs by name with a nested class further down, except SERVER_STATUS_API
     * and SERVER_UTILS, which have none here.
     */
    public static final String BACK_COMMANDS = "/api/back_commands";
    public static final String CLOUD_COMMANDS = "/api/cloud_commands";
    public static final String SERVER_STATUS_API = "/api/server/status";
    public static final String SETTINGS_API = "/api/settings";
    public static final String SERVER_UTILS = "/api/server/utils";
    public static final String EVENTS_API = "/api/events";

    public static final String PICTURES_API = "/api/pictures";

    /**
     * DOWNLOAD takes a picture set UUID and a picture number. INFO takes only the UUID.
     * INFO_ABOUT_SET is the same /info/ prefix with nothing after it.
     */
    public static class Pictures {
        public static final String DOWNLOAD = "/download/{picture_set_uuid}/{picture_number}";
        public static final String INFO = "/info/{picture_set_uuid}";
        public static final String INFO_ABOUT_SET = "/info/";
    }

    /**
     * The four /info/ entries name separate settings sections. SECTION_KEY and SECTION_KEYS differ
     * only by the trailing s.
     */
    public static class Settings {
        public static final String SERVER_SECTION_INFO = "/info/server";
        public static final String REMOTE_SERVER_SECTION_INFO = "/info/remote_server";
        public static final String INTEGRATION_SECTION_INFO = "/info/integration_server";
        public static final String HEARTBEAT_SECTION_INFO = "/info/heartbeat";
        public static final String SECTION_KEY = "/section/key";
        public static final String SAVE_TO_FILE = "/save_to_file";
        public static final String RESET = "/reset";
        public static final String IS_OLD = "/is_old";
        public static final String SECTION_KEYS = "/section/keys";

        public static final String INTEGRATION_FILE_UPLOAD = "/integration_file";
    }

    public static class EventsCommands {
        /**
         * GET_EVENTS_AFTER_TIME is a bare slash, so it adds nothing beyond the root it is joined
         * to.
         */
        public static final String GET_EVENTS_AFTER_TIME = "/";
        public static final String GET_EVENT_BY_ID = "/by_id";
        public static final String GET_EVENTS_BY_DIAPASON = "/diapason";
        public static final String COUNT_EVENTS_BY_DIAPASON = "/diapason_count";
    }

    /**
     * The last three entries deal with EEPROM reads and writes; the rest are named for device
     * actions such as arming and state queries.
     */
    public static class BackCommands {
        public static final String REMOTE_ARM = "/remote_arm";
        public static final String CHANGE_SERVER_IP = "/change_servers_ip";
        public static final String FTP_UPGRADE = "/ftp_upgrade";
        public static final String SET_TEXT = "/set_text";
        public static final String GET_STATE = "/get_state";
        public static final String BLOCK_ARM = "/block_arm";
        public static final String UNBLOCK_ARM = "/unblock_arm";

        public static final String GET_ACCOUNT_FROM_EEPROM = "/get_account_from_eeprom";
        public static final String READ_EEPROM = "/read_eeprom";
        public static final String WRITE_EEPROM = "/write_eeprom";
    }

    /**
     * The cloud variants sit in their own class, apart from BackCommands.
     */
    public static class CloudCommands {
        public static final String CLOUD_ARM = "/cloud_arm";
        public static final String CLOUD_DISARM = "/cloud_disarm";
        public static final String CLOUD_DISARM_AVAILABLE = "/cloud_disarm_available";
    }
}
