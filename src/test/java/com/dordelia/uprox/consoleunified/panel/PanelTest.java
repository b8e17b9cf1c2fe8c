/*
 * Runs the application with its TCP and UDP panel servers against three Panel stubs: a TCP panel
 * with account 1234, a UDP panel with 5678, and a TCP panel with 4321 started with --fail. The
 * stubs and the server are shared by all tests of the class, so a test must leave them as it found
 * them, for example by removing a blacklist entry it added. Tests drive the panels by writing
 * commands to their standard input, then check the REST API and the lines the stubs print.
 */
package com.dordelia.uprox.consoleunified.panel;

import static com.dordelia.uprox.consoleunified.TestServer.api;
import static com.dordelia.uprox.consoleunified.TestServer.json;
import static com.dordelia.uprox.consoleunified.TestServer.request;
import static com.dordelia.uprox.consoleunified.TestServer.send;
import static org.assertj.core.api.Assertions.assertThat;

import com.dordelia.uprox.consoleunified.StubProcess;
import com.dordelia.uprox.consoleunified.TestServer;
import com.fasterxml.jackson.databind.JsonNode;

import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.http.HttpRequest;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The program with its TCP and UDP panel servers, against panel stand-ins.
 */
class PanelTest {
    static final String TCP_USN = "0x00089B000001";
    static final String SERIAL = "89B000001";
    static StubProcess tcpPanel;
    static StubProcess udpPanel;
    static StubProcess failingPanel;
    static int tcp;
    static int udp;

    @BeforeAll
    static void start() throws Exception {
        tcp = TestServer.freePort();
        udp = TestServer.freePort();
        // PanicCacheTimer=1 is the timer that aPanicIsRestoredOnceItsTimerRunsOut waits out.
        TestServer.start("[Server]\nTcpWork=true\nUdpWork=true\nTcpPort=" + tcp + "\nUdpPort=" + udp + "\n[FineTuning]\nPanicCacheTimer=1\n");
        tcpPanel = StubProcess.java("stubs/Panel.java", "127.0.0.1", String.valueOf(tcp), "tcp", TCP_USN, "1234");
        udpPanel = StubProcess.java("stubs/Panel.java", "127.0.0.1", String.valueOf(udp), "udp", "0x00089B000002", "5678");
        failingPanel = StubProcess.java("stubs/Panel.java", "127.0.0.1", String.valueOf(tcp), "tcp", "0x00089B000003", "4321", "--fail");
        // Each panel must have received its first CMD_OK before any test runs, waiting up to 60 s
        // for each.
        for (StubProcess panel : List.of(tcpPanel, udpPanel, failingPanel)) {
            panel.await(1, 60, line -> line.startsWith("RECEIVED CMD_OK"));
        }
    }

    @AfterAll
    static void stop() throws Exception {
        tcpPanel.close();
        udpPanel.close();
        failingPanel.close();
        // Closing the program frees both panel ports.
        TestServer.context().close();
        // Binding the same TCP and UDP ports again throws if the program still holds them.
        new ServerSocket(tcp).close();
        new DatagramSocket(udp).close();
    }

