/*
 * A plain stand-in for the servers this project's code calls (the ad-union config server and
 * its stats server, the game's server). It is not any vendor's server: it answers each path the
 * code calls with the JSON its parsers read, computed from the request and from the media
 * registered in stubs/server/media.properties and the game protocol in
 * stubs/server/game.properties. Stats requests are appended to target/stub-stats.log.
 *
 * Run: java stubs/server/StubServer.java target/stub.p12   (HTTPS on 127.0.0.1:443; the JVM
 * under test maps the hosts of stubs/hosts to this machine and trusts target/stub.p12).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
    static final Properties MEDIA = new Properties();
    static final Properties GAME = new Properties();
    /** The protocol version each device agreed to, by device. */
    static final Map<String, String> AGREED = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        try (InputStream in = new FileInputStream("stubs/server/media.properties")) {
            MEDIA.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
        }
        try (InputStream in = new FileInputStream("stubs/server/game.properties")) {
            GAME.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
        }
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args.length > 0 ? args[0] : "target/stub.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.createContext("/", StubServer::handle);
        server.start();
        System.out.println("stub server listening on 127.0.0.1:443");
    }

    static void handle(HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        // A POST body is form-encoded: its fields join the query's.
        try (InputStream in = exchange.getRequestBody()) {
            query.putAll(parseQuery(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
        String body;
        try {
            body = route(host, path, query);
        } catch (RuntimeException e) {
            body = null;
        }
        byte[] bytes = body == null ? "not found".getBytes(StandardCharsets.UTF_8) : body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String route(String host, String path, Map<String, String> query) throws IOException {
        if (host.equals("adunion.api.example")) {
            if (path.equals("/service/sdk/config/env")) {
                return adUnionEnv();
            }
            if (path.equals("/service/sdk/config/home")) {
                return adUnionHome(query);
            }
        } else if (host.equals("stats.adnetwork.example")) {
            if (path.equals("/mobile_union/media.log") || path.equals("/mobile-union/device.log")) {
                logStat(path, query);
                return "{\"code\":10000,\"message\":\"ok\"}";
            }
        } else if (host.equals("m.api.example")) {
            if (path.equals("/openapiv2/gameProtocol-index.html")) {
                return gameProtocolIndex(query);
            }
            if (path.equals("/openapiv2/init-index.html")) {
                return gameInit(query);
            }
            if (path.equals("/openapiv2/gameProtocol-agree.html")) {
                AGREED.put(query.getOrDefault("device", ""), query.getOrDefault("version", ""));
                return "{\"code\":200,\"message\":\"ok\"}";
            }
        }
        return null;
    }

    /** Env rules, first match wins: the config env for the packages named by config.packages, else pro. */
    static String adUnionEnv() {
        StringBuilder data = new StringBuilder("[");
        for (String pkg : MEDIA.getProperty("config.packages", "").split(",")) {
            if (!pkg.trim().isEmpty()) {
                data.append("{\"env\":\"config\",\"condition\":").append(quote(pkg.trim())).append("},");
            }
        }
        data.append("{\"env\":\"pro\",\"condition\":\"\"}]");
        return "{\"code\":10000,\"message\":\"ok\",\"data\":" + data + "}";
    }

    /**
     * The config of a registered media: its platforms' app ids and, per ad type, each union
     * position with its platform positions. An unknown app id, or a package other than the one
     * registered for it, is refused.
     */
    static String adUnionHome(Map<String, String> query) {
        String appId = query.getOrDefault("app_id", "");
        String pkg = MEDIA.getProperty("media." + appId + ".package");
        if (pkg == null) {
            return "{\"code\":40001,\"message\":\"unknown app_id " + appId + "\"}";
        }
        if (!pkg.equals(query.get("pkg"))) {
            return "{\"code\":40002,\"message\":\"package " + query.get("pkg") + " is not registered for " + appId + "\"}";
        }
        StringBuilder channels = new StringBuilder("{");
        String[] platforms = MEDIA.getProperty("media." + appId + ".platforms", "").split(",");
        for (String platform : platforms) {
            if (channels.length() > 1) channels.append(',');
            channels.append(quote(platform)).append(":{\"channelAppId\":").append(quote(appId + "-" + platform))
                    .append(",\"channelSecret\":").append(quote(Integer.toHexString((appId + platform).hashCode()))).append('}');
        }
        channels.append('}');
        StringBuilder adInfo = new StringBuilder("{");
        for (int type = 1; type <= 6; type++) {
            String positions = MEDIA.getProperty("media." + appId + ".type" + type, "");
            if (positions.isEmpty()) continue;
            if (adInfo.length() > 1) adInfo.append(',');
            adInfo.append(quote(String.valueOf(type))).append(":{");
            boolean first = true;
            for (String position : positions.split(",")) {
                if (!first) adInfo.append(',');
                first = false;
                // Each position is served by every platform, in the order they are registered.
                adInfo.append(quote(position)).append(":[");
                for (int i = 0; i < platforms.length; i++) {
                    if (i > 0) adInfo.append(',');
                    adInfo.append("{\"channel\":").append(quote(platforms[i]))
                            .append(",\"channelPosId\":").append(quote(position + "-" + platforms[i]))
                            .append(",\"channelPlacementId\":").append(quote(type + "-" + position))
                            .append(",\"timeLimit\":0}");
                }
                adInfo.append(']');
            }
            adInfo.append('}');
        }
        adInfo.append('}');
        return "{\"code\":10000,\"message\":\"ok\",\"data\":{\"channels\":" + channels + ",\"adInfo\":" + adInfo + "}}";
    }

    /**
     * The settings of a game registered in game.properties under its game key: its ids in the
     * game box and where the game box is downloaded; an unknown key is refused.
     */
    static String gameInit(Map<String, String> query) {
        String key = "game." + query.getOrDefault("game_key", "") + ".";
        String id = GAME.getProperty(key + "id");
        if (id == null) {
            return "{\"code\":401,\"message\":\"unknown game_key\"}";
        }
        String site = GAME.getProperty("box.site");
        return "{\"code\":200,\"message\":\"ok\",\"result\":{"
                + "\"box\":{\"game_id\":" + id + ",\"gamehub_id\":" + GAME.getProperty(key + "gamehub_id")
                + ",\"forums_id\":" + GAME.getProperty(key + "forums_id") + "}"
                + ",\"game\":{\"id\":" + quote(id) + ",\"name\":" + quote(GAME.getProperty(key + "name"))
                + ",\"client_id\":" + quote(GAME.getProperty(key + "client_id")) + "}"
                + ",\"download\":{\"apk_url\":" + quote(GAME.getProperty("box.apk_url"))
                + ",\"default_url\":" + quote(site) + ",\"default_page\":" + quote(site + "/game/" + id)
                + ",\"forum_page\":" + quote(site + "/forums/" + GAME.getProperty(key + "forums_id"))
                + ",\"gift_page\":" + quote(site + "/gift/" + id) + "}}}";
    }

    /**
     * The game protocol to show, or code 160001 when the device has agreed to the version it sends
     * and that version is the current one.
     */
    static String gameProtocolIndex(Map<String, String> query) {
        String version = GAME.getProperty("protocol.version");
        if (version.equals(query.get("version")) && version.equals(AGREED.get(query.getOrDefault("device", "")))) {
            return "{\"code\":160001,\"message\":\"no protocol to show\"}";
        }
        return "{\"code\":200,\"message\":\"ok\",\"result\":{\"version\":" + Integer.parseInt(version)
                + ",\"title\":" + quote(GAME.getProperty("protocol.title"))
                + ",\"url\":" + quote(GAME.getProperty("protocol.url"))
                + ",\"agree_text\":" + quote(GAME.getProperty("protocol.agree"))
                + ",\"refuse_text\":" + quote(GAME.getProperty("protocol.refuse"))
                + ",\"confirm_title\":" + quote(GAME.getProperty("protocol.confirm.title"))
                + ",\"confirm_agree_text\":" + quote(GAME.getProperty("protocol.confirm.agree"))
                + ",\"confirm_refuse_text\":" + quote(GAME.getProperty("protocol.confirm.refuse")) + "}}";
    }

    static synchronized void logStat(String path, Map<String, String> query) throws IOException {
        try (Writer out = new FileWriter("target/stub-stats.log", true)) {
            out.write(path + " " + query + "\n");
        }
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\');
            b.append(c);
        }
        return b.append('"').toString();
    }
}
