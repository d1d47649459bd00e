// Stand-in for two outside services the app talks to, which can't be had here: the iTunes search
// service (GET /search?term=..&entity=song&limit=N, answered from catalog.json, artwork under
// /art/<name> from art/) and the stream directory server (GET /streams = streams.json, and
// /radio/<name> plays tone.ogg for every stream). The data files beside this file are read at each
// request, so edits show on the next fetch. Run: java stubs/server/StandInServer.java [port]
// (default 8642, the address the app's string resources name). JDK only.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {
    private static Path dir;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
        // The data files sit beside this source file, wherever it is started from.
        dir = Paths.get(StandInServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/search", exchange -> send(exchange, 200, "application/json", search(exchange.getRequestURI().getRawQuery())));
        server.createContext("/streams", exchange -> sendFile(exchange, dir.resolve("streams.json"), "application/json"));
        server.createContext("/art/", exchange -> sendFile(exchange, dir.resolve("art").resolve(new File(exchange.getRequestURI().getPath()).getName()), "image/png"));
        server.createContext("/radio/", exchange -> sendFile(exchange, dir.resolve("tone.ogg"), "audio/ogg"));
        server.start();
        System.out.println("StandInServer on http://localhost:" + port + " serving " + dir);
    }

    // The catalog's flat objects whose artist and track hold every word of the term, as iTunes answers.
    private static byte[] search(String query) throws IOException {
        String term = "";
        int limit = 50;
        if (query != null) {
            // Only term and limit are read; entity and every other parameter are ignored, unlike
            // iTunes, which filters results by entity.
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                String value = kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
                if (kv[0].equals("term")) {
                    term = value;
                } else if (kv[0].equals("limit")) {
                    limit = Integer.parseInt(value);
                }
            }
        }
        String[] words = term.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+");
        String catalog = new String(Files.readAllBytes(dir.resolve("catalog.json")), StandardCharsets.UTF_8);
        List<String> results = new ArrayList<>();
        Matcher entries = Pattern.compile("\\{[^{}]*\\}").matcher(catalog);
        while (entries.find() && results.size() < limit) {
            String entry = entries.group();
            String text = (field(entry, "artistName") + " " + field(entry, "trackName")).toLowerCase(Locale.ROOT);
            // A term without letters or digits finds nothing.
            boolean hit = term.matches(".*[\\p{L}\\p{N}].*");
            for (String word : words) {
                hit &= text.contains(word);
            }
            if (hit) {
                results.add(entry);
            }
        }
        String json = "{\"resultCount\":" + results.size() + ",\"results\":[" + String.join(",", results) + "]}";
        return json.getBytes(StandardCharsets.UTF_8);
    }

    private static String field(String entry, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(entry);
        return m.find() ? m.group(1) : "";
    }

    private static void sendFile(HttpExchange exchange, Path file, String type) throws IOException {
        if (Files.isRegularFile(file)) {
            send(exchange, 200, type, Files.readAllBytes(file));
        } else {
            send(exchange, 404, "text/plain", ("not found: " + exchange.getRequestURI()).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
