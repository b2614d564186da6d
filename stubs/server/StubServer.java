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
        String body;
        try {
            body = route(host, path, query);
        } catch (RuntimeException e) {
            body = null;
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

    static String route(String host, String path, Map<String, String> query) throws IOException {
        if (host.equals("stats.example") && path.equals("/c.jpg")
                || host.equals("m.api.example") && path.equals("/openapiv2/report-index.html")) {
            logStat(path, query);
            return "{\"code\":200,\"message\":\"ok\"}";
        }
        if (host.equals("m.gameapi.example") && path.startsWith("/openapiv2/onekey-")) {
            return oneKey(path, query);
        }
        if (host.equals("m.api.example") || host.equals("m.gameapi.example") || host.equals("m.4399api.com")
                || host.equals("api.example")) {
            String answer = account(host, path, query);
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
    /**
     * The game's account server, on each host the SDK names: login (agreement, login page, oauth,
     * refresh tokens), logout, the login notice and the heartbeat.
     */
    static String account(String host, String path, Map<String, String> q) throws IOException {
        String device = deviceOf(q.getOrDefault("device", ""));
        switch (path) {
            case "/openapiv2/label-index.html":
                return labelIndex(device, q.getOrDefault("key", ""));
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

    /** The device id of a device param, which is the id or JSON with a device_id. */
    static String deviceOf(String device) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"device_id\"\\s*:\\s*\"([^\"]*)\"").matcher(device);
        return m.find() ? m.group(1) : device;
    }

    static String labelIndex(String device, String key) {
        if (key.equals("sdk_login_window")) {
            String protocol = GAME.getProperty("login.agreement.protocol", "");
            if (protocol.equals(LOGIN_AGREED.get(device))) {
                return "{\"code\":200,\"message\":\"ok\",\"result\":null}";
            }
            return "{\"code\":200,\"message\":\"ok\",\"result\":" + agreement() + "}";
        }
        if (key.equals("sdk_third_login_swith")) {
            return "{\"code\":200,\"message\":\"ok\",\"result\":{\"func_switch\":"
                    + GAME.getProperty("login.third_login_switch", "0") + "}}";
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
                + ",\"account_type\":\"4399\",\"greeting\":" + quote("欢迎回来，" + account[2]);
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
        java.util.regex.Matcher agent = java.util.regex.Pattern.compile("\\(([^()]*)\\)\\s*$")
                .matcher(String.valueOf(exchange.getRequestHeaders().getFirst("User-Agent")));
        String gameKey = agent.find() ? agent.group(1) : "";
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
}
