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
 * - GET  /remote_config  the shop's remote settings, remote_config.json beside the images folder
 * - POST /upload         keeps the posted picture and answers the id it is served under
 * - POST /save/NAME      keeps the posted body under NAME; GET /save/NAME serves it back (404 if none)
 * - POST /maintenance?on=true|false   while on, every other request is answered 503 "maintenance"
 * It also stands in for Twitter's API, as an OAuth 1.0 server that checks each HMAC-SHA1 signature
 * with the consumer's and the token's secrets (401 when it does not match):
 * - POST /twitter/oauth/request_token          a request token
 * - GET  /twitter/oauth/authorize?oauth_token= the page a member allows on: it carries the verifier
 * - POST /twitter/oauth/access_token           the access token, for a request token and its verifier
 * - POST /twitter/1.1/statuses/update.json?status=  keeps the status (statuses())
 * Start: java stubs/server/StubServer.java [port] [images folder] [consumer key] [consumer secret]
 *   (defaults 8089, stubs/images, and the app's consumer in src/main/res/values/strings.xml)
 */
public class StubServer {

    private final HttpServer server;
    private final Path images;
    private final Map<String, byte[]> saved = new ConcurrentHashMap<>();
    private volatile boolean maintenance;
    private int nextId = 1000;
    private final Map<String, String> consumers = new ConcurrentHashMap<>();
    /** Token to its secret, for request and access tokens alike. */
    private final Map<String, String> tokenSecrets = new ConcurrentHashMap<>();
    private final Map<String, String> verifiers = new ConcurrentHashMap<>();
    private final java.util.List<String> statuses = new java.util.concurrent.CopyOnWriteArrayList<>();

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

    /** Registers a Twitter consumer. */
    public StubServer twitterConsumer(String key, String secret) {
        consumers.put(key, secret);
        return this;
    }

    /** The statuses posted to Twitter's stand-in. */
    public java.util.List<String> statuses() {
        return statuses;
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
        } else if (path.equals("/remote_config")) {
            byte[] config = file("../remote_config.json");
            answer(exchange, config == null ? 404 : 200, config);
        } else if (path.equals("/upload") && post) {
            String id;
            synchronized (this) {
                id = String.valueOf(nextId++);
            }
            saved.put("image/" + id, body);
            answer(exchange, 200, id.getBytes());
        } else if (path.startsWith("/twitter/")) {
            twitter(exchange, path.substring("/twitter/".length()), query);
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

    private void twitter(HttpExchange exchange, String endpoint, String query) throws IOException {
        if (endpoint.equals("oauth/authorize")) {
            String token = param(query, "oauth_token");
            if (token == null || !tokenSecrets.containsKey(token)) {
                answer(exchange, 404, null);
                return;
            }
            String verifier = "v" + Long.toHexString(new java.util.Random().nextLong() & Long.MAX_VALUE);
            verifiers.put(token, verifier);
            answer(exchange, 200, ("<html><body>Allowed: oauth_token=" + token + "&oauth_verifier=" + verifier + "</body></html>").getBytes());
            return;
        }
        Map<String, String> oauth = oauthHeader(exchange.getRequestHeaders().getFirst("Authorization"));
        String consumerSecret = consumers.get(oauth.get("oauth_consumer_key"));
        String token = oauth.get("oauth_token");
        String tokenSecret = token == null || token.isEmpty() ? "" : tokenSecrets.get(token);
        if (consumerSecret == null || tokenSecret == null || !signed(exchange, query, oauth, consumerSecret, tokenSecret)) {
            answer(exchange, 401, "invalid signature".getBytes());
            return;
        }
        String issued = Long.toHexString(new java.util.Random().nextLong() & Long.MAX_VALUE);
        switch (endpoint) {
            case "oauth/request_token":
                tokenSecrets.put("rt" + issued, "rts" + issued);
                answer(exchange, 200, ("oauth_token=rt" + issued + "&oauth_token_secret=rts" + issued + "&oauth_callback_confirmed=true").getBytes());
                break;
            case "oauth/access_token":
                if (oauth.get("oauth_verifier") == null || !oauth.get("oauth_verifier").equals(verifiers.remove(token))) {
                    answer(exchange, 401, "invalid verifier".getBytes());
                    return;
                }
                tokenSecrets.remove(token);
                tokenSecrets.put("at" + issued, "ats" + issued);
                answer(exchange, 200, ("oauth_token=at" + issued + "&oauth_token_secret=ats" + issued + "&screen_name=member").getBytes());
                break;
            case "1.1/statuses/update.json":
                String status = param(query, "status");
                statuses.add(status);
                answer(exchange, 200, ("{\"id\":" + statuses.size() + ",\"text\":\"" + status.replace("\"", "\\\"") + "\"}").getBytes("UTF-8"));
                break;
            default:
                answer(exchange, 404, null);
        }
    }

    /** The oauth_* values of an "OAuth k=\"v\", ..." header, decoded. */
    static Map<String, String> oauthHeader(String header) {
        Map<String, String> values = new java.util.HashMap<>();
        if (header != null && header.startsWith("OAuth ")) {
            java.util.regex.Matcher pair = java.util.regex.Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header);
            while (pair.find()) {
                values.put(pair.group(1), java.net.URLDecoder.decode(pair.group(2), java.nio.charset.StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    /** Whether oauth_signature is the HMAC-SHA1 of the request's signature base string. */
    static boolean signed(HttpExchange exchange, String query, Map<String, String> oauth, String consumerSecret, String tokenSecret) {
        java.util.TreeMap<String, String> params = new java.util.TreeMap<>(oauth);
        params.remove("oauth_signature");
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(kv[0], kv.length > 1 ? java.net.URLDecoder.decode(kv[1], java.nio.charset.StandardCharsets.UTF_8) : "");
            }
        }
        StringBuilder joined = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            joined.append(joined.length() > 0 ? "&" : "").append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
        }
        String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().getPath();
        String base = exchange.getRequestMethod() + "&" + encode(url) + "&" + encode(joined.toString());
        try {
            javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA1");
            mac.init(new javax.crypto.spec.SecretKeySpec((encode(consumerSecret) + "&" + encode(tokenSecret)).getBytes(), "HmacSHA1"));
            String expected = java.util.Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
            return expected.equals(oauth.get("oauth_signature"));
        } catch (java.security.GeneralSecurityException e) {
            return false;
        }
    }

    /** RFC 3986 percent-encoding. */
    static String encode(String value) {
        return java.net.URLEncoder.encode(value, java.nio.charset.StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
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
        new StubServer(port, images).twitterConsumer(args.length > 3 ? args[2] : "modssendai-consumer",
                args.length > 3 ? args[3] : "modssendai-consumer-secret").start();
        System.out.println("stub server on 127.0.0.1:" + port + " serving " + images);
    }
}
