/*
 * Loads the main settings file and publishes selected values as JVM system properties, which other
 * code reads under dotted names such as server.port. The constructor passes the file name,
 * command-line arguments, a path parameter name and a reserved path to the parent class. config()
 * maps each property name to a settings key through mainSettingsSections, reads its value with
 * getValue and stores it with System.setProperty. It then derives dependent settings in a fixed
 * order: XML format handling, the incoming UDP and TCP servers, and finally either the forwarder
 * properties or a disabled-forwarding fallback.
 */
package com.dordelia.uprox.consoleunified.config.settings;

import java.util.Arrays;
import java.util.List;

import org.springframework.lang.NonNull;

public class Settings extends AbstractSettings {

    /**
     * Name of the main settings file, handed to the parent constructor.
     */
    public final static String mainSettingsFileName = "Settings.ini";
    private static final String pathParamName = "settings.file.path";

    public Settings(String[] args, String reservedPath) {
        super(mainSettingsFileName, args, pathParamName, reservedPath);
    }

    @Override
    public void config() {
        // These names are copied in every case. Server ports, pool sizes and forwarder connection
        // values are left out of this list and are set only by the conditional helpers below.
        List<String> properties = Arrays.asList(
                "server.ip", "server.port", "server.swagger.enabled", "udp.server.work", "tcp.server.work", "server.usn",
                "spring.datasource.url",
                "remote.forward.on", "remote.server.type", "heartbeat.internal.ritm.account", "remote.xml.line.value", "remote.events.format", "remote.forwarder.type", "last.send.period.update",
                "sia.encoding.on", "sia.encoding.key", "sia.rcvr", "sia.pref", "sia.fixed.account", "sia.zone.id.as.text", "surgard.line.number", "surgard.receiver.number",
                "pictures.forward.allowed", "picture.timeout.seconds",
                "jwt.secret", "jwt.expiration.time", "jwt.token.prefix",
                "integration.login", "integration.password",
                "maks.integration.server.on",
                "file.server.open.api.url", "heartbeat.device.generate", "heartbeat.device.generate.period", "cloud.panel.heartbeat.period.seconds.normal", "cloud.heartbeat.timeout.percents", "cloud.heartbeat.timeout.multiplier", "cloud.timeout.minimal.seconds.value", "default.panel.heartbeat.period.seconds",
                "direct.heartbeat.timeout.percents", "direct.heartbeat.timeout.multiplier", "device.connection.live.seconds", "device.messages.sender.rate", "panic.cache.evict.timer",
                "account.prefix", "account.prefix.on", "zone.prefix",
                "sanitizer.work", "sanitizer.cron", "sanitizer.days.to.live", "sanitizer.heartbeat.keep.last.heartbeat.count", "sanitizer.heartbeat.period.seconds",
                "custom.350.event.code");
        // System.setProperty throws NullPointerException for a null value, so getValue must return
        // a string for every name in the list.
        for (String property : properties)
            System.setProperty(property, getValue(mainSettingsSections.getKeyByParameterName(property)));

        // These steps read remote.events.format, udp.server.work and tcp.server.work, which exist
        // only once the loop above has run, so the loop must come first.
        processXMLFormat();
        initializeIncomingUdpServer();
        initializeIncomingTcpServer();

        // Putting the literal first means a missing property cannot throw here; any value other
        // than exactly "true" turns forwarding off.
        if ("true".equals(System.getProperty("remote.forward.on"))) {
            initializeForwarderService();
        } else {
            // This overwrites the type the loop copied, so with forwarding off the type is always
            // "stub". For example, ForwardEvents=false with ForwarderType=udp yields
            // remote.forwarder.type=stub.
            System.setProperty("send.limitation.use", "false");
            System.setProperty("remote.forwarder.type", "stub");
        }
    }

    @Override
    protected boolean availableSectionAndKey(@NonNull String section, @NonNull String key) {
         // Returns true only when mainSettingsSections returns a present Optional for this section
         // and key pair.
         return mainSettingsSections.getKeyBySectionAndKey(section, key).isPresent();
    }

