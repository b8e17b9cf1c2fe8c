/*
 * Runs the application with cloud integration against the integration server stub. The stub is
 * given the token, the info value and three serial-to-account pairs, and it prints each request it
 * gets. Setup starts the application with integration on but no integration.ini, then writes that
 * file, turns the setting on through the API, saves and restarts. It then waits for two forwarding
 * start requests with headers=ok. Tests feed JSON events to the stub's standard input and poll the
 * REST API until the application shows their effect.
 */
package com.dordelia.uprox.consoleunified.cloud;

import static com.dordelia.uprox.consoleunified.TestServer.api;
import static org.assertj.core.api.Assertions.assertThat;

import com.dordelia.uprox.consoleunified.StubProcess;
import com.dordelia.uprox.consoleunified.TestServer;
import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The program with integration on, against the integration server stand-in and its broker.
 */
class CloudTest {
    static StubProcess cloud;

    @BeforeAll
    static void start() throws Exception {
        int port = TestServer.freePort();
        // The stub's HTTP and broker ports are fresh. The --panel pairs give serial 1001 account
        // 1234, and give serials 1002 and 1003 both account 5678; the tests below rely on these
        // pairs.
        cloud = StubProcess.java("stubs/IntegrationServer.java", "--port", String.valueOf(port),
                "--broker-port", String.valueOf(TestServer.freePort()), "--token", "T", "--info", "I",
                "--panel", "1001=1234", "--panel", "1002=5678", "--panel", "1003=5678");
        // The stub is started from source and may take up to a minute; the application must not
        // start before the stub listens.
        cloud.await(1, 60, line -> line.startsWith("LISTENING"));
        TestServer.start("[IntegrationServer]\non=true\n");
        // integration.ini is looked for beside Settings.ini; written after the start to check
        // that the program turns integration off without it, then the program restarts with it.
        Files.writeString(TestServer.settingsDir.resolve("integration.ini"),
                "[IntegrationServer]\ntoken=T\ninfo=I\nurl=http://127.0.0.1\nreserved_url=http://127.0.0.1\nport=" + port + "\n");
        api("PUT", "/api/settings/section/key?section=IntegrationServer&key=on&value=true");
        api("POST", "/api/settings/save_to_file");
        api("GET", "/api/server/utils/restart");
        // Two matching lines are awaited, matching the two addresses in integration.ini, url and
        // reserved_url; the 60 s covers the restart.
        cloud.await(2, 60, line -> line.contains("/api/events_forward/forwarding/start") && line.endsWith("headers=ok"));
    }

    @AfterAll
    static void stop() {
        cloud.close();
    }

    private static void event(String json) {
        // NOW is replaced with the current time in milliseconds, so each event is fresh when it
        // arrives.
        cloud.send(json.replace("NOW", String.valueOf(System.currentTimeMillis())));
    }

    /**
     * Polls the path up to 300 times, 200 ms apart, about 60 s in all; the last good answer, or
     * null, goes into the failure message.
     */
    private static JsonNode awaitApi(String path, Predicate<JsonNode> done) throws Exception {
        JsonNode answer = null;
        for (int i = 0; i < 300; i++) {
            try {
                answer = api("GET", path);
                if (done.test(answer)) {
                    return answer;
                }
            } catch (java.io.IOException restarting) {
                // the server is still restarting
            }
            Thread.sleep(200);
        }
        throw new AssertionError(path + " answered " + answer);
    }

    @Test
    void startFetchesCredentialsWithTheHeadersAndStartsForwardingOnBothAddresses() throws Exception {
        assertThat(cloud.await(1, 10, line -> line.contains("/api/events_forward/v3/credentials/")).getFirst()).endsWith("headers=ok");
        assertThat(cloud.lines.stream().filter(line -> line.contains("forwarding/start") && line.contains("queue_name=console.events")))
                .hasSizeGreaterThanOrEqualTo(2);
    }

