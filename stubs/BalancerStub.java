// A stand-in for the video balancer's web API, for trying the parser on this machine: not the
// balancer itself. Every answer is read from DATA_DIR; nothing is fetched from anywhere.
// Run: java stubs/BalancerStub.java PORT DATA_DIR   (listens on 127.0.0.1:PORT)
//   GET /balancer-api/iframe?kp=K          page with window.MOVIE_ID from DATA_DIR/kp.properties (kp=contentId)
//   GET .../catalog-api/contents/ID        DATA_DIR/contents/ID.json
//   GET .../catalog-api/episodes?content-id=ID   DATA_DIR/episodes/ID.json
//   GET any other path                     the file at that path under DATA_DIR
// A kp or a file that is not there gets 404.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.UUID;

/**
 * One context on a local HttpServer routes every request to handle, and each exchange is closed
 * once handle returns or throws. The iframe page rereads kp.properties on each request and embeds
 * a new random UUID each time. Every other route becomes a path under the data directory, and any
 * path that normalizes outside it or names no regular file gets a 404 with no body.
 */
public class BalancerStub {
    private static final String API_PREFIX = "/balancer-api/proxy/playlists/catalog-api";

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path dataDir = Path.of(args[1]).toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                handle(exchange, dataDir);
            }
        });
        server.start();
        System.out.println("balancer stand-in on http://127.0.0.1:" + port + " serving " + dataDir);
    }

    private static void handle(HttpExchange exchange, Path dataDir) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        if (path.equals("/balancer-api/iframe")) {
            Properties kp = new Properties();
            try (InputStream in = Files.newInputStream(dataDir.resolve("kp.properties"))) {
                kp.load(in);
            }
            String contentId = kp.getProperty(String.valueOf(queryParameter(query, "kp")));
            if (contentId == null) {
                send(exchange, 404, "text/plain", new byte[0]);
                return;
            }
            String html = "<!DOCTYPE html><html><head><script>\n"
                + "window.MOVIE_ID = " + contentId.trim() + ";\n"
                + "const headers = {'X-Session-Context': '" + UUID.randomUUID() + "'};\n"
                + "</script></head><body></body></html>\n";
            send(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith(API_PREFIX + "/contents/")) {
            sendFile(exchange, dataDir, "contents/" + path.substring((API_PREFIX + "/contents/").length()) + ".json");
        } else if (path.equals(API_PREFIX + "/episodes")) {
            sendFile(exchange, dataDir, "episodes/" + queryParameter(query, "content-id") + ".json");
        } else {
            sendFile(exchange, dataDir, path.substring(1));
        }
    }

    private static String queryParameter(String query, String name) {
        if (query == null) return null;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static void sendFile(HttpExchange exchange, Path dataDir, String relative) throws IOException {
        Path file = dataDir.resolve(relative).normalize();
        if (!file.startsWith(dataDir) || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        String name = file.getFileName().toString();
        String type = name.endsWith(".json") ? "application/json"
            : name.endsWith(".m3u8") ? "application/vnd.apple.mpegurl"
            : "application/octet-stream";
        send(exchange, 200, type, Files.readAllBytes(file));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