    private void initializeForwarderService() {
        // These three limits and periods are set only when forwarding is on, since only this
        // branch calls the method.
        System.setProperty("internal.heartbeat.period", getValue(mainSettingsSections.getKeyByParameterName("internal.heartbeat.period")));
        System.setProperty("send.limitation.use", getValue(mainSettingsSections.getKeyByParameterName("send.limitation.use")));
        System.setProperty("send.limit", getValue(mainSettingsSections.getKeyByParameterName("send.limit")));

        // The type string decides which connection properties are set. "tcp" and "tcp-pulse" share
        // the single-server TCP setup, and any other value, such as "stub", adds none.
        if ("udp".equals(System.getProperty("remote.forwarder.type"))) {
            initializeUdpForwarder();
        } else if ("tcp".equals(System.getProperty("remote.forwarder.type"))) {
            initializeTcpForwarder();
        } else if ("tcp-pulse".equals(System.getProperty("remote.forwarder.type"))) {
            initializeTcpForwarder();
        } else if ("tcpMultiple".equals(System.getProperty("remote.forwarder.type"))) {
            initializeTcpMultipleForwarder();
        }
    }

    private void initializeTcpMultipleForwarder() {
        // A single value holds the settings for all of the remote TCP servers.
        System.setProperty("tcp.remote.servers.config", getValue(mainSettingsSections.getKeyByParameterName("tcp.remote.servers.config")));
    }

    private void initializeTcpForwarder() {
        System.setProperty("tcp.remote.server.ip", getValue(mainSettingsSections.getKeyByParameterName("tcp.remote.server.ip")));
        System.setProperty("tcp.remote.server.port", getValue(mainSettingsSections.getKeyByParameterName("tcp.remote.server.port")));
    }

    private void initializeUdpForwarder() {
        System.setProperty("udp.remote.server.ip", getValue(mainSettingsSections.getKeyByParameterName("udp.remote.server.ip")));
        System.setProperty("udp.remote.server.port", getValue(mainSettingsSections.getKeyByParameterName("udp.remote.server.port")));
        System.setProperty("udp.forwarder.port", getValue(mainSettingsSections.getKeyByParameterName("udp.forwarder.port")));
        System.setProperty("udp.connection.lost.time", getValue(mainSettingsSections.getKeyByParameterName("udp.connection.lost.time")));
        System.setProperty("udp.connection.attempts", getValue(mainSettingsSections.getKeyByParameterName("udp.connection.attempts")));
    }

    private void initializeIncomingTcpServer() {
        // equals is called on the property itself, so tcp.server.work must already be set by the
        // loop in config(); the port and pool size are copied only when it is "true".
        if (System.getProperty("tcp.server.work").equals("true")) {
            System.setProperty("tcp.server.port", getValue(mainSettingsSections.getKeyByParameterName("tcp.server.port")));
            System.setProperty("tcp.server.thread-pool-size", getValue(mainSettingsSections.getKeyByParameterName("tcp.server.thread-pool-size")));
        }
    }

    private void initializeIncomingUdpServer() {
        if (System.getProperty("udp.server.work").equals("true")) {
            System.setProperty("udp.server.port", getValue(mainSettingsSections.getKeyByParameterName("udp.server.port")));
            System.setProperty("udp.server.thread-pool-size", getValue(mainSettingsSections.getKeyByParameterName("udp.server.thread-pool-size")));
        }
    }

    private void processXMLFormat() {
        // Only the exact, case-sensitive "XML" sets heartbeat.forward to false; for any other
        // format this method leaves that property untouched.
        if (System.getProperty("remote.events.format").equals("XML")) {
            System.setProperty("heartbeat.forward", "false");
        }

    }

    /**
     * Returns the inherited field itself, so callers use the same key mapping that config() used.
     */
    public MainSettingsSections getMainSettingsSections() {
        return mainSettingsSections;
    }
}
