/*
 * Runs the whole picture path end to end. Two python helper processes serve picture sets over HTTP
 * and act as the receiving station over TCP, and the server is started with settings pointing at
 * both. The test then reads picture info and one download through the REST API. Last, it pushes
 * one event linked to a set and waits for the station to print the XML packet that forwards it.
 */
package com.dordelia.uprox.consoleunified.pictures;

import static com.dordelia.uprox.consoleunified.TestServer.api;
import static org.assertj.core.api.Assertions.assertThat;

import com.dordelia.uprox.consoleunified.StubProcess;
import com.dordelia.uprox.consoleunified.TestServer;
import com.dordelia.uprox.consoleunified.domain.entity.EventEntity;
import com.dordelia.uprox.consoleunified.domain.pojo.ContactIDType;
import com.dordelia.uprox.consoleunified.domain.pojo.EventDTO;
import com.dordelia.uprox.consoleunified.domain.pojo.EventSource;
import com.dordelia.uprox.consoleunified.services.unifier.EventUnifierService;
import com.fasterxml.jackson.databind.JsonNode;

import java.net.http.HttpResponse;
import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;

class PicturesTest {
    /**
     * The --set arguments give the file server three pictures for this set and one for the other.
     */
    static final String SET = "237e9877-e79b-12d4-a765-321741963000";
    static final String SINGLE = "346e9817-a79b-12d4-a765-112316963220";

    @Test
    void picturesAreReadThroughTheApiAndACompleteSetGoesToTheStationAsOneXmlPacket() throws Exception {
        // Free ports are picked first so the same numbers can go both to the helper processes and
        // into the server settings.
        int files = TestServer.freePort();
        int station = TestServer.freePort();
        try (StubProcess fileServer = new StubProcess("python3", "stubs/file_server.py", "--port", String.valueOf(files),
                "--set", SET + "=3", "--set", SINGLE + "=1");
             StubProcess csr = new StubProcess("python3", "stubs/station.py", "--tcp", String.valueOf(station))) {
            // Both helpers must print LISTENING before the server starts, so its first fetch or
            // connection finds something bound.
            fileServer.await(1, 10, line -> line.startsWith("LISTENING"));
            csr.await(1, 10, line -> line.startsWith("LISTENING"));
            TestServer.start("[FileServer]\nURL=http://127.0.0.1:" + files + "\n[RemoteServer]\nForwardEvents=true\nForwarderType=tcp\n"
                    + "Format=XML\nIp=127.0.0.1\nPort=" + station + "\nPicturesForward=true\nPicturesTimeoutSeconds=1\n");

            JsonNode pictures = api("GET", "/api/pictures/info/" + SET).path("result");
            assertThat(pictures).hasSize(3);
            assertThat(pictures.get(0).path("picture_format").asText()).isEqualTo("PNG");
            JsonNode sets = api("POST", "/api/pictures/info/?picture_set_uuids=" + SET + "," + SINGLE).path("result");
            assertThat(sets.findValuesAsText("picture_set_uuid")).containsExactlyInAnyOrder(SET, SINGLE);
            // The download goes through a raw request so its status and body can be checked; its
            // token comes from a fresh login.
            HttpResponse<String> download = TestServer.send(TestServer.request("/api/pictures/download/" + SET + "/2")
                    .header("Authorization", TestServer.login("application/x-www-form-urlencoded", "login=admin&password=admin")
                            .at("/result/access_token").asText()));
            assertThat(download.statusCode()).isEqualTo(200);
            // A PNG file starts with one signature byte and then the letters PNG, so indexes 1 to
            // 3 show the file came through.
            assertThat(download.body().substring(1, 4)).isEqualTo("PNG");
            assertThat(api("GET", "/api/pictures/info/00000000-0000-0000-0000-000000000000").at("/error/code").asInt()).isEqualTo(404);

            EventEntity event = EventEntity.of(new EventDTO(11L, "1234", "E", "130", "01", "002", ContactIDType.EVENT,
                    LocalDateTime.now(), null), EventSource.CLOUD);
            // The target JSON carrying the set UUID is the only tie between this event and its
            // pictures.
            event.setTarget("{\"pictureSetUUID\":\"" + SET + "\"}");
            TestServer.context().getBean(EventUnifierService.class).processEventEntity(event);

            // The station prints each packet it receives, and a picture packet is the one marked
            // DataType V.
            String packet = csr.await(1, 60, line -> line.contains("DataType=\"V\"")).getFirst();
            // Event code 130 with the E qualifier is expected to arrive as E770, with the picture
            // extension avi.
            assertThat(packet).contains("ID=\"1234\"", "Event=\"E770\"", "Ext=\"avi\"");
        }
    }
}
