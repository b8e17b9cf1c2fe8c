/*
 * End-to-end start-up test. It picks a free port by opening and closing a ServerSocket on port 0,
 * then starts the application through main with that port and an in-memory H2 database. It then
 * posts form login credentials and expects a token starting with "Bearer " both in the JSON body
 * and in the Authorization header.
 */
package com.dordelia.uprox.consoleunified;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

class ConsoleUnifiedApplicationTest {

    @Test
    void mainReadsTheSettingsStartsTheServerAndLogsIn() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        ConsoleUnifiedApplication.main(new String[]{"--server.port=" + port, "--spring.datasource.url=jdbc:h2:mem:start"});

        HttpResponse<String> response = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/login"))
                        .header("Content-Type", "application/x-www-form-urlencoded")
                        .POST(HttpRequest.BodyPublishers.ofString("login=admin&password=admin"))
                        .build(),
                HttpResponse.BodyHandlers.ofString());

        assertThat(response.body()).contains("\"access_token\":\"Bearer ");
        assertThat(response.headers().firstValue("Authorization")).get().asString().startsWith("Bearer ");
    }
}
