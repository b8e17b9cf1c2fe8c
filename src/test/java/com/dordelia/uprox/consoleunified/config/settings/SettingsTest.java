/*
 * Checks how Settings reads a Settings.ini: which files count as old, how renamed sections and
 * keys are mapped, what gets dropped, and how key definitions validate values.
 */
package com.dordelia.uprox.consoleunified.config.settings;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SettingsTest {

    private static Settings read(String ini) throws Exception {
        Path dir = Files.createTempDirectory("settings");
        Files.writeString(dir.resolve("Settings.ini"), ini);
        // The file is found through the --settings.file.path argument, the same way
        // TestServer.start passes it.
        return new Settings(new String[]{"--settings.file.path=" + dir}, null);
    }

    @Test
    void onlyRenamedKeysMarkAFileAsOld() throws Exception {
        assertThat(read("[Heartbeat]\nGenerate=true\nDirectHeartBeatTimeoutPercents=30\n").isOldSettings()).isFalse();

        // RemoutServer, UdpIp and retranslate are the renamed forms: the entries come back as
        // RemoteServer.Ip and Heartbeat.Generate, and the file counts as old.
        Settings old = read("[Heartbeat]\nretranslate=true\n[RemoutServer]\nUdpIp=10.0.0.1\n");
        assertThat(old.isOldSettings()).isTrue();
        assertThat(old.getEntries()).containsEntry("Heartbeat", Map.of("Generate", "true"))
                .containsEntry("RemoteServer", Map.of("Ip", "10.0.0.1"));
    }

    @Test
    void unknownKeysAreDroppedAndMissingOnesTakeTheirDefault() throws Exception {
        Settings settings = read("[Server]\nPort=8181\nNope=1\n[Nowhere]\nx=1\n");
        // The unknown key Nope and the whole unknown section Nowhere are dropped, and keys absent
        // from the file are not listed among the entries.
        assertThat(settings.getEntries()).isEqualTo(Map.of("Server", Map.of("Port", "8181")));
        MainSettingsSections sections = settings.getMainSettingsSections();
        // Both parameter names map to the same key object.
        assertThat(sections.getKeyByParameterName("udp.remote.server.ip")).isSameAs(sections.getKeyByParameterName("tcp.remote.server.ip"));
        assertThat(sections.getKeyBySectionAndKey("RemoteServer", "ForwarderType").orElseThrow().isValidValue("udp")).isTrue();
        assertThat(sections.getKeyBySectionAndKey("RemoteServer", "ForwarderType").orElseThrow().isValidValue("ftp")).isFalse();
        assertThat(sections.getKeyBySectionAndKey("Server", "TcpWork").orElseThrow().isValidValue("yes")).isFalse();
    }
}
