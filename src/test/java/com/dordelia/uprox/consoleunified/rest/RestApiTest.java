/*
 * Drives the REST API through the TestServer helpers against one server that is started once for
 * all tests, with Swagger on and heartbeat generation off. It covers login, token checks, the
 * account black list, stored events, settings editing and saving, the integration file upload,
 * panel info, and the docs and web pages. All tests share that server and its settings folder, so
 * saved settings, files and stored events carry from one test into the next.
 */
package com.dordelia.uprox.consoleunified.rest;

import static com.dordelia.uprox.consoleunified.TestServer.api;
import static com.dordelia.uprox.consoleunified.TestServer.json;
import static com.dordelia.uprox.consoleunified.TestServer.login;
import static com.dordelia.uprox.consoleunified.TestServer.request;
import static com.dordelia.uprox.consoleunified.TestServer.send;
import static org.assertj.core.api.Assertions.assertThat;

import com.dordelia.uprox.consoleunified.TestServer;
import com.dordelia.uprox.consoleunified.domain.entity.EventEntity;
import com.dordelia.uprox.consoleunified.domain.pojo.ContactIDType;
import com.dordelia.uprox.consoleunified.domain.pojo.EventDTO;
import com.dordelia.uprox.consoleunified.domain.pojo.EventSource;
import com.dordelia.uprox.consoleunified.repositories.EventRepository;
import com.fasterxml.jackson.databind.JsonNode;

import java.net.http.HttpRequest;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.security.core.userdetails.UserDetailsService;

class RestApiTest {

    @BeforeAll
    static void start() throws Exception {
        // These start entries reappear in the saved settings file that is checked further down.
        TestServer.start("[Server]\nSwaggerEnabled=true\n[Heartbeat]\nGenerate=false\n");
    }

    @Test
    void loginTakesFormFieldsInBothSpellingsAndJsonAndRefusesAWrongPassword() throws Exception {
        String form = "application/x-www-form-urlencoded";
        // Both lower-case and capitalised form field names must work. The token comes back with
        // its Bearer prefix, so it can go straight into an Authorization header.
        assertThat(login(form, "login=admin&password=admin").at("/result/access_token").asText()).startsWith("Bearer ");
        // Read as milliseconds, 86400000 is one day.
        assertThat(login(form, "Login=admin&Password=admin").at("/result/expiration").asText()).isEqualTo("86400000");
        assertThat(login("application/json", "{\"login\":\"admin\",\"password\":\"admin\"}").at("/result/access_token").asText())
                .startsWith("Bearer ");
        // A wrong password gives error code 400 in the body, not 401.
        assertThat(login(form, "login=admin&password=wrong").at("/error/code").asInt()).isEqualTo(400);
        // The configured password is kept as a hash, not as it is written.
        String kept = TestServer.context().getBean(UserDetailsService.class).loadUserByUsername("admin").getPassword();
        assertThat(kept).doesNotContain("admin");
    }

    @Test
    void apiNeedsAValidToken() throws Exception {
        // A missing header and a malformed token both give 401 in the JSON body. api() answers the
        // protected call that follows, so it must send a valid token.
        assertThat(json(send(request("/api/server/status/"))).at("/error/code").asInt()).isEqualTo(401);
        assertThat(json(send(request("/api/server/status/").header("Authorization", "Bearer a.b.c"))).at("/error/code").asInt())
                .isEqualTo(401);
        JsonNode status = api("GET", "/api/server/status/").path("result");
        assertThat(status.has("working")).isTrue();
        assertThat(status.path("server_version").asText()).isEqualTo("1.0.0");
        assertThat(status.path("connected").asBoolean()).isFalse();
        assertThat(status.path("total_events_count").asInt()).isZero();
    }

