/*
 * Stand-in for the integration server (the cloud's API), not the real server: a plain HTTP server
 * on this machine that answers, from its own state, the requests the console sends, plus an
 * embedded ActiveMQ broker (the real one) whose address it hands out as the credentials.
 * Each line read on standard input is a JSON cloud event that it puts on the events queue.
 *
 *   java -cp "$CP" stubs/IntegrationServer.java --port 8443 --broker-port 61616 --token T --info I
 *        [--panel SERIAL=ACCOUNT ...] [--disarm-permission true|false] [--command-status success]
 */

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import jakarta.jms.BytesMessage;
import jakarta.jms.Connection;
import jakarta.jms.MessageProducer;
import jakarta.jms.Session;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;

public class IntegrationServer {
    static final String QUEUE = "console.events";
    static final String EVENT_TYPE_ID = "com.dordelia.maks.utils.events.Event";
    static final ObjectMapper MAPPER = new ObjectMapper();
    static final Map<String, String> options = new HashMap<>();
    static final Map<Long, Long> accounts = new ConcurrentHashMap<>();
    static final Set<String> commands = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws Exception {
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--panel")) {
                String[] pair = args[i + 1].split("=");
                accounts.put(Long.parseLong(pair[0]), Long.parseLong(pair[1], 16));
            } else {
                options.put(args[i].substring(2), args[i + 1]);
            }
        }
        String brokerUrl = "tcp://127.0.0.1:" + options.getOrDefault("broker-port", "61616");
        BrokerService broker = new BrokerService();
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.addConnector(brokerUrl);
        broker.start();

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(options.getOrDefault("port", "8443"))), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, brokerUrl);
            } catch (Exception e) {
                e.printStackTrace();
                exchange.sendResponseHeaders(500, -1);
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("LISTENING http=" + server.getAddress().getPort() + " broker=" + brokerUrl);

        Connection connection = new ActiveMQConnectionFactory(brokerUrl).createConnection();
        connection.start();
        Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        MessageProducer producer = session.createProducer(session.createQueue(QUEUE));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (line.isBlank()) {
                continue;
            }
            BytesMessage message = session.createBytesMessage();
            message.writeBytes(line.getBytes(StandardCharsets.UTF_8));
            message.setStringProperty("_type", EVENT_TYPE_ID);
            producer.send(message);
            System.out.println("SENT " + line);
        }
    }

    static void handle(HttpExchange exchange, String brokerUrl) throws Exception {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        boolean headersOk = options.getOrDefault("token", "").equals(exchange.getRequestHeaders().getFirst("Authorization"))
                && options.getOrDefault("info", "").equals(exchange.getRequestHeaders().getFirst("alarm_station_id"));
        System.out.println("REQUEST " + exchange.getRequestMethod() + " " + path + (rawQuery == null ? "" : "?" + rawQuery)
                + " " + body + " headers=" + (headersOk ? "ok" : "wrong"));

        Object result = null;
        Map<String, Object> error = null;
        if (!headersOk) {
            error = Map.of("code", 401, "message", "wrong token or station id");
        } else if (path.equals("/api/events_forward/v3/credentials/")) {
            Map<String, String> entry = Map.of("url", brokerUrl, "user_name", "console", "password", "console");
            result = Map.of("queue_name", QUEUE, "credentials", List.of(entry, entry));
        } else if (path.equals("/api/events_forward/forwarding/start")) {
            result = true;
        } else if (path.equals("/api/panels/accounts")) {
            Map<String, Long> found = new LinkedHashMap<>();
            for (String serial : query.getOrDefault("panels", "").split(",")) {
                if (!serial.isEmpty() && accounts.containsKey(Long.parseLong(serial))) {
                    found.put(serial, accounts.get(Long.parseLong(serial)));
                }
            }
            result = found;
        } else if (path.equals("/api/console/arm_security_group/") || path.equals("/api/console/disarm_security_group/")) {
            JsonNode request = MAPPER.readTree(body);
            if (accounts.containsKey(request.path("panelSerial").asLong())) {
                String handler = UUID.randomUUID().toString();
                commands.add(handler);
                result = Map.of("commandHandler", handler);
            } else {
                error = Map.of("code", 404, "message", "no such panel");
            }
        } else if (path.equals("/api/console/get_command_result/")) {
            String handler = MAPPER.readTree(body).path("commandHandler").asText();
            result = commands.contains(handler) ? Map.of("commandStatus", options.getOrDefault("command-status", "success")) : null;
        } else if (path.equals("/api/console/get_disarm_permission")) {
            result = Boolean.parseBoolean(options.getOrDefault("disarm-permission", "false"));
        } else {
            error = Map.of("code", 404, "message", "no such path");
        }
        Map<String, Object> answer = new HashMap<>();
        answer.put("result", result);
        answer.put("error", error);
        byte[] bytes = MAPPER.writeValueAsBytes(answer);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
