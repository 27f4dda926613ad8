package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the shop's server, which can't be had here. It listens on this machine only:
 * - GET  /image?id=N     the picture N.png from the images folder, or one uploaded under N (404 if none)
 * - GET  /map?...        the map picture (map.png from the images folder)
 * - POST /upload         keeps the posted picture and answers the id it is served under
 * - POST /save/NAME      keeps the posted body under NAME; GET /save/NAME serves it back (404 if none)
 * - POST /maintenance?on=true|false   while on, every other request is answered 503 "maintenance"
 * Start: java stubs/server/StubServer.java [port] [images folder]   (defaults 8089, stubs/images)
 */
public class StubServer {

    private final HttpServer server;
    private final Path images;
    private final Map<String, byte[]> saved = new ConcurrentHashMap<>();
    private volatile boolean maintenance;
    private int nextId = 1000;

    public StubServer(int port, Path images) throws IOException {
        this.images = images;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public StubServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** What was posted under the name, or null. */
    public byte[] saved(String name) {
        return saved.get(name);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        boolean post = "POST".equals(exchange.getRequestMethod());
        byte[] body = read(exchange.getRequestBody());
        if (path.equals("/maintenance")) {
            maintenance = query != null && query.contains("on=true");
            answer(exchange, 200, "ok".getBytes());
        } else if (maintenance) {
            answer(exchange, 503, "maintenance".getBytes());
        } else if (path.equals("/image")) {
            String id = param(query, "id");
            byte[] picture = saved.get("image/" + id);
            if (picture == null && id != null && id.matches("\\d+")) {
                picture = file(id + ".png");
            }
            answer(exchange, picture == null ? 404 : 200, picture);
        } else if (path.equals("/map")) {
            byte[] picture = file("map.png");
            answer(exchange, picture == null ? 404 : 200, picture);
        } else if (path.equals("/upload") && post) {
            String id;
            synchronized (this) {
                id = String.valueOf(nextId++);
            }
            saved.put("image/" + id, body);
            answer(exchange, 200, id.getBytes());
        } else if (path.startsWith("/save/")) {
            String name = path.substring("/save/".length());
            if (post) {
                saved.put(name, body);
                answer(exchange, 200, "ok".getBytes());
            } else {
                byte[] stored = saved.get(name);
                answer(exchange, stored == null ? 404 : 200, stored);
            }
        } else {
            answer(exchange, 404, null);
        }
    }

    private byte[] file(String name) throws IOException {
        Path file = images.resolve(name);
        return Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
    }

    static String param(String query, String name) {
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return java.net.URLDecoder.decode(pair.substring(name.length() + 1), java.nio.charset.StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        byte[] data = body == null ? new byte[0] : body;
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        }
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        Path images = Paths.get(args.length > 1 ? args[1] : "stubs/images");
        new StubServer(port, images).start();
        System.out.println("stub server on 127.0.0.1:" + port + " serving " + images);
    }
}