    @Test
    void blackListBlocksChecksListsAndUnblocksLowerCasedAccounts() throws Exception {
        // The account is sent in capitals and read back in lower case, so the list stores and
        // matches accounts lower-cased.
        assertThat(api("POST", "/api/black_list/account?account=AB12").path("result").asBoolean()).isTrue();
        assertThat(api("GET", "/api/black_list/account?account=ab12").path("result").asBoolean()).isTrue();
        assertThat(api("GET", "/api/black_list/black_accounts").path("result").toString()).isEqualTo("[\"ab12\"]");
        // Deleting by the lower-case form makes the capitalised lookup false as well.
        api("DELETE", "/api/black_list/account?account=ab12");
        assertThat(api("GET", "/api/black_list/account?account=AB12").path("result").asBoolean()).isFalse();
    }

    @Test
    void storedEventsAreReadByDateByIdAndByPages() throws Exception {
        EventRepository repository = TestServer.context().getBean(EventRepository.class);
        // Three events of one device, one minute apart at minutes 1, 2 and 3 past ten, with codes
        // 131, 132 and 133.
        for (int i = 1; i <= 3; i++) {
            repository.save(EventEntity.of(new EventDTO(7L, "1234", "E", "13" + i, "01", "002", ContactIDType.EVENT,
                    LocalDateTime.of(2026, 1, 1, 10, i), null), EventSource.DIRECT));
        }
        // The filter keeps events after half past the first minute, so 131 drops, two remain and
        // the first of them is 132.
        JsonNode afterDate = api("GET", "/api/events/?date=2026-01-01%2010:01:30").path("result");
        assertThat(afterDate).hasSize(2);
        // The event text joins account, qualifier and code, then group and zone, giving 1234E132
        // and 01002.
        assertThat(afterDate.get(0).path("event").asText()).contains("1234E132").contains("01002");
        assertThat(api("GET", "/api/events/by_id?id=" + afterDate.get(0).path("id").asLong()).path("result")).hasSize(1);
        // The range covers the hour that holds all three events and uses a pattern with an offset.
        // The plus signs go as %2B because a bare + in a query is read as a space.
        String diapason = "dateFrom=2026-01-01T10:00:00%2B00:00&dateTill=2026-01-01T11:00:00%2B00:00&date_format=yyyy-MM-dd'T'HH:mm:ssXXX";
        // With two events per page, page 1 holds only the third event (131 and 132 fill page 0),
        // so pages count from zero.
        JsonNode page = api("GET", "/api/events/diapason?" + diapason + "&eventsCount=2&eventsPage=1").path("result");
        assertThat(page).hasSize(1);
        assertThat(page.get(0).path("event").asText()).contains("E133");
        assertThat(api("GET", "/api/events/diapason_count?" + diapason).path("result").asInt()).isEqualTo(3);
        // A date with no time part is refused with 400.
        assertThat(api("GET", "/api/events/?date=2026-01-01").at("/error/code").asInt()).isEqualTo(400);
    }

