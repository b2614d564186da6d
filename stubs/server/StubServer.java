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
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Unlike a real account, pay or upgrade server, this one keeps every session, refresh token,
 * order, balance, coupon, save and agreement only in the static maps of this JVM, so all of it is
 * lost when the process stops. The two properties files are read once in main, so any edit to them
 * needs a restart.
 */
public class StubServer {
    static final Properties MEDIA = new Properties();
    static final Properties GAME = new Properties();
    /** The protocol version each device agreed to, by device. */
    static final Map<String, String> AGREED = new ConcurrentHashMap<>();
    /** One-key accounts by phone number, each {uid, username, nick}: a number's first login makes them. */
    static final Map<String, List<String[]>> PHONE_USERS = new ConcurrentHashMap<>();
    /** The account {uid, username, nick} each one-key login's refresh token was given for. */
    static final Map<String, String[]> REFRESH_TOKENS = new ConcurrentHashMap<>();
    /** The account {uid, username, nick} each signed-in state (session) belongs to. */
    static final Map<String, String[]> SESSIONS = new ConcurrentHashMap<>();
    /** The login agreement version each device agreed to (openapiv2/protocol-agree.html), by device. */
    static final Map<String, String> LOGIN_AGREED = new ConcurrentHashMap<>();
    /** The notices each player closed for good, as uid:notice id. */
    static final java.util.Set<String> CLOSED_NOTICES = ConcurrentHashMap.newKeySet();
    /** Each player's cloud archive saves, by uid: {id, title, data} by id. */
    static final Map<String, Map<Integer, String[]>> ARCHIVES = new ConcurrentHashMap<>();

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
        if (host.equals("m.upgrade-api.example")) {
            upgrade(exchange, path, query);
            return;
        }
        if (host.equals("pay.example") && "captcha".equals(query.get("ac"))) {
            byte[] image = payCaptcha();
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, image.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(image);
            }
            return;
        }
        String body;
        try {
            body = route(host, path, query, gameKeyOf(exchange));
        } catch (RuntimeException e) {
            body = null;
        }
        // A download link of the game box's site (/d/NAME) redirects to its apk, as the SDK's
        // HEAD request reads it.
        if (host.equals("www.sdkvendor.example") && path.matches("/d/\\w+")) {
            exchange.getResponseHeaders().set("Location", "https://www.sdkvendor.example/download/" + path.substring(3) + ".apk");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
            return;
        }
        // A HEAD request (the login pages are checked so) gets the status alone.
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.sendResponseHeaders(body == null ? 404 : 200, -1);
            exchange.close();
            return;
        }
        byte[] bytes = body == null ? "not found".getBytes(StandardCharsets.UTF_8) : body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", body != null && body.startsWith("<!DOCTYPE html>")
                ? "text/html; charset=utf-8" : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String route(String host, String path, Map<String, String> query, String gameKey) throws IOException {
        if (host.equals("pay.example")) {
            return pay(path, query);
        }
        if (host.equals("stats.example") && path.equals("/c.jpg")
                || host.equals("m.api.example") && path.equals("/openapiv2/report-index.html")) {
            logStat(path, query);
            return "{\"code\":200,\"message\":\"ok\"}";
        }
        if (host.equals("m.gameapi.example") && path.startsWith("/openapiv2/onekey-")) {
            return oneKey(path, query);
        }
        String realNameOrAnti = realNameAndAnti(host, path, query);
        if (realNameOrAnti != null) {
            return realNameOrAnti;
        }
        if (host.equals("m.gameapi.example") && (path.equals("/openapiv2/abiLoad-get.html") || path.startsWith("/ffmpeg/"))) {
            return ffmpeg(path, query);
        }
        if (host.equals("m.4399api.com") && path.startsWith("/openapiv2/comment")) {
            return comment(path, query);
        }
        if (host.equals("m.api.example") && path.startsWith("/openapiv2/cloudArchive-")) {
            return cloudArchive(path, query);
        }
        if (host.equals("m.api.example") && path.equals("/openapiv2/video-limit.html")) {
            String seconds = GAME.getProperty("video.min_seconds", "10");
            return "{\"code\":200,\"message\":\"ok\",\"result\":{\"max_seconds\":" + seconds
                    + ",\"message\":" + quote("视频时长不能少于" + seconds + "秒") + "}}";
        }
        if (host.equals("m.api.example") || host.equals("m.gameapi.example") || host.equals("m.4399api.com")
                || host.equals("api.example")) {
            String answer = account(host, path, query, gameKey);
            if (answer != null) {
                return answer;
            }
        }
        if (host.equals("m.api.example") || host.equals("api.example")) {
            String answer = floatBall(path, query);
            if (answer != null) {
                return answer;
            }
        }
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
            if (path.equals("/openapiv2/exit-index.html")) {
                return exitIndex(query);
            }
            if (path.equals("/openapiv2/enter-index.html")) {
                String action = GAME.getProperty("action." + query.getOrDefault("key", ""));
                if (action == null) {
                    return "{\"code\":404,\"message\":\"活动不存在\"}";
                }
                return "{\"code\":200,\"message\":\"ok\",\"result\":{\"key\":" + quote(query.get("key")) + "," + action.substring(1) + "}";
            }
            if (path.equals("/openapiv2/gameProtocol-agree.html")) {
                AGREED.put(query.getOrDefault("device", ""), query.getOrDefault("version", ""));
                return "{\"code\":200,\"message\":\"ok\"}";
            }
        }
        return null;
    }

    /**
     * The FFmpeg library of an ABI type (1 armeabi, 2 armeabi-v7a, 3 arm64-v8a, 4 x86): abiLoad
     * answers its md5, signed with the key of game.properties (sign.private_key; the client holds
     * sign.public_key), and whether the md5 the client sent is an older one; /ffmpeg/ffmpeg_TYPE.so
     * serves it. The library is a plain stand-in text, so a JVM can't load it; the types of
     * ffmpeg.corrupt_types get a file that doesn't match its md5.
     */
    static String ffmpeg(String path, Map<String, String> query) {
        if (path.startsWith("/ffmpeg/")) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("/ffmpeg/ffmpeg_([1-4])\\.so").matcher(path);
            if (!m.matches()) {
                return null;
            }
            boolean corrupt = ("," + GAME.getProperty("ffmpeg.corrupt_types", "") + ",").contains("," + m.group(1) + ",");
            return new String(ffmpegLibrary(m.group(1)), StandardCharsets.UTF_8) + (corrupt ? "corrupt\n" : "");
        }
        String type = query.getOrDefault("type", "");
        if (!type.matches("[1-4]")) {
            return "{\"code\":400,\"message\":\"unknown abi type\"}";
        }
        String md5 = md5(ffmpegLibrary(type));
        try {
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, privateKey());
            String sign = Base64.getEncoder().encodeToString(cipher.doFinal(md5.getBytes(StandardCharsets.UTF_8)));
            return "{\"code\":200,\"message\":\"ok\",\"result\":{\"isUpgrade\":" + (md5.equals(query.get("md5")) ? 0 : 1)
                    + ",\"md5\":" + quote(md5) + ",\"url\":" + quote("https://m.gameapi.example/ffmpeg/ffmpeg_" + type + ".so")
                    + ",\"time\":" + quote(GAME.getProperty("ffmpeg.time", "")) + ",\"sign\":" + quote(sign) + "}}";
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] ffmpegLibrary(String type) {
        return ("stand-in FFmpeg library for ABI type " + type + "\n").getBytes(StandardCharsets.UTF_8);
    }

    static java.security.PrivateKey privateKey() throws java.security.GeneralSecurityException {
        byte[] pkcs8 = Base64.getDecoder().decode(GAME.getProperty("sign.private_key"));
        return java.security.KeyFactory.getInstance("RSA").generatePrivate(new java.security.spec.PKCS8EncodedKeySpec(pkcs8));
    }

    /**
     * The rating prompt: comment-check answers whether the signed-in player commented on the game
     * (the uids of comment.commented), comment.html the prompt's settings (comment.* of
     * game.properties), under "manual" for type 1 and "auto" for type 2.
     */
    static String comment(String path, Map<String, String> query) {
        String[] account = SESSIONS.get(query.getOrDefault("state", ""));
        if (account == null) {
            return "{\"code\":401,\"message\":\"登录已失效，请重新登录\"}";
        }
        if (path.equals("/openapiv2/comment-check.html")) {
            boolean commented = ("," + GAME.getProperty("comment.commented", "") + ",").contains("," + account[0] + ",");
            return "{\"code\":200,\"message\":" + quote(commented ? "您已评价过，感谢支持" : "还未评价") + ",\"result\":" + commented + "}";
        }
        if (!path.equals("/openapiv2/comment.html")) {
            return null;
        }
        String prompt = "{\"times\":" + GAME.getProperty("comment.times", "3")
                + ",\"total_times\":" + GAME.getProperty("comment.total_times", "5")
                + ",\"cycle\":" + GAME.getProperty("comment.cycle", "30")
                + ",\"content\":" + quote(GAME.getProperty("comment.content", ""))
                + ",\"btn_x\":{},\"buttons\":[{\"name\":" + quote(GAME.getProperty("comment.button.top", ""))
                + ",\"func\":\"comment\"},{\"name\":" + quote(GAME.getProperty("comment.button.negative", ""))
                + ",\"func\":\"never\"},{\"name\":" + quote(GAME.getProperty("comment.button.positive", ""))
                + ",\"func\":\"later\"}]}";
        return "{\"code\":200,\"message\":\"ok\",\"result\":true," + quote("2".equals(query.get("type")) ? "auto" : "manual")
                + ":" + prompt + ",\"comment\":{\"not_comment\":" + quote(GAME.getProperty("comment.not_comment", ""))
                + ",\"comment_success\":" + quote(GAME.getProperty("comment.success", "")) + "}}";
    }

    /**
     * The cloud archive (cloudArchive-list, -download, -upload): a signed-in player's saves, by
     * uid and the access token of the player's session, kept in memory. Code 100 answers the data
     * (JSON as text) with its SHA256withRSA signature by sign.private_key.
     */
    static String cloudArchive(String path, Map<String, String> q) {
        String uid = q.getOrDefault("uid", "");
        boolean signedIn = false;
        for (Map.Entry<String, String[]> session : SESSIONS.entrySet()) {
            signedIn |= session.getValue()[0].equals(uid) && ("at-" + md5(session.getKey())).equals(q.get("token"));
        }
        if (!signedIn) {
            return "{\"code\":401,\"message\":\"登录已失效，请重新登录\"}";
        }
        Map<Integer, String[]> saves = ARCHIVES.computeIfAbsent(uid, u -> new java.util.TreeMap<>());
        String data;
        synchronized (saves) {
            int id;
            try {
                id = Integer.parseInt(q.getOrDefault("id", "0"));
            } catch (NumberFormatException e) {
                id = 0;
            }
            switch (path) {
                case "/openapiv2/cloudArchive-list.html": {
                    StringBuilder list = new StringBuilder("[");
                    for (String[] save : saves.values()) {
                        list.append(list.length() > 1 ? "," : "").append(archive(save));
                    }
                    data = list.append(']').toString();
                    break;
                }
                case "/openapiv2/cloudArchive-download.html":
                    if (!saves.containsKey(id)) {
                        return "{\"code\":404,\"message\":\"存档不存在\"}";
                    }
                    data = archive(saves.get(id));
                    break;
                case "/openapiv2/cloudArchive-upload.html":
                    if (id <= 0) {
                        id = saves.isEmpty() ? 1 : ((java.util.TreeMap<Integer, String[]>) saves).lastKey() + 1;
                    }
                    saves.put(id, new String[]{String.valueOf(id), q.getOrDefault("title", ""), q.getOrDefault("data", "")});
                    data = "{\"id\":" + id + "}";
                    break;
                default:
                    return null;
            }
        }
        try {
            java.security.Signature signature = java.security.Signature.getInstance("SHA256withRSA");
            signature.initSign(privateKey());
            signature.update(data.getBytes(StandardCharsets.UTF_8));
            return "{\"code\":100,\"message\":\"ok\",\"data\":" + quote(data) + ",\"sign\":"
                    + quote(Base64.getEncoder().encodeToString(signature.sign())) + "}";
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static String archive(String[] save) {
        return "{\"id\":" + save[0] + ",\"title\":" + quote(save[1]) + ",\"data\":" + quote(save[2]) + "}";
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
     * The game's account server, on each host the SDK names: login (agreement, login page, oauth,
     * refresh tokens), logout, the login notice, the heartbeat and the pad purchase check's
     * heartbeat (its url comes from the game box).
     */
    static String account(String host, String path, Map<String, String> q, String gameKey) throws IOException {
        String device = deviceOf(q.getOrDefault("device", ""));
        switch (path) {
            case "/openapiv2/label-index.html":
                return labelIndex(device, q.getOrDefault("key", ""), gameKey);
            case "/openapiv2/oauth.html":
                return oauth(device, q);
            case "/openapiv2/oauth-page.html":
                return loginPage();
            case "/openapiv2/oauth-login.html": {
                String username = q.getOrDefault("username", "");
                String[] account = GAME.getProperty("account." + username, "").split(",");
                if (account.length < 3 || !account[2].equals(q.get("password"))) {
                    return "{\"code\":401,\"message\":\"用户名或密码错误\"}";
                }
                return "{\"code\":200,\"message\":\"ok\",\"result\":{\"state\":" + quote("ticket:" + username) + "}}";
            }
            case "/openapiv2/oauth-getinfobyrefresh.html":
                return refresh(device, q);
            case "/openapiv2/oauth-out.html":
                SESSIONS.remove(q.getOrDefault("state", ""));
                return "{\"code\":200,\"message\":\"ok\"}";
            case "/openapiv2/captcha.html":
                return "<!DOCTYPE html><html><body><p>请完成验证</p><button onclick='verifyCallback.onResult("
                        + "JSON.stringify({ticket:\"captcha-\" + Date.now()}))'>验证</button></body></html>";
            case "/openapiv2/protocol-notice.html":
                return protocolNotice(device);
            case "/openapiv2/protocol-agree.html":
                LOGIN_AGREED.put(device, q.getOrDefault("protocol", ""));
                return "{\"code\":200,\"message\":\"ok\"}";
            case "/openapiv2/complaint-notice.html":
                return notice(SESSIONS.get(q.getOrDefault("state", "")));
            case "/openapiv2/complaint-closeNotice.html": {
                String[] account = SESSIONS.get(q.getOrDefault("state", ""));
                if (account != null) {
                    CLOSED_NOTICES.add(account[0] + ":" + q.getOrDefault("nid", ""));
                }
                return "{\"code\":200,\"message\":\"ok\"}";
            }
            case "/openapiv2/heartbeat.html":
            case "/openapiv2/pad-heartbeat.html":
                logStat(path, q);
                return "{\"code\":200,\"message\":\"ok\"}";
            case "/openapiv2/oauth-abnormalCheck.html": {
                String[] account = SESSIONS.get(q.getOrDefault("state", ""));
                if (account != null && GAME.getProperty("account." + account[1], "").endsWith(",abnormal")) {
                    return "{\"code\":105,\"message\":\"账号异常\",\"result\":{\"content\":"
                            + quote(GAME.getProperty("abnormal.content")) + ",\"btn_ok\":\"我知道了\",\"time\":30}}";
                }
                return "{\"code\":200,\"message\":\"ok\"}";
            }
            case "/openapiv2/boxVip-notice.html":
            case "/openapiv2/gbcoupon-vipNew.html":
                return "{\"code\":404,\"message\":\"暂无会员消息\"}";
            default:
                return null;
        }
    }

    /**
     * The float ball's server (game.properties fab.*, message.*, coupon.*, recommend.*): the red
     * dot, the player's newest message and the information center's pages, the delayed coupon,
     * the game's recommend notice, and the user center's pages.
     */
    static String floatBall(String path, Map<String, String> q) {
        String[] account = SESSIONS.get(q.getOrDefault("state", ""));
        String uid = account == null ? "" : account[0];
        switch (path) {
            case "/openapiv2/game-reddot.html": {
                boolean dot = java.util.Arrays.asList(GAME.getProperty("fab.reddot", "").split(","))
                        .contains(q.getOrDefault("uid", ""));
                return "{\"code\":200,\"message\":\"ok\",\"result\":" + dot + "}";
            }
            case "/openapiv2/message-latest.html": {
                String[] message = GAME.getProperty("message." + uid, "").split("\\|");
                if (account == null || message.length < 2) {
                    return "{\"code\":404,\"message\":\"暂无消息\"}";
                }
                return "{\"code\":200,\"message\":\"ok\",\"result\":{\"id\":" + quote(message[0])
                        + ",\"title\":" + quote(message[1]) + "}}";
            }
            case "/openapiv2/message-page.html": {
                String url = GAME.getProperty("message.page." + q.getOrDefault("key", ""));
                if (account == null || url == null) {
                    return "{\"code\":404,\"message\":\"页面不存在\"}";
                }
                return "{\"code\":200,\"message\":\"ok\",\"result\":{\"url\":" + quote(url + "?uid=" + uid) + "}}";
            }
            case "/openapiv2/coupon-delay.html": {
                String delay = GAME.getProperty("coupon.delay." + uid);
                if (account == null || delay == null) {
                    return "{\"code\":404,\"message\":\"暂无优惠券\"}";
                }
                return "{\"code\":200,\"message\":\"ok\",\"result\":{\"delay\":" + Integer.parseInt(delay) + "}}";
            }
            case "/openapiv2/recommend-cunstomrecommend.html": {
                String[] notice = GAME.getProperty("recommend." + q.getOrDefault("gamekey", ""), "").split("\\|");
                if (notice.length < 4) {
                    return "{\"code\":404,\"message\":\"暂无推荐\"}";
                }
                return "{\"code\":200,\"message\":\"ok\",\"result\":{\"time\":" + quote(notice[0])
                        + ",\"title\":" + quote(notice[1]) + ",\"content\":" + quote(notice[2])
                        + ",\"url\":" + quote(notice[3]) + "}}";
            }
            default:
                if (path.startsWith("/usercenter/")) {
                    // A page of the user center: its name, and a button that closes it through the bridge.
                    return "<!DOCTYPE html><html><head><meta charset='utf-8'><title>" + path.substring(12)
                            + "</title></head><body><h3>" + path.substring(12) + "</h3>"
                            + "<button onclick='opeNativeApi.performAction(JSON.stringify({action:\"close\"}))'>关闭</button>"
                            + "</body></html>";
                }
                return null;
        }
    }

    /** The device id of a device param, which is the id or JSON with a device_id. */
    static String deviceOf(String device) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"device_id\"\\s*:\\s*\"([^\"]*)\"").matcher(device);
        return m.find() ? m.group(1) : device;
    }

    static String labelIndex(String device, String key, String gameKey) {
        if (key.equals("sdk_login_window")) {
            String protocol = GAME.getProperty("login.agreement.protocol", "");
            if (protocol.equals(LOGIN_AGREED.get(device))) {
                return "{\"code\":200,\"message\":\"ok\",\"result\":null}";
            }
            return "{\"code\":200,\"message\":\"ok\",\"result\":" + agreement() + "}";
        }
        if (key.equals("sdk_third_login_swith")) {
            return "{\"code\":200,\"message\":\"ok\",\"result\":{\"func_switch\":"
                    + GAME.getProperty("game." + gameKey + ".third_login_switch", "0") + "}}";
        }
        return null;
    }

    static String agreement() {
        return "{\"title\":" + quote(GAME.getProperty("login.agreement.title")) + ",\"content\":"
                + quote(GAME.getProperty("login.agreement.content")) + ",\"read\":" + quote(GAME.getProperty("login.agreement.read"))
                + ",\"buttons\":[{\"name\":" + quote(GAME.getProperty("login.agreement.refuse")) + ",\"func\":\"cancel\"},"
                + "{\"name\":" + quote(GAME.getProperty("login.agreement.agree")) + ",\"func\":\"ok\"}]}";
    }

    static String protocolNotice(String device) {
        if (GAME.getProperty("login.agreement.protocol", "").equals(LOGIN_AGREED.get(device))) {
            return "{\"code\":200,\"message\":\"ok\",\"result\":null}";
        }
        return "{\"code\":200,\"message\":\"ok\",\"result\":" + agreement() + "}";
    }

    /**
     * A login page request (top_bar) gets the login pages, with the user when its state is signed
     * in; a state alone gets the user or 401. A state "ticket:<username>", which the login page
     * hands the SDK, signs that player in with a new state.
     */
    static String oauth(String device, Map<String, String> q) {
        String state = q.getOrDefault("state", "");
        String[] account = SESSIONS.get(state);
        if (account == null && state.startsWith("ticket:")) {
            String username = state.substring("ticket:".length());
            String[] registered = GAME.getProperty("account." + username, "").split(",");
            if (registered.length >= 3) {
                account = new String[]{registered[0], username, registered[1]};
                state = newSession(account);
            }
        }
        String pages = "\"login_url\":" + quote("https://m.gameapi.example/openapiv2/oauth-page.html?device=" + device)
                + ",\"login_backup_url\":" + quote("https://m.api.example/openapiv2/oauth-page.html?device=" + device);
        if (account != null) {
            return "{\"code\":200,\"message\":\"ok\",\"result\":{" + user(account, state) + "," + pages + "}}";
        }
        if (q.containsKey("top_bar")) {
            return "{\"code\":200,\"message\":\"ok\",\"result\":{" + pages + "}}";
        }
        return "{\"code\":401,\"message\":\"登录已失效，请重新登录\"}";
    }

    /**
     * A refresh token of a one-key login or of the game box signs its player in; a player marked
     * "verify" must pass the captcha first.
     */
    static String refresh(String device, Map<String, String> q) {
        String token = q.getOrDefault("refresh_token", "");
        String[] account = REFRESH_TOKENS.get(token);
        String username = GAME.getProperty("gamebox.refresh." + token);
        if (account == null && username != null) {
            String[] registered = GAME.getProperty("account." + username, "").split(",");
            if (registered.length >= 3) {
                account = new String[]{registered[0], username, registered[1]};
            }
        }
        if (account == null) {
            return "{\"code\":401,\"message\":\"登录已过期，请重新登录\"}";
        }
        // Any captcha value passes here; only whether the captcha field is present decides, where
        // a real captcha ticket would be verified.
        if (GAME.getProperty("account." + account[1], "").endsWith(",verify") && !q.containsKey("captcha")) {
            return "{\"code\":200,\"message\":\"ok\",\"result\":{\"verify\":{\"url\":"
                    + quote("https://m.gameapi.example/openapiv2/captcha.html") + "}}}";
        }
        return "{\"code\":200,\"message\":\"ok\",\"result\":{" + user(account, newSession(account)) + "}}";
    }

    static String newSession(String[] account) {
        String state = "st-" + UUID.randomUUID();
        SESSIONS.put(state, account);
        return state;
    }

    static String user(String[] account, String state) {
        return "\"uid\":" + quote(account[0]) + ",\"state\":" + quote(state) + ",\"username\":" + quote(account[1])
                + ",\"nick\":" + quote(account[2]) + ",\"access_token\":" + quote("at-" + md5(state))
                + ",\"account_type\":\"4399\",\"greeting\":" + quote("欢迎回来，" + account[2])
                + ",\"validateState\":" + (isRealNamed(account) ? 1 : 0);
    }

    /** The login notice, once per player until the player closes it for good; 10605 without one. */
    static String notice(String[] account) {
        String id = GAME.getProperty("notice.id", "");
        if (account == null || id.isEmpty() || CLOSED_NOTICES.contains(account[0] + ":" + id)) {
            return "{\"code\":10605,\"message\":\"暂无公告\"}";
        }
        return "{\"code\":200,\"message\":\"ok\",\"result\":{\"id\":" + id + ",\"title\":"
                + quote(GAME.getProperty("notice.title")) + ",\"content\":" + quote(GAME.getProperty("notice.content")) + "}}";
    }

    /** The web login page: its script signs in with the form and hands the SDK the state. */
    static String loginPage() {
        return "<!DOCTYPE html><html><head><meta charset='utf-8'><title>登录</title></head><body>"
                + "<input id='u' placeholder='账号'><input id='p' type='password' placeholder='密码'>"
                + "<button onclick='login()'>登录</button><p id='m'></p><script>"
                + "function login(){var x=new XMLHttpRequest();x.open('POST','oauth-login.html');"
                + "x.setRequestHeader('Content-Type','application/x-www-form-urlencoded');"
                + "x.onload=function(){var r=JSON.parse(x.responseText);"
                + "if(r.code==200){oauthCallback.onResult(JSON.stringify({code:200,state:r.result.state}));}"
                + "else{document.getElementById('m').textContent=r.message;}};"
                + "x.send('username='+encodeURIComponent(document.getElementById('u').value)"
                + "+'&password='+encodeURIComponent(document.getElementById('p').value));}"
                + "</script></body></html>";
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
                + ",\"client_id\":" + quote(GAME.getProperty(key + "client_id"))
                + ",\"body\":" + quote(GAME.getProperty(key + "body", GAME.getProperty(key + "name"))) + "}"
                + ",\"upgrade\":{\"customized_disabled\":" + GAME.getProperty(key + "upgrade_customized_disabled", "0")
                + "},\"dujia_stat\":{\"enabled\":" + GAME.getProperty(key + "dujia_stat", "0") + "}"
                + ",\"game_box\":{\"forced\":" + GAME.getProperty(key + "game_box_forced", "0")
                + ",\"preferred\":" + GAME.getProperty(key + "game_box_preferred", "0") + "}"
                + ",\"agreement\":{\"protocol\":" + quote(GAME.getProperty("login.agreement.protocol", "")) + "}"
                + ",\"server\":{\"heartbeat_secs\":" + GAME.getProperty("server.heartbeat_secs", "60")
                + ",\"report_url\":\"https://m.api.example/openapiv2/heartbeat.html\"}"
                + ",\"abnormal_check\":{\"enabled\":" + GAME.getProperty("server.abnormal_check", "0")
                + ",\"interval\":" + GAME.getProperty("server.abnormal_check_secs", "60") + "}"
                + ",\"detail\":{\"app_key\":" + quote(query.getOrDefault("game_key", "")) + "}"
                + ",\"features\":{\"fab\":{\"enabled\":" + GAME.getProperty("fab.enabled", "0")
                + ",\"url\":" + quote(GAME.getProperty("fab.url", "")) + ",\"remind_on_hide\":" + GAME.getProperty("fab.remind_on_hide", "1")
                + "},\"coupon\":{\"url\":" + quote(GAME.getProperty("fab.coupon_url", ""))
                + "},\"account\":{\"url\":" + quote(GAME.getProperty("fab.account_url", "")) + "}}"
                + ",\"comment\":{\"auto_prompt\":" + GAME.getProperty(key + "comment_auto_prompt", "0") + "}"
                + ",\"pad\":{\"enabled\":" + GAME.getProperty(key + "pad_enabled", "0") + "}"
                + ",\"download\":{\"apk_url\":" + quote(GAME.getProperty("box.apk_url"))
                + ",\"default_url\":" + quote(site) + ",\"default_page\":" + quote(site + "/game/" + id)
                + ",\"forum_page\":" + quote(site + "/forums/" + GAME.getProperty(key + "forums_id"))
                + ",\"gift_page\":" + quote(site + "/gift/" + id)
                + ",\"download_info\":{\"title\":" + quote(GAME.getProperty("box.download_title"))
                + ",\"message\":" + quote(GAME.getProperty("box.download_message")) + "}}"
                + ",\"main_entry\":{\"has_forum\":" + GAME.getProperty(key + "has_forum", "0")
                + ",\"forum_url\":" + quote(site + "/forums/" + GAME.getProperty(key + "forums_id") + "/tool")
                + ",\"entry_count\":" + GAME.getProperty(key + "entry_count", "0")
                + ",\"page_url\":" + quote(GAME.getProperty(key + "page_action", "")) + "}}}";
    }

    /**
     * The quit dialog: for a signed-in player the items of quit.items (each routes an action as
     * enter-index's do), for anyone else the plain dialog; both with the quit.left and quit.right
     * buttons.
     */
    static String exitIndex(Map<String, String> query) {
        boolean signedIn = SESSIONS.containsKey(query.getOrDefault("state", ""));
        return "{\"code\":200,\"message\":\"ok\",\"result\":{\"isEmpty\":" + (signedIn ? 0 : 1)
                + ",\"title\":" + quote(GAME.getProperty("quit.title"))
                + ",\"empty_title\":" + quote(GAME.getProperty("quit.empty_title"))
                + ",\"list\":" + (signedIn ? GAME.getProperty("quit.items") : "[]")
                + ",\"left_button\":" + GAME.getProperty("quit.left")
                + ",\"right_button\":" + GAME.getProperty("quit.right") + "}}";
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

    /**
     * The operator one-key login: the auth page's info, the game's one-key settings, and the
     * exchange of an operator's token for the account of its phone number.
     */
    static String oneKey(String path, Map<String, String> query) {
        if (path.equals("/openapiv2/onekey-index.html")) {
            StringBuilder links = new StringBuilder("[");
            for (String link : GAME.getProperty("onekey.links", "").split(",")) {
                String[] nameUrl = link.split("\\|");
                if (nameUrl.length == 2) {
                    if (links.length() > 1) links.append(',');
                    links.append("{\"name\":").append(quote(nameUrl[0])).append(",\"url\":").append(quote(nameUrl[1])).append('}');
                }
            }
            return "{\"code\":200,\"message\":\"ok\",\"result\":{\"title\":" + quote(GAME.getProperty("onekey.title"))
                    + ",\"links\":" + links.append(']')
                    + ",\"primary_link\":" + quote(GAME.getProperty("onekey.primary_link"))
                    + ",\"secondary_link\":" + quote(GAME.getProperty("onekey.secondary_link")) + "}}";
        }
        if (path.equals("/openapiv2/onekey-config.html")) {
            return oneKeyConfig(query.getOrDefault("client_id", ""));
        }
        if (path.equals("/openapiv2/onekey-login.html")) {
            return oneKeyLogin(query);
        }
        return null;
    }

    /**
     * The providers to try in turn (from game.properties) and each service's keys for the game,
     * made from its client id; the token exchange is onekey-login.
     */
    static String oneKeyConfig(String clientId) {
        if (clientId.isEmpty()) {
            return "{\"code\":401,\"message\":\"missing client_id\"}";
        }
        StringBuilder p3rds = new StringBuilder("[");
        for (String p3rd : GAME.getProperty("onekey.p3rd", "").split(";")) {
            if (p3rds.length() > 1) p3rds.append(',');
            p3rds.append('{');
            for (String operatorType : p3rd.split(",")) {
                String[] pair = operatorType.split(":");
                if (p3rds.charAt(p3rds.length() - 1) != '{') p3rds.append(',');
                p3rds.append(quote(pair[0])).append(':').append(quote(pair[1]));
            }
            p3rds.append('}');
        }
        String api = quote("https://m.gameapi.example/openapiv2/onekey-login.html");
        return "{\"code\":200,\"message\":\"ok\",\"result\":{\"p3rd\":" + p3rds.append(']')
                + ",\"cmcc\":{\"app_id\":" + quote("cm-" + clientId) + ",\"app_key\":" + quote(md5("cmcc" + clientId))
                + ",\"api\":" + api + "},\"tianyi\":{\"app_key\":" + quote("ct-" + clientId)
                + ",\"app_secret\":" + quote(md5("tianyi" + clientId)) + ",\"api\":" + api + "}}}";
    }

    /**
     * China Mobile sends accessToken, China Telecom accessCode and authCode; either is signed
     * (the MD5 of the fields joined in order). The operator's token ("cmcc:number:nonce" or
     * "tianyi:number:nonce", base64url) gives the phone number: its one account signs in (code
     * 100), or, when it has several and no username was sent, the list comes back to choose from
     * (code 100001) and the choice is sent again with the same token.
     */
    static String oneKeyLogin(Map<String, String> q) {
        boolean cm = q.containsKey("accessToken");
        String token = cm ? q.get("accessToken") : q.getOrDefault("authCode", "");
        String signed = (cm ? token : q.getOrDefault("accessCode", "") + token) + q.getOrDefault("clientId", "")
                + q.getOrDefault("packageName", "") + q.getOrDefault("service", "") + q.getOrDefault("username", "");
        if (!md5(signed).equals(q.get("sign"))) {
            return "{\"code\":403,\"message\":\"签名错误\"}";
        }
        String[] parts;
        try {
            parts = new String(Base64.getUrlDecoder().decode(token), StandardCharsets.UTF_8).split(":");
        } catch (IllegalArgumentException e) {
            parts = new String[0];
        }
        if (parts.length != 3 || !parts[0].equals(cm ? "cmcc" : "tianyi")) {
            return "{\"code\":401,\"message\":\"运营商token无效\"}";
        }
        String phone = parts[1];
        boolean[] registered = {false};
        List<String[]> users = PHONE_USERS.computeIfAbsent(phone, number -> {
            List<String[]> made = new ArrayList<>();
            for (String user : GAME.getProperty("onekey.phone." + number, "").split(",")) {
                if (!user.isEmpty()) made.add(user.split(":"));
            }
            if (made.isEmpty()) {
                registered[0] = true;
                // A new number's uid is made from the number rather than assigned. For example,
                // 13900001234 % 100000000 = 1234, so its uid is 100001234, its username is
                // m13900001234, and its nick is 用户 followed by 1234.
                made.add(new String[]{String.valueOf(100000000L + Long.parseLong(number) % 100000000L),
                        "m" + number, "用户" + number.substring(number.length() - 4)});
            }
            return made;
        });
        String username = q.getOrDefault("username", "");
        String[] account = null;
        for (String[] user : users) {
            if (user[1].equals(username)) account = user;
        }
        if (account == null && !username.isEmpty()) {
            return "{\"code\":404,\"message\":\"该手机号没有这个账号\"}";
        }
        if (account == null && users.size() > 1) {
            StringBuilder data = new StringBuilder("[");
            for (String[] user : users) {
                if (data.length() > 1) data.append(',');
                data.append("{\"uid\":").append(quote(user[0])).append(",\"username\":").append(quote(user[1]))
                        .append(",\"nick\":").append(quote(user[2])).append(",\"loginTime\":\"").append(System.currentTimeMillis() / 1000)
                        .append("\",\"sface\":").append(quote("https://www.sdkvendor.example/avatar/" + user[0] + ".png")).append('}');
            }
            String masked = phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4);
            return "{\"code\":100001,\"message\":\"请选择要登录的账号\",\"result\":{\"phone\":" + quote(masked)
                    + ",\"data\":" + data.append(']') + "}}";
        }
        if (account == null) {
            account = users.get(0);
        }
        String refreshToken = "rt-" + UUID.randomUUID();
        REFRESH_TOKENS.put(refreshToken, account);
        return "{\"code\":100,\"message\":\"登录成功\",\"result\":{\"uid\":" + quote(account[0])
                + ",\"accessToken\":" + quote("at-" + UUID.randomUUID()) + ",\"refreshToken\":" + quote(refreshToken)
                + ",\"register\":" + (registered[0] ? 1 : 0) + "}}";
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : java.security.MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The game's upgrade server: check-upgrade answers the newest version registered for the
     * game key (the SDK's User-Agent ends with "(game key)") when it is newer than the sent
     * versioncode, with its apk and, when the sent md5File is the md5 of the registered patch
     * source, a patch from that source to the apk; /upgrade/NAME serves those files (with Range).
     */
    static void upgrade(HttpExchange exchange, String path, Map<String, String> query) throws IOException {
        String gameKey = gameKeyOf(exchange);
        if (path.equals("/openapiv2/check-upgrade.html")) {
            byte[] json = checkUpgrade(gameKey, query).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, json.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(json);
            }
            return;
        }
        byte[] file = path.startsWith("/upgrade/") ? upgradeFile(path.substring("/upgrade/".length())) : null;
        if (file == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String range = exchange.getRequestHeaders().getFirst("Range");
        // Only an open range of the form "bytes=N-" is honoured. Any other Range header, such as
        // "bytes=0-99" or several ranges, gets the whole file with status 200.
        int from = range != null && range.matches("bytes=\\d+-") ? Integer.parseInt(range.replaceAll("\\D", "")) : 0;
        if (from >= file.length && from > 0) {
            exchange.sendResponseHeaders(416, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        if (from > 0) {
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (file.length - 1) + "/" + file.length);
        }
        exchange.sendResponseHeaders(from > 0 ? 206 : 200, file.length - from);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(file, from, file.length - from);
        }
    }

    /** The game a request comes from: the SDK's User-Agent ends with "(game key)". */
    static String gameKeyOf(HttpExchange exchange) {
        java.util.regex.Matcher agent = java.util.regex.Pattern.compile("\\(([^()]*)\\)\\s*$")
                .matcher(String.valueOf(exchange.getRequestHeaders().getFirst("User-Agent")));
        return agent.find() ? agent.group(1) : "";
    }

    static String checkUpgrade(String gameKey, Map<String, String> query) throws IOException {
        if (GAME.getProperty("game." + gameKey + ".id") == null) {
            return "{\"code\":610,\"message\":\"unknown game\"}";
        }
        String key = "upgrade." + gameKey + ".";
        String apk = GAME.getProperty(key + "apk");
        int sent;
        try {
            sent = Integer.parseInt(query.getOrDefault("versioncode", "0"));
        } catch (NumberFormatException e) {
            sent = 0;
        }
        if (apk == null || sent >= Integer.parseInt(GAME.getProperty(key + "versioncode"))) {
            return "{\"code\":10501,\"message\":\"当前已是最新版本\"}";
        }
        byte[] apkBytes = upgradeFile(apk);
        String patchUrl = "", patchMd5 = "";
        long patchBytes = 0;
        byte[] source = upgradeFile(GAME.getProperty(key + "patch_source", ""));
        byte[] patch = upgradeFile(apk + ".patch");
        if (source != null && patch != null && md5(source).equals(query.get("md5File"))) {
            patchUrl = "https://m.upgrade-api.example/upgrade/" + apk + ".patch";
            patchMd5 = md5(patch);
            patchBytes = patch.length;
        }
        return "{\"code\":200,\"message\":\"ok\",\"result\":{\"id\":" + quote(gameKey + "-" + GAME.getProperty(key + "versioncode"))
                + ",\"version\":" + quote(GAME.getProperty(key + "version"))
                + ",\"versioncode\":" + GAME.getProperty(key + "versioncode")
                + ",\"dateline\":" + GAME.getProperty(key + "dateline")
                + ",\"is_compel\":" + quote(GAME.getProperty(key + "is_compel", "0"))
                + ",\"applog\":" + quote(GAME.getProperty(key + "applog", "")).replace("\r", "\\r").replace("\n", "\\n")
                + ",\"packag\":" + quote(GAME.getProperty(key + "package"))
                + ",\"md5_file\":" + quote(md5(apkBytes))
                + ",\"size\":" + quote(String.format("%.1fM", apkBytes.length / 1048576f))
                + ",\"size_byte\":" + apkBytes.length
                + ",\"downurl\":" + quote("https://m.upgrade-api.example/upgrade/" + apk)
                + ",\"patch\":" + quote(patchUrl)
                + ",\"patchSize\":" + quote(String.format("%.1fM", patchBytes / 1048576f))
                + ",\"patchSizeByte\":" + patchBytes
                + ",\"patchMd5\":" + quote(patchMd5)
                + ",\"config\":{\"alt_url\":" + quote(GAME.getProperty(key + "alt_url", ""))
                + ",\"game_box_only\":" + GAME.getProperty(key + "game_box_only", "0")
                + ",\"game_box_show\":" + GAME.getProperty(key + "game_box_show", "0") + "}}}";
    }

    /** The patches made so far, by the apk's name. */
    static final Map<String, byte[]> PATCHES = new ConcurrentHashMap<>();

    /**
     * A file of stubs/server/upgrade; NAME.patch is the patch from the patch source registered
     * for the apk NAME to it, made on first use. Null when there is none.
     */
    static byte[] upgradeFile(String name) throws IOException {
        if (name.isEmpty() || name.contains("/") || name.contains("..")) {
            return null;
        }
        if (!name.endsWith(".patch")) {
            java.io.File file = new java.io.File("stubs/server/upgrade", name);
            return file.isFile() ? java.nio.file.Files.readAllBytes(file.toPath()) : null;
        }
        String apk = name.substring(0, name.length() - ".patch".length());
        for (String property : GAME.stringPropertyNames()) {
            if (property.startsWith("upgrade.") && property.endsWith(".apk") && GAME.getProperty(property).equals(apk)) {
                byte[] source = upgradeFile(GAME.getProperty(property.replaceFirst("\\.apk$", ".patch_source"), ""));
                byte[] target = upgradeFile(apk);
                if (source != null && target != null) {
                    try {
                        return PATCHES.computeIfAbsent(apk, a -> makePatch(source, target));
                    } catch (RuntimeException e) {
                        System.out.println("no patch for " + apk + ": " + e);
                        return null;
                    }
                }
            }
        }
        return null;
    }

    /**
     * A VCDIFF patch made with the vcdiff-core library, the app's own patch library, loaded from
     * the local Maven repository (this server runs without a class path).
     */
    static byte[] makePatch(byte[] source, byte[] target) {
        try {
            java.nio.file.Path repo = java.nio.file.Paths.get(System.getProperty("user.home"), ".m2", "repository");
            // Only vcdiff-core 0.1.1 at this path, together with the first slf4j-api 1.7.x jar
            // found, is used. Without them, makePatch throws and upgradeFile serves no patch.
            java.nio.file.Path vcdiff = repo.resolve("com/davidehrmann/vcdiff/vcdiff-core/0.1.1/vcdiff-core-0.1.1.jar");
            java.nio.file.Path slf4j;
            try (java.util.stream.Stream<java.nio.file.Path> jars = java.nio.file.Files.walk(repo.resolve("org/slf4j/slf4j-api"))) {
                slf4j = jars.filter(p -> p.getFileName().toString().matches("slf4j-api-1\\.7\\.\\d+\\.jar")).findFirst().get();
            }
            ClassLoader loader = new java.net.URLClassLoader(new java.net.URL[]{vcdiff.toUri().toURL(), slf4j.toUri().toURL()},
                    StubServer.class.getClassLoader());
            Class<?> builderClass = loader.loadClass("com.davidehrmann.vcdiff.VCDiffEncoderBuilder");
            Object builder = builderClass.getMethod("builder").invoke(null);
            builder = builderClass.getMethod("withDictionary", byte[].class).invoke(builder, (Object) source);
            Object encoder = builderClass.getMethod("buildSimple").invoke(builder);
            java.io.ByteArrayOutputStream patch = new java.io.ByteArrayOutputStream();
            encoder.getClass().getMethod("encode", byte[].class, Object.class).invoke(encoder, target, patch);
            return patch.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : java.security.MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static synchronized void logStat(String path, Map<String, String> query) throws IOException {
        try (Writer out = new FileWriter("target/stub-stats.log", true)) {
            out.write(path + " " + query + "\n");
        }
    }

    /** The players (uids) who became real-named here (the real-name page or form). */
    static final java.util.Set<String> REAL_NAMED = ConcurrentHashMap.newKeySet();
    /** The players (uids) who passed a face verification here. */
    static final java.util.Set<String> FACE_VERIFIED = ConcurrentHashMap.newKeySet();
    /** The face verification orders given arguments, each {uid, result}: result empty until uploaded. */
    static final Map<String, String[]> FV_ORDERS = new ConcurrentHashMap<>();
    /** The phones players bound here, by uid. */
    static final Map<String, String> BOUND_PHONES = new ConcurrentHashMap<>();
    /** The play-time popups each session has seen, as state:key (each is shown once). */
    static final java.util.Set<String> ANTI_SHOWN = ConcurrentHashMap.newKeySet();

    /**
     * The real-name, anti-addiction, face verification and phone binding paths of the game's
     * server, for the signed-in player of the request's state.
     */
    static String realNameAndAnti(String host, String path, Map<String, String> q) {
        String state = q.getOrDefault("state", "");
        String[] account = SESSIONS.get(state);
        if (host.equals("api.operate.example") && path.equals("/openapiv2/flex-index.html")) {
            return account == null ? "{\"code\":401,\"message\":\"登录已失效，请重新登录\"}" : flexIndex(account, state);
        }
        if (host.equals("api.sdk-host.example") && path.equals("/openapiv2/oauth-realname.html")) {
            return oauthRealName(account, q);
        }
        if (!host.equals("m.api.example")) {
            return null;
        }
        switch (path) {
            case "/openapiv2/realname-page.html":
                return realNamePage();
            case "/openapiv2/bindPhone-page.html":
                return bindPhonePage();
            case "/openapiv2/faceVerify-args.html":
                return faceVerifyArgs(q);
            case "/openapiv2/faceVerify-upload.html":
                return faceVerifyUpload(q);
            case "/openapiv2/faceVerify-query.html":
                return faceVerifyQuery(q);
            default:
                break;
        }
        if (!path.startsWith("/openapiv2/realname-") && !path.startsWith("/openapiv2/anti-")
                && !path.startsWith("/openapiv2/faceVerify-") && !path.startsWith("/openapiv2/bindPhone-")) {
            return null;
        }
        if (account == null) {
            return "{\"code\":401,\"message\":\"登录已失效，请重新登录\"}";
        }
        switch (path) {
            case "/openapiv2/realname-submit.html": {
                String name = q.getOrDefault("real_name", "").trim();
                if (name.isEmpty() || !q.getOrDefault("id_number", "").matches("\\d{17}[\\dXx]")) {
                    return "{\"code\":400,\"message\":\"请填写正确的姓名和身份证号\"}";
                }
                REAL_NAMED.add(account[0]);
                return "{\"code\":200,\"message\":\"实名认证成功\"}";
            }
            case "/openapiv2/realname-minorPrompt.html":
                return "{\"code\":200,\"message\":\"ok\",\"result\":{\"title\":\"未成年人提示\",\"message\":"
                        + "\"您填写的身份信息为未成年人，将受到防沉迷限制，确认提交吗？\",\"confirm\":\"确认提交\",\"cancel\":\"返回修改\"}}";
            case "/openapiv2/anti-check.html":
                return antiCheck(account, state, "1".equals(q.get("login")));
            case "/openapiv2/faceVerify-popup.html":
                return faceVerifyPopup(account, q.getOrDefault("key", ""), q.getOrDefault("type", ""));
            case "/openapiv2/bindPhone-state.html": {
                String phone = boundPhone(account);
                return "{\"code\":200,\"message\":" + (phone.isEmpty() ? "\"未绑定手机\"" : "\"已绑定手机\"")
                        + ",\"result\":{\"bound\":" + !phone.isEmpty() + ",\"phone\":"
                        + quote(phone.length() == 11 ? phone.substring(0, 3) + "****" + phone.substring(7) : phone)
                        + ",\"bind_url\":\"https://m.api.example/openapiv2/bindPhone-page.html\"}}";
            }
            case "/openapiv2/bindPhone-submit.html": {
                String phone = q.getOrDefault("phone", "");
                if (!phone.matches("1\\d{10}")) {
                    return "{\"code\":400,\"message\":\"请填写正确的手机号\"}";
                }
                BOUND_PHONES.put(account[0], phone);
                return "{\"code\":200,\"message\":\"绑定成功\"}";
            }
            default:
                return null;
        }
    }

    static boolean isRealNamed(String[] account) {
        return REAL_NAMED.contains(account[0])
                || java.util.Arrays.asList(GAME.getProperty("realname.done", "").split(",")).contains(account[1]);
    }

    static String boundPhone(String[] account) {
        return BOUND_PHONES.getOrDefault(account[0], GAME.getProperty("phone." + account[1], ""));
    }

    /**
     * The real-name dialog (OperateApi.authenticate): passed (status 1) for a real-named player;
     * a config without buttons for the players of flex.no_config; else the dialog with the
     * real-name page, the phone page and a skip button.
     */
    static String flexIndex(String[] account, String state) {
        if (isRealNamed(account)) {
            return "{\"code\":200,\"message\":\"ok\",\"result\":{\"status\":1}}";
        }
        String config = "\"title\":\"实名认证\",\"content\":"
                + quote("根据国家防沉迷规定，游戏用户需完成实名认证。<a href=\"https://m.api.example/anti/rules.html\">了解详情</a>");
        if (java.util.Arrays.asList(GAME.getProperty("flex.no_config", "").split(",")).contains(account[1])) {
            return "{\"code\":200,\"message\":\"ok\",\"result\":{\"status\":0,\"config\":{" + config + "}}}";
        }
        return "{\"code\":200,\"message\":\"ok\",\"result\":{\"status\":0,\"config\":{" + config
                + ",\"tips\":\"实名信息仅用于防沉迷认证\""
                + ",\"btn_skip\":{\"name\":\"暂不认证\",\"func\":\"skip\"},\"btn_x\":{\"name\":\"\",\"func\":\"close\"}"
                + ",\"buttons\":[{\"name\":\"去实名\",\"func\":\"link\",\"url\":[{\"type\":\"idcard\",\"value\":"
                + quote("https://m.api.example/openapiv2/realname-page.html?state=" + state) + "}]}]"
                + ",\"other_link\":{\"name\":\"绑定手机\",\"func\":\"link\",\"url\":[{\"type\":\"phone\",\"value\":"
                + quote("https://m.api.example/openapiv2/bindPhone-page.html?state=" + state) + "}]}}}}";
    }

    /** The real-name form: its fields come encrypted with the game's key, which this stand-in does not know. */
    static String oauthRealName(String[] account, Map<String, String> q) {
        if (account == null) {
            return "{\"code\":401,\"message\":\"登录已失效，请重新登录\"}";
        }
        if (q.getOrDefault("real_name", "").isEmpty() || q.getOrDefault("id_serial", "").isEmpty()) {
            return "{\"code\":400,\"message\":\"实名信息缺失，无法认证\"}";
        }
        return "{\"code\":400,\"message\":\"实名信息无法解密\"}";
    }

    /** The real-name page: its form binds the id card, then tells the SDK (bindIdCardCallback). */
    static String realNamePage() {
        return "<!DOCTYPE html><html><head><meta charset='utf-8'><title>实名认证</title></head><body>"
                + "<input id='n' placeholder='真实姓名'><input id='i' placeholder='身份证号'>"
                + "<button onclick='submitForm()'>提交</button><p id='m'></p><script>"
                + "function submitForm(){var x=new XMLHttpRequest();x.open('POST','realname-submit.html');"
                + "x.setRequestHeader('Content-Type','application/x-www-form-urlencoded');"
                + "x.onload=function(){var r=JSON.parse(x.responseText);"
                + "if(r.code==200){bindIdCardCallback.onResult(0,r.message);}"
                + "else{document.getElementById('m').textContent=r.message;}};"
                + "x.send('state='+encodeURIComponent(new URLSearchParams(location.search).get('state'))"
                + "+'&real_name='+encodeURIComponent(document.getElementById('n').value)"
                + "+'&id_number='+encodeURIComponent(document.getElementById('i').value));}"
                + "</script></body></html>";
    }

    /** The phone page: its form binds the phone, then tells the SDK (bindPhoneCallback, code 2). */
    static String bindPhonePage() {
        return "<!DOCTYPE html><html><head><meta charset='utf-8'><title>绑定手机</title></head><body>"
                + "<input id='p' placeholder='手机号'><button onclick='bind()'>绑定</button><p id='m'></p><script>"
                + "function bind(){var x=new XMLHttpRequest();x.open('POST','bindPhone-submit.html');"
                + "x.setRequestHeader('Content-Type','application/x-www-form-urlencoded');"
                + "x.onload=function(){var r=JSON.parse(x.responseText);"
                + "if(r.code==200){bindPhoneCallback.onResult(2,r.message);}"
                + "else{document.getElementById('m').textContent=r.message;}};"
                + "x.send('state='+encodeURIComponent(new URLSearchParams(location.search).get('state'))"
                + "+'&phone='+encodeURIComponent(document.getElementById('p').value));}"
                + "</script></body></html>";
    }

    /**
     * The anti-addiction check: the popups of game.properties' anti.login.<username> at login,
     * or of anti.play.<username> at a play-time check (once a session); real-named players see no
     * visitor or real-name popups, face-verified ones no face verification.
     */
    static String antiCheck(String[] account, String state, boolean login) {
        String first = GAME.getProperty("anti." + (login ? "login." : "play.") + account[1], "");
        if (!login && !first.isEmpty() && !ANTI_SHOWN.add(state + ":" + first)) {
            first = "";
        }
        if (isRealNamed(account) && (first.equals("tip") || first.equals("visitor") || first.equals("info"))
                || FACE_VERIFIED.contains(account[0]) && first.startsWith("fv")) {
            first = "";
        }
        String result = "\"next_check\":" + GAME.getProperty("anti.next_check", "60");
        if (!first.isEmpty()) {
            result += ",\"user_info\":{\"show\":" + quote(first) + ",\"popups\":" + antiPopups(account) + "}";
        }
        return "{\"code\":200,\"message\":\"ok\",\"result\":{" + result + "}}";
    }

    /** The stand-in's anti-addiction popups by key; the face verification's detect parameter names the player. */
    static String antiPopups(String[] account) {
        String rules = "{\"id\":0,\"link\":\"\",\"title\":\"防沉迷规则\",\"url\":\"https://m.api.example/anti/rules.html\"}";
        String detect = quote("fvd:" + account[0]);
        return "{\"tip\":{\"kind\":\"tip\",\"title\":\"温馨提示\",\"message\":\"您当前为游客身份，游客每日仅可体验 1 小时。\","
                + "\"button\":\"我知道了\",\"next_key\":\"visitor\"},"
                + "\"visitor\":{\"kind\":\"visitor\",\"title\":\"游客模式\",\"message\":\"根据国家规定，游客每日仅可体验 1 小时，实名认证后可继续游戏。\","
                + "\"positive\":{\"type\":\"new_popups\",\"show_key\":\"info\",\"text\":\"去实名\"},"
                + "\"negative\":{\"type\":\"exit_popup\",\"text\":\"继续体验\"}},"
                + "\"info\":{\"kind\":\"info\",\"title\":\"实名认证\",\"message\":\"根据国家防沉迷规定，请填写您的真实姓名和身份证号。\","
                + "\"positive\":{\"type\":\"switch_account\",\"text\":\"切换账号\"},"
                + "\"negative\":{\"type\":\"exit_game\",\"text\":\"退出游戏\"}},"
                + "\"aga\":{\"kind\":\"aga\",\"title\":\"健康游戏提示\",\"message\":\"您今日的游戏时间已达上限，请注意休息。\","
                + "\"router\":" + rules + ",\"positive\":{\"type\":\"exit_game\",\"text\":\"退出游戏\"},"
                + "\"negative\":{\"type\":\"go_to_gamebox\",\"text\":\"去游戏盒\"}},"
                + "\"login_tip\":{\"kind\":\"login_tip\",\"id_card\":{\"number\":\"110101********0011\"},"
                + "\"notice\":{\"visible\":true,\"text\":\"您的实名信息正在人工审核中\"},\"headline\":\"实名信息审核中\","
                + "\"subtitle\":\"审核期间可正常游戏\",\"id_status\":1,\"desc\":\"审核结果将在 1-3 个工作日内通知您\","
                + "\"primary\":{\"text\":\"人工审核\",\"url\":\"\",\"url_format\":\"https://m.api.example/anti/manual.html?uid=%s&token=%s&game=%s\"},"
                + "\"secondary\":{\"text\":\"意见反馈\",\"url\":\"https://my.sdk-host.example/feedback/index.html?from=anti\",\"url_format\":\"\"},"
                + "\"tip\":{\"text\":\"非大陆身份证？\",\"url\":\"\",\"url_format\":\"https://m.api.example/anti/foreign.html?uid=%s&token=%s&game=%s\"},"
                + "\"footer\":{\"text\":\"实名信息仅用于防沉迷认证\",\"url\":\"\",\"url_format\":\"\"},\"dim_amount\":0.6,"
                + "\"positive\":{\"type\":\"exit_popup\",\"text\":\"进入游戏\"},\"negative\":{\"type\":\"exit_game\",\"text\":\"退出游戏\"}},"
                + "\"bubble\":{\"kind\":\"bubble\",\"message\":\"您今日已游戏 1 小时，<a href=\\\"https://m.api.example/anti/rules.html\\\">查看规则</a>\","
                + "\"button\":{\"type\":\"go_to_gamebox\",\"text\":\"去游戏盒\"},\"router\":" + rules + "},"
                + "\"fv\":{\"kind\":\"fv\",\"title\":\"人脸识别验证\",\"message\":\"为保障账号安全，请完成人脸识别后进入游戏。\","
                + "\"positive\":{\"type\":\"face_detect\",\"extra\":" + detect + ",\"text\":\"开始验证\"},"
                + "\"negative\":{\"type\":\"switch_account\",\"text\":\"切换账号\"},\"close\":{\"type\":\"exit_game\"},"
                + "\"link\":{\"type\":\"new_popups\",\"show_key\":\"fv_narrative\",\"text\":\"为什么要人脸识别？\"},"
                + "\"service\":{\"url\":\"https://m.api.example/service/index.html\"}},"
                + "\"fv_narrative\":{\"kind\":\"narrative\",\"title\":\"为什么要人脸识别？\","
                + "\"message\":\"根据国家防沉迷规定，需确认是账号实名本人在游戏。\","
                + "\"positive\":{\"type\":\"pop_back\",\"text\":\"返回\"},\"negative\":{\"type\":\"exit_game\",\"text\":\"退出游戏\"}},"
                + "\"fv_bubble\":{\"kind\":\"fv_bubble\",\"message\":\"请完成人脸识别验证\","
                + "\"action\":{\"type\":\"face_detect\",\"extra\":" + detect + ",\"text\":\"去验证\"}}}";
    }

    /**
     * The popup of a face verification's state (key) where it was asked for (type 1 login, 2 play,
     * 3 payment): passed goes on, failed offers another try, limit and maintain end it.
     */
    static String faceVerifyPopup(String[] account, String key, String type) {
        boolean pay = type.equals("3");
        String leave = pay ? "{\"type\":\"exit_popup\",\"text\":\"暂不支付\"}" : "{\"type\":\"exit_game\",\"text\":\"退出游戏\"}";
        String popup;
        switch (key) {
            case "success":
                popup = "\"title\":\"人脸识别成功\",\"message\":\"验证已通过。\",\"positive\":{\"type\":\"fv_exit_popup\",\"text\":"
                        + (pay ? "\"继续支付\"" : "\"进入游戏\"") + "}";
                break;
            case "fail":
                popup = "\"title\":\"人脸识别未通过\",\"message\":\"请确认是账号实名本人后重试。\",\"positive\":{\"type\":\"face_detect\",\"extra\":"
                        + quote("fvd:" + account[0]) + ",\"text\":\"重新验证\"},\"negative\":" + leave;
                break;
            case "limit":
                popup = "\"title\":\"验证次数已达上限\",\"message\":\"今日人脸识别次数已用完，请明天再试。\",\"positive\":" + leave;
                break;
            case "maintain":
                popup = "\"title\":\"人脸识别维护中\",\"message\":\"人脸识别正在维护，请稍后再试。\",\"positive\":{\"type\":\"fv_exit_popup\",\"text\":\"我知道了\"}";
                break;
            default:
                return "{\"code\":400,\"message\":\"unknown key\"}";
        }
        return "{\"code\":200,\"message\":\"ok\",\"result\":{" + popup
                + ",\"service\":{\"url\":\"https://m.api.example/service/index.html\"}}}";
    }

    /** The face SDK's arguments for a new order of a player (id_no) and a detect parameter the server gave (id_name). */
    static String faceVerifyArgs(Map<String, String> q) {
        String uid = q.getOrDefault("id_no", "");
        String order = q.getOrDefault("order_no", "");
        if (uid.isEmpty() || order.isEmpty() || !q.getOrDefault("id_name", "").equals("fvd:" + uid)) {
            return "{\"code\":400,\"message\":\"人脸识别参数有误\"}";
        }
        FV_ORDERS.put(order, new String[]{uid, ""});
        String nonce = UUID.randomUUID().toString().replace("-", "");
        return "{\"code\":200,\"message\":\"ok\",\"result\":{\"faceId\":" + quote("face-" + order) + ",\"agreementNo\":" + quote(order)
                + ",\"openApiAppId\":\"IDA-STUB\",\"openApiAppVersion\":\"1.0.0\",\"openApiNonce\":" + quote(nonce)
                + ",\"openApiUserId\":" + quote(uid) + ",\"openApiSign\":" + quote(md5(order + uid + nonce))
                + ",\"verifyMode\":\"GRADE\",\"keyLicence\":\"licence-stub\"}}";
    }

    /** How the face SDK's check of an order ended (result 200 passed); 201 for an order this server did not give. */
    static String faceVerifyUpload(Map<String, String> q) {
        String[] order = FV_ORDERS.get(q.getOrDefault("agreementNo", ""));
        if (order == null) {
            return "{\"code\":201,\"message\":\"订单不存在\"}";
        }
        order[1] = q.getOrDefault("result", "");
        if (order[1].equals("200")) {
            FACE_VERIFIED.add(order[0]);
        }
        return "{\"code\":200,\"message\":\"ok\"}";
    }

    /** The record of an order: 200 passed, 201 passed before, 404 no such order. */
    static String faceVerifyQuery(Map<String, String> q) {
        String orderNo = q.getOrDefault("order_no", "");
        String[] order = FV_ORDERS.get(orderNo);
        if (order == null) {
            return "{\"code\":404,\"message\":\"订单不存在\"}";
        }
        if (order[1].equals("200")) {
            return "{\"code\":200,\"message\":\"ok\",\"result\":{\"order_no\":" + quote(orderNo) + "}}";
        }
        if (FACE_VERIFIED.contains(order[0])) {
            return "{\"code\":201,\"message\":\"ok\",\"result\":{\"order_no\":" + quote(orderNo) + "}}";
        }
        return "{\"code\":400,\"message\":\"人脸识别未通过\"}";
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
            if (c == '\n' || c == '\r') {
                b.append(c == '\n' ? "\\n" : "\\r");
                continue;
            }
            if (c == '"' || c == '\\') b.append('\\');
            b.append(c);
        }
        return b.append('"').toString();
    }

    // ---- The pay server (pay.example): config, balance, coupons, orders and their status. ----

    /** The orders made, by order id: {uid, money, pay type, mark, coupon id, state (0 unpaid, 1 paid, 3 failed), message, time}. */
    static final Map<String, String[]> ORDERS = new ConcurrentHashMap<>();
    /** Each player's youbi balance, by uid, from pay.balance.UID at first use. */
    static final Map<String, Integer> BALANCES = new ConcurrentHashMap<>();
    /** The coupons each player holds, by uid, from pay.coupons.UID at first use; spent ones leave. */
    static final Map<String, List<String>> COUPONS = new ConcurrentHashMap<>();
    /** The players who answered the order captcha, for their next order. */
    static final java.util.Set<String> CAPTCHA_PASSED = ConcurrentHashMap.newKeySet();
    static final java.util.concurrent.atomic.AtomicLong ORDER_SEQ = new java.util.concurrent.atomic.AtomicLong(1000);

    /**
     * The pay server's paths; pay.html and recharge.html take the action in "ac". A request must
     * carry the state of a signed-in player (or that player's uid and access token).
     */
    static String pay(String path, Map<String, String> q) {
        String ac = q.getOrDefault("ac", "");
        switch (path) {
            case "/openapiv2/pay-index.html":
                return payIndex(q);
            case "/v3/netpay/ministat": {
                String[] order = ORDERS.get(q.getOrDefault("porder", ""));
                return order == null ? "0" : order[5];
            }
            case "/openapiv2/wechat-h5.html":
                return "<!DOCTYPE html><html><body><script>location.href='weixin://wap/pay?prepayid="
                        + q.getOrDefault("order", "") + "';</script></body></html>";
            case "/openapiv2/card-pay.html":
                if ("display".equals(ac)) {
                    return orderStatus(q.getOrDefault("order", ""));
                }
                return "<!DOCTYPE html><html><body><script>location.href="
                        + "'https://pay.example/openapiv2/card-pay.html?ac=display&order=" + q.getOrDefault("order", "")
                        + "';</script></body></html>";
            case "/openapiv2/pay.html":
                break;
            case "/openapiv2/recharge.html":
                return recharge(ac, q);
            default:
                return null;
        }
        if (ac.equals("config")) {
            return payConfig();
        }
        if (ac.equals("channel")) {
            return "{\"code\":200,\"message\":\"ok\",\"result\":{\"name\":\"\",\"tips\":"
                    + quote(GAME.getProperty("pay.channel_tips." + q.getOrDefault("pay_type", ""), "")) + "}}";
        }
        String uid = payUid(q);
        if (uid == null) {
            return ac.equals("amount") ? "{\"stat\":\"error\",\"msg\":\"登录已失效\"}"
                    : "{\"code\":401,\"message\":\"登录已失效，请重新登录\"}";
        }
        switch (ac) {
            case "amount":
                return "{\"stat\":\"success\",\"amount\":{\"u_avallable_amount\":" + balance(uid) + "}}";
            case "options":
                return "{\"code\":200,\"message\":\"ok\",\"result\":{\"level\":" + quote(String.valueOf(vipLevel(uid))) + "}}";
            case "coupons":
                return coupons(uid, parseInt(q.get("money")));
            case "coupon_flow": {
                String[] flow = GAME.getProperty("pay.coupon_flow." + uid, "").split("\\|");
                if (flow.length < 3) {
                    return "{\"code\":200,\"message\":\"ok\",\"result\":{\"enabled\":0}}";
                }
                return "{\"code\":200,\"message\":\"ok\",\"result\":{\"enabled\":1,\"source\":{\"code\":" + quote(flow[0])
                        + ",\"amount\":" + flow[1] + "},\"display\":{\"text\":" + quote(flow[2]) + "}}}";
            }
            case "status":
                return orderStatus(q.getOrDefault("order", ""));
            case "success_info":
                return successInfo(uid, q.getOrDefault("order", ""));
            case "obtain_coupon": {
                String id = q.getOrDefault("id", "");
                if (GAME.getProperty("pay.coupon." + id) == null) {
                    return "{\"code\":404,\"message\":\"优惠券不存在\"}";
                }
                List<String> held = heldCoupons(uid);
                synchronized (held) {
                    if (held.contains(id)) {
                        return "{\"code\":201,\"message\":\"已领取过该优惠券\"}";
                    }
                    held.add(id);
                }
                return "{\"code\":200,\"message\":\"领取成功\"}";
            }
            case "history": {
                StringBuilder list = new StringBuilder("[");
                for (Map.Entry<String, String[]> e : new java.util.TreeMap<>(ORDERS).descendingMap().entrySet()) {
                    String[] o = e.getValue();
                    if (!o[0].equals(uid)) continue;
                    list.append(list.length() > 1 ? "," : "").append("{\"order\":").append(quote(e.getKey()))
                            .append(",\"money\":").append(quote(o[1])).append(",\"time\":").append(quote(o[7]))
                            .append(",\"state\":").append(quote(o[5].equals("1") ? "已到账" : o[5].equals("3") ? "失败" : "未支付")).append('}');
                }
                return "{\"code\":200,\"message\":\"ok\",\"result\":{\"orders\":" + list.append(']') + "}}";
            }
            default:
                return null;
        }
    }

    /** The uid of the request's state, or of its uid and access token; null when neither signs in. */
    static String payUid(Map<String, String> q) {
        String[] account = SESSIONS.get(q.getOrDefault("state", ""));
        if (account != null) {
            return account[0];
        }
        for (Map.Entry<String, String[]> session : SESSIONS.entrySet()) {
            if (session.getValue()[0].equals(q.get("uid")) && ("at-" + md5(session.getKey())).equals(q.get("token"))) {
                return session.getValue()[0];
            }
        }
        return null;
    }

    static int parseInt(String s) {
        try {
            return Integer.parseInt(s == null ? "" : s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static int balance(String uid) {
        return BALANCES.computeIfAbsent(uid, u -> parseInt(GAME.getProperty("pay.balance." + u, "0")));
    }

    static List<String> heldCoupons(String uid) {
        return COUPONS.computeIfAbsent(uid, u -> {
            List<String> ids = new ArrayList<>();
            for (String id : GAME.getProperty("pay.coupons." + u, "").split(",")) {
                if (!id.isEmpty()) ids.add(id);
            }
            return java.util.Collections.synchronizedList(ids);
        });
    }

    /** The player's paid money in all, which is the VIP score. */
    static int paidMoney(String uid) {
        int paid = 0;
        for (String[] o : ORDERS.values()) {
            if (o[0].equals(uid) && o[5].equals("1")) paid += parseInt(o[1]);
        }
        return paid;
    }

    static int vipLevel(String uid) {
        return paidMoney(uid) / parseInt(GAME.getProperty("pay.vip.level_score", "100"));
    }

    /** A coupon of pay.coupon.ID (amount|min recharge|name|kind|label|period) as the SDK reads it. */
    static String couponJson(String id) {
        String[] c = GAME.getProperty("pay.coupon." + id, "").split("\\|", -1);
        return "{\"id\":" + quote(id) + ",\"amount\":" + c[0] + ",\"quota\":" + c[0] + ",\"min_recharge\":" + c[1]
                + ",\"name\":" + quote(c[2]) + ",\"kind\":" + c[3] + ",\"type\":" + c[3] + ",\"label\":" + quote(c[4])
                + ",\"icon_text\":" + quote(c[4]) + ",\"period\":" + quote(c[5]) + "}";
    }

    /** The player's coupons: usable for the money when it reaches their least recharge. */
    static String coupons(String uid, int money) {
        StringBuilder available = new StringBuilder("[");
        StringBuilder unavailable = new StringBuilder("[");
        for (String id : new ArrayList<>(heldCoupons(uid))) {
            String[] c = GAME.getProperty("pay.coupon." + id, "").split("\\|", -1);
            if (c.length < 6) continue;
            StringBuilder into = money >= parseInt(c[1]) ? available : unavailable;
            into.append(into.length() > 1 ? "," : "").append(couponJson(id));
        }
        return "{\"code\":200,\"message\":\"ok\",\"result\":{\"available\":" + available.append(']')
                + ",\"unavailable\":" + unavailable.append(']') + "}}";
    }

    static String payConfig() {
        StringBuilder channels = new StringBuilder("{");
        for (String id : GAME.getProperty("pay.channels", "").split(",")) {
            String[] c = GAME.getProperty("pay.channel." + id, "").split("\\|", -1);
            if (c.length < 5) continue;
            channels.append(channels.length() > 1 ? "," : "").append(quote(id)).append(":{\"sdk_name\":").append(quote(c[0]))
                    .append(",\"ico_url\":\"\",\"sdk_allow_money\":").append(quote(c[1]))
                    .append(",\"sdk_hand_money\":").append(quote(c[2])).append(",\"sdk_rank\":").append(c[3])
                    .append(",\"intro\":").append(quote(c[4])).append(",\"stat\":0,\"sdk_finish_time\":6}");
        }
        return "{\"code\":200,\"message\":\"ok\",\"result\":{\"pay\":{"
                + "\"game_union\":" + quote(GAME.getProperty("pay.game_union", ""))
                + ",\"pay_order_lifetime\":48,\"customer_tel\":" + quote(GAME.getProperty("pay.customer_tel", ""))
                + ",\"customer_qq\":" + quote(GAME.getProperty("pay.customer_qq", ""))
                + ",\"common_problem_url\":" + quote(GAME.getProperty("pay.common_problem_url", ""))
                + ",\"coupon_select_url\":" + quote(GAME.getProperty("pay.coupon_select_url", ""))
                + ",\"history_key\":\"pay\",\"virtual_recharge_switch\":0"
                + ",\"currency\":{\"channel\":\"0\",\"name\":\"游币\"}}"
                + ",\"channels\":" + channels.append('}')
                + ",\"channel_count\":" + GAME.getProperty("pay.channel_count", "0") + "}}";
    }

    /**
     * The pay index: the player signed in, and whether the game runs in the cloud (yun_game); a
     * player marked by pay.face_verify.UID gets that code: 11320 or 11321 with the face
     * verification popup (its face check names the player), 11323 with the intercept popup.
     */
    static String payIndex(Map<String, String> q) {
        String[] account = SESSIONS.get(q.getOrDefault("state", ""));
        if (account == null) {
            return "{\"code\":401,\"message\":\"登录已失效，请重新登录\"}";
        }
        String fv = GAME.getProperty("pay.face_verify." + account[0], "");
        if (fv.equals("11323")) {
            return "{\"code\":11323,\"message\":\"暂时无法支付\",\"result\":{\"content\":\"您今日的充值额度已达上限。\",\"tips\":\"\","
                    + "\"positive\":{\"type\":\"exit_popup\",\"text\":\"我知道了\"},\"negative\":{\"type\":\"\",\"text\":\"\"}}}";
        }
        if (!fv.isEmpty()) {
            return "{\"code\":" + fv + ",\"message\":\"支付前请完成人脸识别\",\"result\":{\"title\":\"人脸识别验证\","
                    + "\"message\":\"支付前请完成人脸识别。\",\"positive\":{\"type\":\"face_detect\",\"extra\":"
                    + quote("fvd:" + account[0]) + ",\"text\":\"开始验证\"},\"negative\":{\"type\":\"exit_game\",\"text\":\"退出游戏\"}}}";
        }
        boolean cloud = ("," + GAME.getProperty("pay.yun_game.uids", "") + ",").contains("," + account[0] + ",");
        return "{\"code\":200,\"message\":\"ok\",\"result\":{\"yun_game\":" + (cloud ? 1 : 0) + "}}";
    }

    /** An order's status as the SDK's parsers read it (stat, upstat, order_stat). */
    static String orderStatus(String orderId) {
        String[] o = ORDERS.get(orderId);
        if (o == null) {
            return "{\"stat\":\"error\",\"msg\":\"订单不存在\"}";
        }
        if (o[5].equals("3")) {
            return "{\"stat\":\"success\",\"upstat\":1,\"order_stat\":\"3\",\"msg\":" + quote(o[6]) + "}";
        }
        return "{\"stat\":\"success\",\"upstat\":" + (o[5].equals("1") ? 1 : 0) + ",\"order_stat\":" + quote(o[5]) + "}";
    }

    /** A paid order's success info: the coupons pay.success.obtained gives and pay.success.continue offers, and the VIP state. */
    static String successInfo(String uid, String orderId) {
        StringBuilder obtained = new StringBuilder("[");
        StringBuilder more = new StringBuilder("[");
        for (String id : GAME.getProperty("pay.success.obtained", "").split(",")) {
            if (id.isEmpty()) continue;
            String[] c = GAME.getProperty("pay.coupon." + id, "").split("\\|", -1);
            obtained.append(obtained.length() > 1 ? "," : "").append("{\"id\":").append(quote(id)).append(",\"amount\":")
                    .append(quote(c[0])).append(",\"min_recharge\":").append(quote(c[1])).append(",\"title\":").append(quote(c[2]))
                    .append(",\"period\":").append(quote(c[5])).append(",\"type\":").append(c[3])
                    .append(",\"button\":{\"text\":\"去使用\",\"obtained\":0,\"action\":\"exit\"}}");
        }
        for (String id : GAME.getProperty("pay.success.continue", "").split(",")) {
            if (id.isEmpty()) continue;
            String[] c = GAME.getProperty("pay.coupon." + id, "").split("\\|", -1);
            boolean held = heldCoupons(uid).contains(id);
            more.append(more.length() > 1 ? "," : "").append("{\"id\":").append(quote(id)).append(",\"amount\":")
                    .append(quote(c[0])).append(",\"min_recharge\":").append(quote(c[1])).append(",\"title\":").append(quote(c[2]))
                    .append(",\"period\":").append(quote(c[5])).append(",\"type\":").append(c[3])
                    .append(",\"button\":{\"text\":").append(quote(held ? "去使用" : "领取")).append(",\"obtained\":")
                    .append(held ? 0 : 1).append(",\"action\":").append(quote(held ? "exit" : "get_at_sdk")).append("}}");
        }
        int score = paidMoney(uid);
        int levelScore = parseInt(GAME.getProperty("pay.vip.level_score", "100"));
        return "{\"code\":200,\"message\":\"ok\",\"result\":{\"order\":" + quote(orderId) + ",\"coupons\":{"
                + "\"obtained_title\":" + quote(obtained.length() > 1 ? "已到账优惠券" : "") + ",\"obtained\":" + obtained.append(']')
                + ",\"continue_title\":" + quote(more.length() > 1 ? "再来一单可用" : "") + ",\"continue\":" + more.append(']')
                + "},\"ad\":{\"hidden\":1},\"vip\":{\"score\":" + score + ",\"need_score\":" + ((score / levelScore + 1) * levelScore)
                + ",\"level_name\":" + quote("VIP" + score / levelScore) + ",\"upgrade_state\":0,\"tip\":\"\",\"alt_tip\":\"\"}}}";
    }

    /**
     * Orders (ac=api, by pay type; ac=coupon; ac=exchange for youbi) and the order captcha
     * (ac=checkcap; ac=captcha is an image, see payCaptcha). An order of pay.captcha_money or
     * more asks for the captcha first; a mark the player already paid is refused.
     */
    static String recharge(String ac, Map<String, String> q) {
        String uid = payUid(q);
        if (uid == null) {
            return "{\"stat\":\"error\",\"msg\":\"登录已失效，请重新登录\"}";
        }
        if (ac.equals("checkcap")) {
            if (GAME.getProperty("pay.captcha_answer", "").equals(q.get("captcha"))) {
                CAPTCHA_PASSED.add(uid);
                return "{\"stat\":\"success\"}";
            }
            return "{\"stat\":\"error\",\"msg\":\"验证码错误\"}";
        }
        int money = parseInt(q.get("pay_money"));
        String mark = q.getOrDefault("mark", "");
        for (String[] o : ORDERS.values()) {
            if (o[0].equals(uid) && o[3].equals(mark) && o[5].equals("1")) {
                return "{\"stat\":\"mark_repeat\",\"msg\":\"订单号重复\"}";
            }
        }
        if (money >= parseInt(GAME.getProperty("pay.captcha_money", "1000")) && !CAPTCHA_PASSED.remove(uid)) {
            return "{\"stat\":\"request_unusual\",\"msg\":\"请输入验证码\"}";
        }
        String couponId = q.getOrDefault("coupon_id", "");
        int discount = 0;
        if (!couponId.isEmpty()) {
            String[] c = GAME.getProperty("pay.coupon." + couponId, "").split("\\|", -1);
            if (c.length < 6 || !heldCoupons(uid).contains(couponId) || money < parseInt(c[1])) {
                return "{\"stat\":\"error\",\"msg\":\"优惠券不可用\"}";
            }
            discount = parseInt(c[0]);
        }
        String payType = q.getOrDefault("pay_type", "");
        String id = "P" + ORDER_SEQ.incrementAndGet();
        String[] order = {uid, String.valueOf(money), payType, mark, couponId, "0", "",
                new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(new java.util.Date())};
        switch (ac) {
            case "coupon":
                if (discount < money) {
                    return "{\"stat\":\"error\",\"msg\":\"优惠券不足以支付该订单\"}";
                }
                paid(order, id);
                return "{\"stat\":\"success\",\"order\":" + quote(id) + "}";
            case "exchange": {
                int cost = Math.max(0, money - discount);
                synchronized (BALANCES) {
                    if (balance(uid) < cost) {
                        return "{\"stat\":\"error\",\"msg\":\"游币余额不足\"}";
                    }
                    BALANCES.put(uid, balance(uid) - cost);
                }
                paid(order, id);
                return "{\"stat\":\"success\",\"ordernum\":" + quote(id) + ",\"order\":" + quote(id) + ",\"upstat\":1,\"order_stat\":\"1\"}";
            }
            case "api":
                break;
            default:
                return "{\"stat\":\"error\",\"msg\":\"unknown ac\"}";
        }
        ORDERS.put(id, order);
        if (payType.equals("77")) {
            String params = "partner=\"2088000000000000\"&out_trade_no=\"" + id + "\"&subject=\"" + q.getOrDefault("subject", "")
                    + "\"&total_fee=\"" + (money - discount) + "\"";
            return "{\"stat\":\"success\",\"order\":" + quote(id) + ",\"params\":" + quote(params)
                    + ",\"sign\":" + quote(md5(params)) + "}";
        }
        if (payType.equals("54") || payType.equals("55")) {
            return "{\"stat\":\"success\",\"order\":" + quote(id) + ",\"url\":"
                    + quote("https://pay.example/openapiv2/wechat-h5.html?order=" + id) + "}";
        }
        if (GAME.getProperty("pay.card_channel." + payType) != null) {
            // A registered card (pay.card.SERIAL=password|value) worth the money pays; any other fails.
            String[] card = GAME.getProperty("pay.card." + q.getOrDefault("kastr", ""), "").split("\\|");
            if (card.length == 2 && card[0].equals(q.get("kapwd")) && parseInt(card[1]) >= money - discount) {
                paid(order, id);
            } else {
                order[5] = "3";
                order[6] = "卡号或卡密错误，或面额不足";
            }
            return "{\"stat\":\"success\",\"order\":" + quote(id) + ",\"url\":"
                    + quote("https://pay.example/openapiv2/card-pay.html?order=" + id) + "}";
        }
        ORDERS.remove(id);
        return "{\"stat\":\"error\",\"msg\":\"不支持的支付方式\"}";
    }

    /** The order is paid: kept so, and its coupon spent. */
    static void paid(String[] order, String id) {
        order[5] = "1";
        ORDERS.put(id, order);
        if (!order[4].isEmpty()) {
            heldCoupons(order[0]).remove(order[4]);
        }
    }

    /** Digits 0-9 in a 3x5 font, one row of three bits each. */
    static final int[][] DIGITS = {{7, 5, 5, 5, 7}, {2, 6, 2, 2, 7}, {7, 1, 7, 4, 7}, {7, 1, 7, 1, 7}, {5, 5, 7, 1, 1},
            {7, 4, 7, 1, 7}, {7, 4, 7, 5, 7}, {7, 1, 1, 1, 1}, {7, 5, 7, 5, 7}, {7, 5, 7, 1, 7}};

    /** The order captcha's image: pay.captcha_answer drawn in dark digits on white, as a PNG. */
    static byte[] payCaptcha() throws IOException {
        String answer = GAME.getProperty("pay.captcha_answer", "");
        int scale = 4, w = (answer.length() * 4 + 1) * scale, h = 7 * scale;
        java.io.ByteArrayOutputStream raw = new java.io.ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) {
                int cx = x / scale - 1, cy = y / scale - 1, i = cx / 4, col = cx % 4;
                boolean ink = cx >= 0 && cy >= 0 && cy < 5 && i < answer.length() && col < 3
                        && Character.isDigit(answer.charAt(i)) && (DIGITS[answer.charAt(i) - '0'][cy] >> (2 - col) & 1) == 1;
                int v = ink ? 0x33 : 0xff;
                raw.write(v);
                raw.write(v);
                raw.write(v);
            }
        }
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        java.nio.ByteBuffer ihdr = java.nio.ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2)
                .put((byte) 0).put((byte) 0).put((byte) 0);
        pngChunk(png, "IHDR", ihdr.array());
        java.io.ByteArrayOutputStream idat = new java.io.ByteArrayOutputStream();
        try (java.util.zip.DeflaterOutputStream z = new java.util.zip.DeflaterOutputStream(idat)) {
            z.write(raw.toByteArray());
        }
        pngChunk(png, "IDAT", idat.toByteArray());
        pngChunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    static void pngChunk(java.io.ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        png.write(java.nio.ByteBuffer.allocate(4).putInt(data.length).array());
        png.write(t);
        png.write(data);
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(t);
        crc.update(data);
        png.write(java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
