/*
 * Builds, in its constructor, a fixed table that ties settings-file sections and keys to parameter
 * names, value types and defaults. Each add call files one Key twice: in its section's key list,
 * in call order, and in a lookup by parameter name. The alias calls then point further parameter
 * names at a key that already exists. Lookup by parameter name throws for an unknown name, while
 * lookup by section and key name returns an empty Optional.
 */
package com.dordelia.uprox.consoleunified.config.settings;

import com.dordelia.uprox.consoleunified.config.settings.Key.Type;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * The table of the main settings file: each parameter name that Settings asks for, with the
 * section and key it is read from, its type and the default used when the file lacks it.
 */
public class MainSettingsSections {
    /**
     * LinkedHashMap keeps sections in the order of their first add call, so iterating over the
     * sections follows the order written in the constructor.
     */
    private final Map<String, Section> sections = new LinkedHashMap<>();
    /**
     * Several parameter names can map to one Key (see alias), so this map may hold more entries
     * than there are keys. It is only looked up by exact name, so hash order does not matter.
     */
    private final Map<String, Key> keysByParameterName = new HashMap<>();

    /**
     * Order matters here: a key must be added before any alias that names it, or alias throws
     * NoSuchElementException while the object is still being built.
     */
    public MainSettingsSections() {
        add(SectionsKeys.Server.SECTION_NAME, SectionsKeys.Server.IP, "server.ip", Type.STRING, "0.0.0.0");
        add(SectionsKeys.Server.SECTION_NAME, SectionsKeys.Server.PORT, "server.port", Type.INTEGER, "8080");
        add(SectionsKeys.Server.SECTION_NAME, SectionsKeys.Server.SWAGGER_ENABLED, "server.swagger.enabled", Type.BOOLEAN, "true");
        add(SectionsKeys.Server.SECTION_NAME, SectionsKeys.Server.UDP_WORK, "udp.server.work", Type.BOOLEAN, "false");
        add(SectionsKeys.Server.SECTION_NAME, SectionsKeys.Server.TCP_WORK, "tcp.server.work", Type.BOOLEAN, "false");
        add(SectionsKeys.Server.SECTION_NAME, SectionsKeys.Server.USN, "server.usn", Type.INTEGER, "0");
        add(SectionsKeys.Server.SECTION_NAME, SectionsKeys.Server.TCP_PORT, "tcp.server.port", Type.INTEGER, "5050");
        add(SectionsKeys.Server.SECTION_NAME, SectionsKeys.Server.TCP_POOL_SIZE, "tcp.server.thread-pool-size", Type.INTEGER, "4");
        add(SectionsKeys.Server.SECTION_NAME, SectionsKeys.Server.UDP_PORT, "udp.server.port", Type.INTEGER, "5050");
        add(SectionsKeys.Server.SECTION_NAME, SectionsKeys.Server.UDP_POOL_SIZE, "udp.server.thread-pool-size", Type.INTEGER, "4");

        // The default is a file-based H2 database whose path is relative to the working directory
        // of the process.
        add(SectionsKeys.Datasource.SECTION_NAME, SectionsKeys.Datasource.URL, "spring.datasource.url", Type.STRING, "jdbc:h2:file:./console-unified");

        String remote = SectionsKeys.RemoteServer.SECTION_NAME;
        add(remote, SectionsKeys.RemoteServer.FORWARD_EVENTS, "remote.forward.on", Type.BOOLEAN, "false");
        // The values after the default become the key's availableValues. The default "OTHER" is
        // listed among them as well, so it passes Key.isValidValue for an ENUM key.
        add(remote, SectionsKeys.RemoteServer.TYPE, "remote.server.type", Type.ENUM, "OTHER", "OTHER", "FENIKS", "RITM", "INTEGRAL");
        add(remote, SectionsKeys.RemoteServer.INTERNAL_RITM_ACCOUNT, "heartbeat.internal.ritm.account", Type.STRING, "0000");
        add(remote, SectionsKeys.RemoteServer.XML_LINE_VALUE, "remote.xml.line.value", Type.STRING, "1");
        add(remote, SectionsKeys.RemoteServer.FORMAT, "remote.events.format", Type.ENUM, "SURGARD", "SURGARD", "SIA_DC_09", "XML");
        // ENUM checks use List.contains, so matching is exact and case-sensitive: "tcp" passes,
        // while "TCP" or "Tcp" fails.
        add(remote, SectionsKeys.RemoteServer.FORWARDER_TYPE, "remote.forwarder.type", Type.ENUM, "tcp", "tcp", "tcp-pulse", "udp", "tcpMultiple");
        add(remote, SectionsKeys.RemoteServer.LAST_SEND_SAVE_PERIOD, "last.send.period.update", Type.INTEGER, "60000");
        add(remote, SectionsKeys.RemoteServer.INTERNAL_HEARTBEAT_PERIOD, "internal.heartbeat.period", Type.INTEGER, "60");
        add(remote, SectionsKeys.RemoteServer.SEND_LIMITATION_USE, "send.limitation.use", Type.BOOLEAN, "false");
        add(remote, SectionsKeys.RemoteServer.SEND_LIMIT, "send.limit", Type.INTEGER, "100");
        add(remote, SectionsKeys.RemoteServer.IP, "tcp.remote.server.ip", Type.STRING, "127.0.0.1");
        // The udp parameter name resolves to the same Key object as tcp.remote.server.ip, so both
        // names read one ini entry and share the default 127.0.0.1.
        alias("udp.remote.server.ip", remote, SectionsKeys.RemoteServer.IP);
        add(remote, SectionsKeys.RemoteServer.PORT, "tcp.remote.server.port", Type.INTEGER, "5001");
        alias("udp.remote.server.port", remote, SectionsKeys.RemoteServer.PORT);
        add(remote, SectionsKeys.RemoteServer.LOCAL_UDP_PORT, "udp.forwarder.port", Type.INTEGER, "5002");
        add(remote, SectionsKeys.RemoteServer.UDP_WAIT_FOR_RESPONSE, "udp.connection.lost.time", Type.INTEGER, "3000");
        add(remote, SectionsKeys.RemoteServer.UDP_ATTEMPTS_BEFORE_LOST_CONNECTION, "udp.connection.attempts", Type.INTEGER, "3");
        add(remote, SectionsKeys.RemoteServer.SETTINGS, "tcp.remote.servers.config", Type.STRING, "127.0.0.1:5001");
        add(remote, SectionsKeys.RemoteServer.SIA_RCVR, "sia.rcvr", Type.STRING, "R0");
        add(remote, SectionsKeys.RemoteServer.SIA_PREFIX, "sia.pref", Type.STRING, "L0");
        add(remote, SectionsKeys.RemoteServer.SIA_FIXED_ACCOUNT, "sia.fixed.account", Type.STRING, "");
        add(remote, SectionsKeys.RemoteServer.SIA_USE_ENCODING, "sia.encoding.on", Type.BOOLEAN, "false");
        add(remote, SectionsKeys.RemoteServer.SIA_ENCRYPTION_KEY, "sia.encoding.key", Type.STRING, "");
        add(remote, SectionsKeys.RemoteServer.SIA_TIME_ZONE, "sia.zone.id.as.text", Type.STRING, "UTC");
        add(remote, SectionsKeys.RemoteServer.SURGARD_LINE_NUMBER, "surgard.line.number", Type.STRING, "0");
        add(remote, SectionsKeys.RemoteServer.SURGARD_RECEIVER_NUMBER, "surgard.receiver.number", Type.STRING, "01");
        add(remote, SectionsKeys.RemoteServer.PICTURES_FORWARD_ALLOWED, "pictures.forward.allowed", Type.BOOLEAN, "false");
        add(remote, SectionsKeys.RemoteServer.PICTURES_TIMEOUT, "picture.timeout.seconds", Type.INTEGER, "60");

        add(SectionsKeys.JWT.SECTION_NAME, SectionsKeys.JWT.SECRET, "jwt.secret", Type.STRING, "ChangeThisJwtSecretInSettingsIni");
        // The eight-digit default fits within the 1 to 18 digits, with an optional minus sign,
        // that Key.isValidValue allows for INTEGER keys.
        add(SectionsKeys.JWT.SECTION_NAME, SectionsKeys.JWT.EXPIRATION_TIME, "jwt.expiration.time", Type.INTEGER, "86400000");
        // The trailing space belongs to the value, so a header must start with "Bearer " including
        // the space to match a startsWith check on this prefix.
        add(SectionsKeys.JWT.SECTION_NAME, SectionsKeys.JWT.TOKEN_PREFIX, "jwt.token.prefix", Type.STRING, "Bearer ");

        // Together with the password default below, this is the admin/admin pair that the start-up
        // test logs in with.
        add(SectionsKeys.Auth.SECTION_NAME, SectionsKeys.Auth.LOGIN, "integration.login", Type.STRING, "admin");
        add(SectionsKeys.Auth.SECTION_NAME, SectionsKeys.Auth.PASSWORD, "integration.password", Type.STRING, "admin");

        add(SectionsKeys.IntegrationServer.SECTION_NAME, SectionsKeys.IntegrationServer.ON, "maks.integration.server.on", Type.BOOLEAN, "false");

        add(SectionsKeys.FileServer.SECTION_NAME, SectionsKeys.FileServer.URL, "file.server.open.api.url", Type.STRING, "http://127.0.0.1:8090");

        String heartbeat = SectionsKeys.Heartbeat.SECTION_NAME;
        add(heartbeat, SectionsKeys.Heartbeat.GENERATE, "heartbeat.device.generate", Type.BOOLEAN, "false");
        add(heartbeat, SectionsKeys.Heartbeat.GENERATE_PERIOD, "heartbeat.device.generate.period", Type.INTEGER, "60");
        add(heartbeat, SectionsKeys.Heartbeat.CLOUD_HEARTBEAT_NORMAL_PERIOD, "cloud.panel.heartbeat.period.seconds.normal", Type.INTEGER, "60");
        add(heartbeat, SectionsKeys.Heartbeat.CLOUD_HEARTBEAT_TIMEOUT_PERCENTS, "cloud.heartbeat.timeout.percents", Type.INTEGER, "20");
        add(heartbeat, SectionsKeys.Heartbeat.CLOUD_HEARTBEAT_TIMEOUT_MULTIPLIER, "cloud.heartbeat.timeout.multiplier", Type.INTEGER, "2");
        add(heartbeat, SectionsKeys.Heartbeat.CLOUD_TIMEOUT_MINIMAL_VALUE, "cloud.timeout.minimal.seconds.value", Type.INTEGER, "60");
        add(heartbeat, SectionsKeys.Heartbeat.DEFAULT_PANEL_HEARTBEAT_PERIOD, "default.panel.heartbeat.period.seconds", Type.INTEGER, "60");
        add(heartbeat, SectionsKeys.Heartbeat.DIRECT_HEARTBEAT_TIMEOUT_PERCENTS, "direct.heartbeat.timeout.percents", Type.INTEGER, "20");
        add(heartbeat, SectionsKeys.Heartbeat.DIRECT_HEARTBEAT_TIMEOUT_MULTIPLIER, "direct.heartbeat.timeout.multiplier", Type.INTEGER, "2");

        add(SectionsKeys.FineTuning.SECTION_NAME, SectionsKeys.FineTuning.CONNECTION_CACHE_TIMER, "device.connection.live.seconds", Type.INTEGER, "15");
        add(SectionsKeys.FineTuning.SECTION_NAME, SectionsKeys.FineTuning.DEVICE_RESPONSE_SENDER_RATE, "device.messages.sender.rate", Type.INTEGER, "100");
        add(SectionsKeys.FineTuning.SECTION_NAME, SectionsKeys.FineTuning.PANIC_CACHE_TIMER, "panic.cache.evict.timer", Type.INTEGER, "0");

        add(SectionsKeys.Account.SECTION_NAME, SectionsKeys.Account.PREFIX, "account.prefix", Type.STRING, "");
        add(SectionsKeys.Account.SECTION_NAME, SectionsKeys.Account.PREFIX_ON, "account.prefix.on", Type.BOOLEAN, "false");

        add(SectionsKeys.ZonePrefix.SECTION_NAME, SectionsKeys.ZonePrefix.WORK, "zone.prefix", Type.BOOLEAN, "false");

        String sanitizer = SectionsKeys.Sanitizer.SECTION_NAME;
        add(sanitizer, SectionsKeys.Sanitizer.WORK, "sanitizer.work", Type.BOOLEAN, "false");
        // In the six-field cron form with seconds first, this default reads as second 0, minute 0,
        // hour 3 of every day.
        add(sanitizer, SectionsKeys.Sanitizer.CRON, "sanitizer.cron", Type.STRING, "0 0 3 * * *");
        add(sanitizer, SectionsKeys.Sanitizer.DAYS_TO_LIVE, "sanitizer.days.to.live", Type.INTEGER, "30");
        add(sanitizer, SectionsKeys.Sanitizer.HEARTBEAT_KEEP_LAST_COUNT, "sanitizer.heartbeat.keep.last.heartbeat.count", Type.INTEGER, "10");
        add(sanitizer, SectionsKeys.Sanitizer.HEARTBEAT_PERIOD_SECONDS, "sanitizer.heartbeat.period.seconds", Type.INTEGER, "3600");

        add(SectionsKeys.CustomizeEvent.SECTION_NAME, SectionsKeys.CustomizeEvent.CUSTOM_350_EVENT_CODE, "custom.350.event.code", Type.STRING, "350");
    }