    @Test
    void heartbeatsResolveAccountsAndContactIdEventsAreStoredOnceInTheirTimeWindow() throws Exception {
        event("{\"timestamp\":NOW,\"code\":21013,\"device\":1001,\"target\":\"1001\"}");
        JsonNode status = null;
        // The list is scanned only once the status shows account 1234, and the entry with serial
        // 1001 is picked; if that entry is missing, status stays null and the next line fails.
        for (JsonNode panel : awaitApi("/api/info/status", answer -> answer.path("result").toString().contains("\"1234\"")).path("result")) {
            if (panel.path("serial_number").asLong() == 1001) {
                status = panel;
            }
        }
        assertThat(status.path("account").asText()).isEqualTo("1234");
        assertThat(status.at("/connection/cloud").asBoolean()).isTrue();
        assertThat(status.at("/connection/main_channel").asText()).isEqualTo("CLOUD");

        String contactId = "{\"timestamp\":TIME,\"code\":21005,\"device\":1001,\"deviceAccount\":4660,\"info\":\"5011 181234E13001001\"}";
        long now = System.currentTimeMillis();
        // The same contact ID event is sent once an hour old and twice with the current time, and
        // exactly one of the three may end up stored.
        cloud.send(contactId.replace("TIME", String.valueOf(now - 3_600_000)));
        cloud.send(contactId.replace("TIME", String.valueOf(now)));
        cloud.send(contactId.replace("TIME", String.valueOf(now)));
        // The pause lets all three events be handled first, since awaitApi returns as soon as one
        // copy shows up.
        Thread.sleep(2000);
        JsonNode events = awaitApi("/api/events/by_id?id=0", answer -> answer.path("result").toString().contains("E13001001"));
        assertThat(events.path("result").findValuesAsText("event").stream().filter(e -> e.contains("1234E13001001"))).hasSize(1);
    }

    @Test
    void twoSerialsWithOneAccountAreBothBlockedAndListed() throws Exception {
        event("{\"timestamp\":NOW,\"code\":21013,\"device\":1002,\"target\":\"1002,1003\"}");
        // Serials 1002 and 1003 share account 5678 in the stub, so one entry listing both is
        // expected and the account ends up blocked.
        JsonNode duplicates = awaitApi("/api/info/account/duplicate", answer -> answer.path("result").size() > 0);
        assertThat(duplicates.at("/result/0/account").asText()).isEqualTo("5678");
        assertThat(duplicates.at("/result/0/serials").toString()).contains("1002", "1003");
        assertThat(api("GET", "/api/black_list/account?account=5678").path("result").asBoolean()).isTrue();
        // The status check finds the connected panels blocked and reports them lost.
        JsonNode events = awaitApi("/api/events/by_id?id=0", answer -> answer.path("result").toString().contains("185678E35000000"));
        // One such event is expected per blocked panel, so exactly two.
        assertThat(events.path("result").findValuesAsText("event").stream().filter(e -> e.contains("185678E35000000"))).hasSize(2);
    }

    @Test
    void accountChangeAndDeletionEventsUpdateThePanels() throws Exception {
        // The stand-in knows no account for 1004: the account change event gives it one.
        event("{\"timestamp\":NOW,\"code\":20034,\"device\":1004,\"infoValue\":39321}");
        // The pause lets the account change be handled before the next event refers to 1004.
        Thread.sleep(500);
        event("{\"timestamp\":NOW,\"code\":21013,\"device\":1004,\"target\":\"1004\"}");
        awaitApi("/api/info/status", answer -> answer.path("result").toString().contains("\"9999\""));
        event("{\"timestamp\":NOW,\"code\":20070,\"device\":1004}");
        // Once the last event is handled, the text 1004 must be gone from the whole status.
        awaitApi("/api/info/status", answer -> !answer.path("result").toString().contains("1004"));
    }

    @Test
    void cloudCommandsGoThroughTheCommandHandlerAndDisarmNeedsPermission() throws Exception {
        event("{\"timestamp\":NOW,\"code\":21013,\"device\":1001,\"target\":\"1001\"}");
        awaitApi("/api/info/status", answer -> answer.path("result").toString().contains("\"1234\""));
        assertThat(api("POST", "/api/cloud_commands/cloud_arm?account=1234&group=1").path("result").asBoolean()).isTrue();
        // The stub must have received the arm request with serial 1001, found from account 1234,
        // and group 1.
        assertThat(cloud.lines).anyMatch(line -> line.contains("arm_security_group/ {\"panelSerial\":1001,\"groupIndex\":1}"));
        // An account with no known panel gives error 404.
        assertThat(api("POST", "/api/cloud_commands/cloud_arm?account=9999&group=1").at("/error/code").asInt()).isEqualTo(404);

        event("{\"timestamp\":NOW,\"code\":20292,\"device\":1001}");
        // After this event the status must report no disarm permission, and disarm is refused with
        // 403 until the next event restores the permission.
        awaitApi("/api/cloud_commands/cloud_disarm_available", answer -> !answer.at("/result/hasPermission").asBoolean());
        assertThat(api("POST", "/api/cloud_commands/cloud_disarm?account=1234&group=1").at("/error/code").asInt()).isEqualTo(403);
        event("{\"timestamp\":NOW,\"code\":20291,\"device\":1001}");
        awaitApi("/api/cloud_commands/cloud_disarm_available", answer -> answer.at("/result/hasPermission").asBoolean());
        assertThat(api("POST", "/api/cloud_commands/cloud_disarm?account=1234&group=1").path("result").asBoolean()).isTrue();
    }
}