    private static JsonNode post(String path, String body) throws Exception {
        // Logs in anew on each call. This helper exists for the JSON body, which api never sends.
        String token = TestServer.login("application/x-www-form-urlencoded", "login=admin&password=admin").at("/result/access_token").asText();
        return json(send(request(path).header("Authorization", token).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body))));
    }

    private static List<String> events() throws Exception {
        // findValuesAsText collects every event field anywhere in the result tree.
        return api("GET", "/api/events/by_id?id=0").path("result").findValuesAsText("event");
    }

    private static void awaitEvents(String text, long count) throws Exception {
        // Polls up to 100 times at 100 ms, 10 s in all, then asserts the exact count, so more
        // copies than count fail as well as fewer.
        for (int i = 0; i < 100 && events().stream().filter(e -> e.contains(text)).count() < count; i++) {
            Thread.sleep(100);
        }
        assertThat(events().stream().filter(e -> e.contains(text))).hasSize((int) count);
    }

    @Test
    void heartbeatsOverTcpAndUdpAreAnsweredAndShowThePanelsConnected() throws Exception {
        JsonNode status = api("GET", "/api/info/status").path("result");
        assertThat(status.findValuesAsText("account")).contains("1234", "5678");
        for (JsonNode panel : status) {
            // Every panel in the status, the failing one included, must be directly connected.
            assertThat(panel.at("/connection/direct").asBoolean()).isTrue();
            assertThat(panel.at("/connection/main_channel").asText()).isEqualTo("DIRECT");
        }
    }

    @Test
    void eventLogsAreStoredOnceAndSkippedForABlockedAccount() throws Exception {
        tcpPanel.send("log 7 1130 1 2");
        // The same log number is sent twice and must be stored only once.
        tcpPanel.send("log 7 1130 1 2");
        tcpPanel.send("logex 8 1131 3 4");
        awaitEvents("181234E13001002", 1);
        awaitEvents("181234E13103004", 1);
        // The pause gives a late duplicate time to show up before the count is checked again.
        Thread.sleep(500);
        awaitEvents("181234E13001002", 1);

        api("POST", "/api/black_list/account?account=5678");
        udpPanel.send("log 9 1132 1 1");
        // The SENT line shows the panel sent the log, and the pause gives the server time to store
        // it had it ignored the block.
        udpPanel.await(1, 10, line -> line.startsWith("SENT log 9"));
        Thread.sleep(1000);
        assertThat(events()).noneMatch(e -> e.contains("185678E132"));
        // The account is unblocked again so that other tests in this class find account 5678 as
        // before.
        api("DELETE", "/api/black_list/account?account=5678");
    }

    @Test
    void aPanicIsRestoredOnceItsTimerRunsOut() throws Exception {
        tcpPanel.send("log 12 1120 1 5");
        awaitEvents("181234E12001005", 1);
        // The same event with R in place of E must follow once the panic timer runs out.
        awaitEvents("181234R12001005", 1);
    }

    @Test
    void backCommandsReachThePanelAndEndInTheAnswerItGives() throws Exception {
        assertThat(api("POST", "/api/back_commands/remote_arm?account=1234&group=1").path("result").asBoolean()).isTrue();
        awaitEvents("181234P40701000", 1);
        assertThat(api("POST", "/api/back_commands/block_arm?account=1234").path("result").asBoolean()).isTrue();
        assertThat(api("POST", "/api/back_commands/unblock_arm?serial_number=" + SERIAL).path("result").asBoolean()).isTrue();
        assertThat(tcpPanel.lines).anyMatch(line -> line.contains("IO_ARM_CTL"));

        assertThat(api("POST", "/api/back_commands/get_state?account=1234").path("result").asBoolean()).isTrue();
        // The TCP panel's lines are kept for the whole class, so this count takes in every
        // IO_GET_STATE it has received so far, not only this call's.
        assertThat(tcpPanel.lines.stream().filter(line -> line.startsWith("RECEIVED CMD_IOCTL IO_GET_STATE"))).hasSize(2);
        awaitEvents("181234P62100000", 1);

        assertThat(post("/api/back_commands/change_servers_ip",
                "{\"account\":\"1234\",\"serversInfo\":[{\"ip\":\"127.0.0.1\",\"port\":5050,\"number\":0}]}").path("result").asBoolean()).isTrue();
        assertThat(post("/api/back_commands/set_text", "{\"account\":\"1234\",\"text\":\"Hello\"}").path("result").asBoolean()).isTrue();
        assertThat(post("/api/back_commands/ftp_upgrade", "{\"account\":\"1234\",\"url\":{\"login\":\"a\",\"password\":\"b\","
                + "\"domain\":\"ftp.local\",\"port\":\"21\",\"directory\":\"d\",\"file\":\"f.bin\"}}").path("result").asBoolean()).isTrue();
        assertThat(tcpPanel.lines).anyMatch(line -> line.contains("IO_SET_TEXT")).anyMatch(line -> line.contains("IO_53_CHANGE_IPSERVERS_AND_PORTS"));

        assertThat(api("GET", "/api/back_commands/get_account_from_eeprom?serial_number=" + SERIAL).path("result").asText()).isEqualTo("1234");
        assertThat(api("GET", "/api/back_commands/read_eeprom?account=1234").path("result").asBoolean()).isTrue();
        // Written to eeprom/ beside the program: here, the compiled classes under target/.
        Path file;
        // Files.walk searches all of target/, so the exact folder does not matter; the file name
        // holds the account and the USN without 0x.
        try (var files = Files.walk(Path.of("target"))) {
            file = files.filter(path -> path.endsWith("eeprom/TYPE_MAKS_PRO-1234-00089B000001.htrc")).findFirst().orElseThrow();
        }
        assertThat(Files.size(file)).isPositive();
        // write_eeprom takes only the file name that read_eeprom wrote.
        assertThat(api("POST", "/api/back_commands/write_eeprom?file_name=" + file.getFileName()).path("result").asBoolean()).isTrue();
        assertThat(tcpPanel.lines).anyMatch(line -> line.contains("IO_SET_EEPROM")).anyMatch(line -> line.contains("IO_KEY_COMMIT_EEPROM"));
    }

    @Test
    void failuresUnknownAccountsAndBadInputAreReportedAsErrors() throws Exception {
        // Account 4321 belongs to the panel started with --fail, so the command fails with 500.
        assertThat(api("POST", "/api/back_commands/block_arm?account=4321").at("/error/code").asInt()).isEqualTo(500);
        assertThat(api("POST", "/api/back_commands/get_state?account=9999").at("/error/code").asInt()).isEqualTo(404);
        // A text of 51 characters is refused with 400.
        assertThat(post("/api/back_commands/set_text", "{\"account\":\"1234\",\"text\":\"" + "x".repeat(51) + "\"}").at("/error/code").asInt())
                .isEqualTo(400);
        // Neither the three-part address 1.2.3 nor port 70000, above 65535, may pass.
        assertThat(post("/api/back_commands/change_servers_ip", "{\"account\":\"1234\",\"serversInfo\":[{\"ip\":\"1.2.3\",\"port\":70000,\"number\":0}]}")
                .at("/error/code").asInt()).isEqualTo(400);
        // A serial of zz, no account or serial at all, and an empty serial each give 400.
        assertThat(api("POST", "/api/back_commands/block_arm?serial_number=zz").at("/error/code").asInt()).isEqualTo(400);
        assertThat(api("POST", "/api/back_commands/block_arm").at("/error/code").asInt()).isEqualTo(400);
        assertThat(api("POST", "/api/back_commands/unblock_arm").at("/error/code").asInt()).isEqualTo(400);
        assertThat(api("GET", "/api/back_commands/get_account_from_eeprom?serial_number=").at("/error/code").asInt()).isEqualTo(400);
    }
}
