/*
 * Stands in for the map service the runtime talks to, on 127.0.0.1 only: registration, login
 * links, migration polls, the event stream of requests, and the uploads that answer them.
 * Each line typed on stdin becomes a request event (or an update, map or migration notice);
 * every upload is printed decoded.
 */
package app.fenvevo.stubs.mapservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public final class MapService {
    private static final String BASE = "/api/runtime/";
    private static final Pattern HEX = Pattern.compile("[0-9a-f]{64}");
    private static final Pattern LABEL = Pattern.compile("[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?");
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String USAGE = """
        stdin: players | time | dimensions | luminance | inventory | markers [have] | backends
               region <dimension> <x> <z> | stats <dimension> <x> <z> [<x> <z>...] | assets <namespace>...
               (any request may add key=value fields, e.g. withDigest=true backend=lobby)
               update <version> | map <label> | migration <host> <port> [key=value...]""";

    /** One registered install. */
    private static final class Server {
        final String id = hex(8);
        final String key = hex(32);
        volatile String mapUrl = "https://map-" + hex(8) + ".lodeway.app/";
        volatile boolean migrated;
    }

    /** One open event stream; an empty event ends it. */
    private record Stream(Server server, boolean updates, BlockingQueue<String> events) {}

    /** A request sent out and not yet answered; [server] is null for one sent to the game port. */
    private record Pending(Server server, String operation) {}

    private final Map<String, Server> byNonce = new ConcurrentHashMap<>();
    private final Map<String, Server> byId = new ConcurrentHashMap<>();
    private final Map<String, Pending> pending = new ConcurrentHashMap<>();
    private final Set<Stream> streams = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        MapService service = new MapService();
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext(BASE, service::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        say("map service stand-in at http://127.0.0.1:" + port + BASE + "\n" + USAGE);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) continue;
            try {
                service.command(line.trim().split("\\s+"));
            } catch (RuntimeException | IOException e) {
                say("? " + e + "\n" + USAGE);
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String route = exchange.getRequestURI().getRawPath().substring(BASE.length());
        boolean post = exchange.getRequestMethod().equals("POST");
        try {
            if (post && route.equals("register")) register(exchange);
            else if (post && route.equals("login")) login(exchange);
            else if (post && route.equals("migration")) migration(exchange);
            else if (post && route.startsWith("upload/")) upload(exchange, route.substring(7));
            else if (exchange.getRequestMethod().equals("GET") && route.startsWith("stream/")) stream(exchange, route.substring(7));
            else reply(exchange, 404, null);
        } catch (RuntimeException e) {
            say(route + ": refused, " + e);
            reply(exchange, 400, null);
        } finally {
            exchange.close();
        }
    }

    private void register(HttpExchange exchange) throws IOException {
        Map<?, ?> body = body(exchange, "register");
        if (!(body.get("nonce") instanceof String nonce) || !HEX.matcher(nonce).matches()) throw new IllegalArgumentException("nonce");
        Server server = byNonce.computeIfAbsent(nonce, n -> new Server());
        byId.put(server.id, server);
        say("registered " + server.id + ", map " + server.mapUrl);
        reply(exchange, 200, Map.of("serverId", server.id, "key", server.key, "mapUrl", server.mapUrl));
    }

    private void login(HttpExchange exchange) throws IOException {
        Server server = authorized(exchange);
        if (server == null) return;
        Object mode = body(exchange, "login from " + server.id).get("mode");
        if (!"auth".equals(mode) && !"setup".equals(mode)) throw new IllegalArgumentException("mode " + mode);
        byte[] token = new byte[24];
        RANDOM.nextBytes(token);
        String url = "https://lodeway.app/auth/" + Base64.getUrlEncoder().withoutPadding().encodeToString(token)
            + ("setup".equals(mode) ? "?setup=1" : "");
        say("login link " + url);
        reply(exchange, 200, Map.of("url", url));
    }

    /** The migration poll: complete once this install has answered a migration request. */
    private void migration(HttpExchange exchange) throws IOException {
        Server server = authorized(exchange);
        if (server == null) return;
        body(exchange, "migration poll from " + server.id);
        reply(exchange, 200, Map.of("complete", server.migrated));
    }

    private void stream(HttpExchange exchange, String id) throws IOException {
        Server server = authorized(exchange);
        if (server == null) return;
        if (!server.id.equals(id)) throw new IllegalArgumentException("stream of another server");
        Stream stream = new Stream(server, "1".equals(exchange.getRequestHeaders().getFirst("X-Fenvevo-Updates")),
            new LinkedBlockingQueue<>());
        // One stream per install: a reconnect ends the older one.
        streams.removeIf(old -> old.server == server && old.events.add(""));
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
        exchange.getResponseHeaders().set("Cache-Control", "no-cache");
        exchange.getResponseHeaders().set("X-Fenvevo-Map-Url", server.mapUrl);
        exchange.sendResponseHeaders(200, 0);
        say("stream open for " + server.id + " (runtime " + exchange.getRequestHeaders().getFirst("X-Fenvevo-Runtime")
            + ", updates " + stream.updates + ")");
        stream.events.add(event("map-url", server.mapUrl));
        streams.add(stream);
        OutputStream out = exchange.getResponseBody();
        try {
            while (true) {
                String event = stream.events.poll(15, TimeUnit.SECONDS);
                if ("".equals(event)) break;
                out.write((event == null ? ": keep-alive\n\n" : event).getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException | InterruptedException e) {
            // The runtime went away; it reconnects by itself.
        } finally {
            streams.remove(stream);
            say("stream closed for " + server.id);
        }
    }

    private void upload(HttpExchange exchange, String nonce) throws IOException {
        Server server = authorized(exchange);
        if (server == null) return;
        Pending request = pending.get(nonce);
        if (request == null || request.server != null && request.server != server) {
            say("upload from " + server.id + " for unknown nonce " + nonce);
            reply(exchange, 404, null);
            return;
        }
        pending.remove(nonce);
        byte[] body = exchange.getRequestBody().readAllBytes();
        String framing = exchange.getRequestHeaders().getFirst("Transfer-Encoding");
        say("upload " + request.operation + " from " + server.id + " (nonce " + nonce.substring(0, 8) + "…, "
            + (framing == null ? "not chunked" : framing) + "): " + body.length + " bytes" + Upload.describe(request.operation, body));
        if (request.operation.equals("migration")) {
            Object answer = Json.parse(new String(body, StandardCharsets.UTF_8));
            server.migrated = answer instanceof Map<?, ?> map && server.id.equals(map.get("runtimeId"));
        }
        reply(exchange, 200, null);
    }

    /** The install named by `Authorization: Bearer <serverId>:<key>`, or null after answering 401. */
    private Server authorized(HttpExchange exchange) throws IOException {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header != null && header.startsWith("Bearer ") && header.indexOf(':') > 0) {
            Server server = byId.get(header.substring(7, header.indexOf(':')));
            byte[] key = header.substring(header.indexOf(':') + 1).getBytes(StandardCharsets.UTF_8);
            if (server != null && MessageDigest.isEqual(server.key.getBytes(StandardCharsets.UTF_8), key)) return server;
        }
        say(exchange.getRequestURI().getPath() + ": refused, no valid credential");
        reply(exchange, 401, null);
        return null;
    }

    private static Map<?, ?> body(HttpExchange exchange, String what) throws IOException {
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        say(what + ": " + text);
        if (!(Json.parse(text) instanceof Map<?, ?> map)) throw new IllegalArgumentException("object expected");
        return map;
    }

    private static void reply(HttpExchange exchange, int code, Map<String, ?> json) throws IOException {
        if (json == null) {
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        byte[] bytes = Json.write(json).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    /** One typed line: an update or map notice, a migration request to a game port, or a request event. */
    private void command(String[] words) throws IOException {
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("operation", words[0]);
        List<String> args = new ArrayList<>();
        for (String word : List.of(words).subList(1, words.length)) {
            int equals = word.indexOf('=');
            if (equals <= 0) args.add(word);
            else fields.put(word.substring(0, equals), value(word.substring(equals + 1)));
        }
        switch (words[0]) {
            case "update" -> {
                long version = Long.parseLong(args.get(0));
                if (version <= 0) throw new IllegalArgumentException("version must be positive");
                send(stream -> stream.updates ? event("update-available", Long.toString(version)) : null);
                return;
            }
            case "map" -> {
                if (!LABEL.matcher(args.get(0)).matches()) throw new IllegalArgumentException("not a DNS label");
                send(stream -> event("map-url", stream.server.mapUrl = "https://" + args.get(0) + ".lodeway.app/"));
                return;
            }
            case "migration" -> {
                migrationRequest(args.get(0), Integer.parseInt(args.get(1)), fields);
                return;
            }
            case "region" -> {
                fields.put("dimension", args.get(0));
                fields.put("regionX", Long.parseLong(args.get(1)));
                fields.put("regionZ", Long.parseLong(args.get(2)));
            }
            case "stats" -> {
                fields.put("dimension", args.get(0));
                List<List<Long>> coords = new ArrayList<>();
                for (int i = 1; i < args.size(); i += 2) coords.add(List.of(Long.parseLong(args.get(i)), Long.parseLong(args.get(i + 1))));
                fields.put("coords", coords);
            }
            case "markers" -> { if (!args.isEmpty()) fields.put("have", args.get(0)); }
            case "assets" -> fields.put("namespaces", args);
            default -> { }
        }
        send(stream -> {
            Map<String, Object> request = new LinkedHashMap<>(fields);
            String nonce = hex(32);
            request.put("nonce", nonce);
            pending.put(nonce, new Pending(stream.server, words[0]));
            return event("request", Json.write(request));
        });
    }

    /** Queues the event [make] builds for each open stream (none when it gives null). */
    private void send(java.util.function.Function<Stream, String> make) {
        if (streams.isEmpty()) say("no stream is open");
        for (Stream stream : streams) {
            String event = make.apply(stream);
            if (event == null) continue;
            stream.events.add(event);
            say("-> " + stream.server.id + ": " + event.trim().replace("\n", " | "));
        }
    }

    /** Sends a marked status handshake and a migration request to a game port, as the service does. */
    private void migrationRequest(String host, int port, Map<String, Object> fields) throws IOException {
        String nonce = hex(32);
        fields.put("nonce", nonce);
        byte[] body = Json.write(fields).getBytes(StandardCharsets.UTF_8);
        byte[] address = (host + "\u0000LWUP1\u0000").getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream handshake = new ByteArrayOutputStream();
        varInt(handshake, 0);
        varInt(handshake, 776);
        varInt(handshake, address.length);
        handshake.write(address);
        handshake.write(port >>> 8);
        handshake.write(port);
        varInt(handshake, 1);
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        varInt(frame, handshake.size());
        handshake.writeTo(frame);
        frame.write(body.length >>> 8);
        frame.write(body.length);
        frame.write(body);
        pending.put(nonce, new Pending(null, "migration"));
        try (Socket socket = new Socket(host, port)) {
            socket.getOutputStream().write(frame.toByteArray());
        }
        say("-> " + host + ":" + port + " (game port): " + new String(body, StandardCharsets.UTF_8));
    }

    private static void varInt(ByteArrayOutputStream out, int value) {
        while ((value & ~0x7f) != 0) {
            out.write(value & 0x7f | 0x80);
            value >>>= 7;
        }
        out.write(value);
    }

    /** A typed field value: JSON when it parses as JSON, else the text itself. */
    private static Object value(String text) {
        try {
            return Json.parse(text);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }

    private static String event(String name, String data) {
        return "event: " + name + "\ndata: " + data + "\n\n";
    }

    private static String hex(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        return HexFormat.of().formatHex(value);
    }

    private static void say(String line) {
        System.out.println(line);
    }
}