    @Test
    void settingsAreReadChangedCheckedSavedAndReset() throws Exception {
        assertThat(api("GET", "/api/settings/info/server").path("result").findValuesAsText("name")).contains("Port", "Ip");
        assertThat(api("GET", "/api/settings/info/remote_server").path("result").findValuesAsText("name")).contains("Format");
        assertThat(api("GET", "/api/settings/info/integration_server").at("/result/0/value_in_the_system").asText()).isEqualTo("false");
        assertThat(api("GET", "/api/settings/info/heartbeat").path("result").findValuesAsText("name")).contains("Generate");
        assertThat(api("GET", "/api/settings/section/keys?section=Account").path("result")).hasSize(2);
        assertThat(api("GET", "/api/settings/is_old").path("result").asBoolean()).isFalse();

        // An unknown key and a value that does not fit the key's type are both refused with 400.
        assertThat(api("PUT", "/api/settings/section/key?section=Server&key=Nope&value=1").at("/error/code").asInt()).isEqualTo(400);
        assertThat(api("PUT", "/api/settings/section/key?section=Server&key=Port&value=abc").at("/error/code").asInt()).isEqualTo(400);
        // An edit made through the API shows as value_in_settings before anything is written to
        // disk.
        api("PUT", "/api/settings/section/key?section=Account&key=prefix&value=ab");
        assertThat(api("GET", "/api/settings/section/key?section=Account&key=prefix").at("/result/value_in_settings").asText())
                .isEqualTo("ab");
        // Saving writes Settings.ini with the start entries and the edit, and keeps the earlier
        // file as Settings.old.ini, which had no prefix yet.
        api("POST", "/api/settings/save_to_file");
        assertThat(Files.readString(TestServer.settingsDir.resolve("Settings.ini"))).contains("prefix=ab", "Generate=false");
        assertThat(Files.readString(TestServer.settingsDir.resolve("Settings.old.ini"))).doesNotContain("prefix");

        api("PUT", "/api/settings/section/key?section=Account&key=prefix&value=cd");
        api("POST", "/api/settings/reset");
        // Reset goes back to the entries loaded at start, which had no prefix.
        assertThat(api("GET", "/api/settings/section/key?section=Account&key=prefix").at("/result/value_in_settings").isNull())
                .isTrue();

        // A write that fails is an error, and the edit is written by the next save.
        Path ini = TestServer.settingsDir.resolve("Settings.ini");
        // Settings.ini becomes a link to /dev/full, where every write fails for lack of space.
        Files.delete(ini);
        Files.createSymbolicLink(ini, Path.of("/dev/full"));
        Files.delete(TestServer.settingsDir.resolve("Settings.old.ini"));
        // A non-empty directory now holds the backup name, so a backup cannot be written under
        // that name either.
        Files.createDirectories(TestServer.settingsDir.resolve("Settings.old.ini/kept"));
        api("PUT", "/api/settings/section/key?section=Account&key=prefix&value=ef");
        // The failed save answers with status 500 in the body.
        assertThat(api("POST", "/api/settings/save_to_file").path("status").asInt()).isEqualTo(500);
        // Files.delete removes the link, not /dev/full, and an ordinary empty file takes its
        // place.
        Files.delete(ini);
        Files.writeString(ini, "");
        api("POST", "/api/settings/save_to_file");
        assertThat(Files.readString(ini)).contains("prefix=ef");
    }

    @Test
    void integrationFileUploadRefusesAnEmptyFile() throws Exception {
        // An empty file part is refused with 400. A non-empty one is stored as integration.ini in
        // the settings folder.
        assertThat(upload("").at("/error/code").asInt()).isEqualTo(400);
        assertThat(upload("[IntegrationServer]\ntoken=t\n").path("result").asBoolean()).isTrue();
        assertThat(Files.readString(TestServer.settingsDir.resolve("integration.ini"))).contains("token=t");
    }

    /**
     * Builds a multipart body by hand with boundary b and one part named file, with CRLF line ends
     * as the multipart format requires, and posts it with a fresh token.
     */
    private static JsonNode upload(String content) throws Exception {
        String body = "--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"integration.ini\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n" + content + "\r\n--b--\r\n";
        String token = login("application/x-www-form-urlencoded", "login=admin&password=admin").at("/result/access_token").asText();
        return json(send(request("/api/settings/integration_file").header("Authorization", token)
                .header("Content-Type", "multipart/form-data; boundary=b").POST(HttpRequest.BodyPublishers.ofString(body))));
    }

    @Test
    void panelInfoAnswersWithoutPanels() throws Exception {
        // With no panels, the status and duplicate lists are empty, and deleting any panel id
        // still answers true.
        assertThat(api("GET", "/api/info/status").path("result")).isEmpty();
        assertThat(api("DELETE", "/api/info/123").path("result").asBoolean()).isTrue();
        assertThat(api("GET", "/api/info/account/duplicate").path("result")).isEmpty();
    }

    @Test
    void apiDocsAndTheWebViewOpen() throws Exception {
        // The OpenAPI document must list the black list and settings endpoints, and Swagger UI is
        // served because the start settings enable it.
        assertThat(send(request("/v3/api-docs")).body()).contains("/api/black_list/account", "/api/settings/section/key");
        assertThat(send(request("/swagger-ui/index.html")).statusCode()).isEqualTo(200);
        // Both the root and any path under /ui return the web view's page.
        assertThat(send(request("/")).body()).contains("Console unified server");
        assertThat(send(request("/ui/any/page")).body()).contains("Console unified server");
    }
}
