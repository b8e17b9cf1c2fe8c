/*
 * Checks SIA DC-09 forwarding of pictures. A file server process holds one complete two-picture
 * set and one set marked incomplete, and a station process listens over TCP. Two events are pushed
 * through the unifier, one for each set. The complete set must come out as one SIA frame per
 * picture, each carrying its download link. The incomplete set is asked for again but never sent,
 * and not so often that it floods the file server.
 */
package com.dordelia.uprox.consoleunified.pictures;

import static org.assertj.core.api.Assertions.assertThat;

import com.dordelia.uprox.consoleunified.StubProcess;
import com.dordelia.uprox.consoleunified.TestServer;
import com.dordelia.uprox.consoleunified.domain.entity.EventEntity;
import com.dordelia.uprox.consoleunified.domain.pojo.ContactIDType;
import com.dordelia.uprox.consoleunified.domain.pojo.EventDTO;
import com.dordelia.uprox.consoleunified.domain.pojo.EventSource;
import com.dordelia.uprox.consoleunified.services.unifier.EventUnifierService;

import java.time.LocalDateTime;
import java.util.List;

import org.junit.jupiter.api.Test;

class SiaPicturesTest {
    static final String SET = "237e9877-e79b-12d4-a765-321741963000";
    static final String ARRIVING = "346e9817-a79b-12d4-a765-112316963220";

    /**
     * Builds a cloud event whose device number and account are both the given digits, so frames
     * can be told apart by account, and links it to a picture set through its target JSON.
     */
    private static void eventWithPictures(String device, String set) throws Exception {
        EventEntity event = EventEntity.of(new EventDTO(Long.parseLong(device), device, "E", "130", "01", "002", ContactIDType.EVENT,
                LocalDateTime.now(), null), EventSource.CLOUD);
        event.setTarget("{\"pictureSetUUID\":\"" + set + "\"}");
        TestServer.context().getBean(EventUnifierService.class).processEventEntity(event);
    }

    @Test
    void eachPictureOfACompleteSetGoesAsAnSiaEventWithItsLinkAndAnArrivingSetWaits() throws Exception {
        int files = TestServer.freePort();
        int station = TestServer.freePort();
        try (StubProcess fileServer = new StubProcess("python3", "stubs/file_server.py", "--port", String.valueOf(files),
                "--set", SET + "=2", "--set", ARRIVING + "=2", "--incomplete", ARRIVING);
             StubProcess csr = new StubProcess("python3", "stubs/station.py", "--tcp", String.valueOf(station))) {
            fileServer.await(1, 10, line -> line.startsWith("LISTENING"));
            csr.await(1, 10, line -> line.startsWith("LISTENING"));
            TestServer.start("[FileServer]\nURL=http://127.0.0.1:" + files + "\n[RemoteServer]\nForwardEvents=true\nForwarderType=tcp\n"
                    + "Format=SIA_DC_09\nIp=127.0.0.1\nPort=" + station + "\nPicturesForward=true\nPicturesTimeoutSeconds=1\n");

            eventWithPictures("4444", ARRIVING);
            eventWithPictures("5555", SET);

            // In a frame, the E qualifier and code 130 show as 1130 after the account, and the [V
            // block holds the picture link.
            List<String> frames = csr.await(2, 60, line -> line.contains("#5555|1130") && line.contains("[V"));
            // The station reports its own CRC and length checks for each frame it reads.
            assertThat(frames.get(0)).contains("crc=ok length=ok", "/download/set/picture/" + SET + "/1.png]");
            assertThat(frames.get(1)).contains("/download/set/picture/" + SET + "/2.png]");
            // The set still arriving is asked for again, once a run, and not sent.
            fileServer.await(2, 30, line -> line.contains("info/full/" + ARRIVING));
            assertThat(csr.lines).noneMatch(line -> line.contains("#4444|1130") && line.contains("[V"));
            // After at least two fetches have been seen, five more seconds must still leave fewer
            // than ten in all, which bounds how often the arriving set is polled.
            Thread.sleep(5000);
            assertThat(fileServer.lines.stream().filter(line -> line.contains("info/full/" + ARRIVING))).hasSizeLessThan(10);
        }
    }
}