    /**
     * computeIfAbsent creates a section on its first use, so sections need no separate
     * declaration.
     */
    private void add(String sectionName, String keyName, String parameterName, Type type, String defaultValue, String... availableValues) {
        Section section = sections.computeIfAbsent(sectionName, Section::new);
        Key key = new Key(section, keyName, parameterName, defaultValue, type,
                availableValues.length == 0 ? null : Arrays.asList(availableValues));
        section.getKeys().add(key);
        // put replaces any earlier entry with the same parameter name. A repeated name then
        // resolves to the later key, while the earlier key stays listed in its section.
        keysByParameterName.put(parameterName, key);
    }

    private void alias(String parameterName, String sectionName, String keyName) {
        // The target is found by section and key name, not by parameter name. If that key has not
        // been added yet, orElseThrow raises NoSuchElementException during construction.
        keysByParameterName.put(parameterName, getKeyBySectionAndKey(sectionName, keyName).orElseThrow());
    }

    /**
     * Throws for a parameter name that is not in the table, so a missing entry shows at start.
     */
    public Key getKeyByParameterName(String parameterName) {
        Key key = keysByParameterName.get(parameterName);
        if (key == null) {
            throw new IllegalArgumentException("No settings key for parameter " + parameterName);
        }
        return key;
    }

    public Optional<Key> getKeyBySectionAndKey(String sectionName, String keyName) {
        // Scans the section's keys linearly. If a section held two keys with the same name, the
        // one added first would win; an unknown section or key gives Optional.empty().
        return getSectionByName(sectionName)
                .flatMap(section -> section.getKeys().stream().filter(key -> key.getName().equals(keyName)).findFirst());
    }

    public Optional<Section> getSectionByName(String sectionName) {
        // HashMap.get gives null for an unknown name, and ofNullable turns that into an empty
        // Optional.
        return Optional.ofNullable(sections.get(sectionName));
    }
}
