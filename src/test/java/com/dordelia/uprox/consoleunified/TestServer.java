/*
 * Starts the application in this JVM through its main method, with a fresh temporary settings
 * folder, a free HTTP port and, unless the caller gives one, an in-memory H2 database named after
 * that port, then talks to it over HTTP. start must run before the other calls, because it sets
 * base and settingsDir and clears the cached token. These fields are static, so every test class
 * in the JVM shares them. api logs in as admin on first use, caches the access token and sends it
 * as the whole Authorization header. json parses any answer body into a tree.
 */
package com.dordelia.uprox.consoleunified;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.ConfigurableApplicationContext;

/**
 * Starts the program as main does, with its settings folder and a free HTTP port, and calls its
 * REST API as a user would.
 */
public final class TestServer {
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    private static final ObjectMapper MAPPER = new ObjectMapper();
    public static String base;
    public static Path settingsDir;
    private static String token;

    private TestServer() {
    }

    /**
     * Binds port 0 so the system picks a free port, then closes the socket before returning so the
     * caller can bind that number.
     */
    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * settingsIni is the content of Settings.ini; extra arguments go to main as they are.
     */
    public static void start(String settingsIni, String... extraArgs) throws Exception {
        settingsDir = Files.createTempDirectory("console");
        Files.writeString(settingsDir.resolve("Settings.ini"), settingsIni);
        int port = freePort();
        List<String> args = new ArrayList<>(List.of("--settings.file.path=" + settingsDir, "--server.port=" + port));
        args.addAll(List.of(extraArgs));
        // A datasource URL from the caller wins. Otherwise each start gets a database of its own;
        // for example, port 51000 gives jdbc:h2:mem:test51000.
        if (args.stream().noneMatch(arg -> arg.startsWith("--spring.datasource.url="))) {
            args.add("--spring.datasource.url=jdbc:h2:mem:test" + port);
        }
        ConsoleUnifiedApplication.main(args.toArray(new String[0]));
        base = "http://127.0.0.1:" + port;
        // The token of an earlier server is dropped so that the next api call logs in to this one.
        token = null;
    }

    public static ConfigurableApplicationContext context() throws ReflectiveOperationException {
        // Reads the application's private static context field by reflection, so each call returns
        // the context it holds now, such as a new one after a restart.
        Field field = ConsoleUnifiedApplication.class.getDeclaredField("context");
        field.setAccessible(true);
        return (ConfigurableApplicationContext) field.get(null);
    }

    public static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    public static HttpRequest.Builder request(String path) {
        return HttpRequest.newBuilder(URI.create(base + path));
    }

    public static JsonNode login(String contentType, String body) throws Exception {
        return json(send(request("/login").header("Content-Type", contentType)
                .POST(HttpRequest.BodyPublishers.ofString(body))));
    }

    private static String token() throws Exception {
        // Logs in once per start and keeps result.access_token from the form login for later
        // calls.
        if (token == null) {
            token = login("application/x-www-form-urlencoded", "login=admin&password=admin")
                    .path("result").path("access_token").asText();
        }
        return token;
    }

    /**
     * An authorized call of the API; the answer is the whole {result, error} body.
     */
    public static JsonNode api(String method, String path) throws Exception {
        return json(send(request(path).header("Authorization", token())
                .method(method, HttpRequest.BodyPublishers.noBody())));
    }

    public static JsonNode json(HttpResponse<String> response) throws IOException {
        return MAPPER.readTree(response.body());
    }
}
