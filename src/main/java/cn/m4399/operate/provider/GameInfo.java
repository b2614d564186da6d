/*
 * Holds the game's settings from the init answer, one holder object per JSON section. As a
 * ResponseParser, it judges the answer with isSuccess and fills its holders in place with parse.
 * Every section is optional: a missing one leaves its holder at the defaults, so a fresh GameInfo
 * reads as everything off, urls empty and both intervals at 60 seconds. Flags are on only when the
 * server sends exactly 1.
 */
package cn.m4399.operate.provider;

import cn.m4399.operate.support.network.ResponseParser;

import org.json.JSONObject;

/**
 * The game's settings on the server, loaded at init: its ids in the game box and its name.
 */
public class GameInfo implements ResponseParser {
    /**
     * The game's ids in the game box; each is 0 when the server sends none.
     */
    public final Box box = new Box();
    public final Game game = new Game();
    public final Upgrade upgrade = new Upgrade();
    public final DujiaStat dujiaStat = new DujiaStat();
    public final GameBox gameBox = new GameBox();
    public final Agreement agreement = new Agreement();
    public final Server server = new Server();
    public final AbnormalCheck abnormalCheck = new AbnormalCheck();
    public final Detail detail = new Detail();
    public final Exclusive exclusive = new Exclusive();
    public final CommentConfig commentConfig = new CommentConfig();
    /** The float ball, the user center and their pages. */
    public final Features features = new Features();
    /** The game's entries to the game box pages (OperateApi.openForum, openPayments...). */
    public final MainEntry mainEntry = new MainEntry();
    public final Pad pad = new Pad();
    /** The game box download settings, for GameBoxDownloader. */
    public JSONObject download;

    @Override
    public boolean isSuccess(int code, JSONObject json) {
        // Success is the code field inside the JSON being 200; the code passed in is not looked
        // at.
        return json.optInt("code") == 200;
    }

    @Override
    public void parse(JSONObject json) {
        // Assigned even when absent, so a later parse without this section sets it back to null.
        download = json.optJSONObject("download");
        JSONObject boxJson = json.optJSONObject("box");
        if (boxJson != null) {
            box.gameId = boxJson.optInt("game_id");
            box.gamehubId = boxJson.optInt("gamehub_id");
            box.forumsId = boxJson.optInt("forums_id");
        }
        JSONObject upgradeJson = json.optJSONObject("upgrade");
        if (upgradeJson != null) {
            // Like the other flags, this is on only for exactly 1; a missing key or any other
            // number reads as off.
            upgrade.customizedDisabled = upgradeJson.optInt("customized_disabled") == 1;
        }
        JSONObject statJson = json.optJSONObject("dujia_stat");
        if (statJson != null) {
            dujiaStat.enabled = statJson.optInt("enabled") == 1;
        }
        JSONObject gameBoxJson = json.optJSONObject("game_box");
        if (gameBoxJson != null) {
            gameBox.forced = gameBoxJson.optInt("forced") == 1;
            gameBox.preferred = gameBoxJson.optInt("preferred") == 1;
            gameBox.enabled = gameBoxJson.optInt("enabled") == 1;
        }
        JSONObject agreementJson = json.optJSONObject("agreement");
        if (agreementJson != null) {
            agreement.protocol = agreementJson.optString("protocol");
        }
        JSONObject serverJson = json.optJSONObject("server");
        if (serverJson != null) {
            // A missing key keeps the current value (60 by default) rather than dropping to 0. For
            // example, {"server":{}} keeps 60 but sets reportUrl to empty.
            server.heartbeatSecs = serverJson.optInt("heartbeat_secs", server.heartbeatSecs);
            server.reportUrl = serverJson.optString("report_url");
        }
        JSONObject abnormalJson = json.optJSONObject("abnormal_check");
        if (abnormalJson != null) {
            abnormalCheck.enabled = abnormalJson.optInt("enabled") == 1;
            // Same fallback as heartbeat_secs: a missing interval keeps the current value.
            abnormalCheck.interval = abnormalJson.optInt("interval", abnormalCheck.interval);
        }
        JSONObject exclusiveJson = json.optJSONObject("exclusive");
        if (exclusiveJson != null) {
            exclusive.enabled = exclusiveJson.optInt("enabled") == 1;
            exclusive.dialogEnabled = exclusiveJson.optInt("dialog_enabled") == 1;
            exclusive.dialogUrl = exclusiveJson.optString("dialog_url");
            exclusive.storeUrl = exclusiveJson.optString("store_url");
            JSONObject activities = exclusiveJson.optJSONObject("activities");
            // The activities object is replaced only when present, so it is never null; without
            // one it keeps the earlier or empty object.
            if (activities != null) {
                exclusive.activities = activities;
            }
        }
        JSONObject featuresJson = json.optJSONObject("features");
        if (featuresJson != null) {
            // Features reads its own section's keys and applies the same presence rules.
            features.parse(featuresJson);
        }
        JSONObject entryJson = json.optJSONObject("main_entry");
        if (entryJson != null) {
            mainEntry.hasForum = entryJson.optInt("has_forum") == 1;
            mainEntry.forumUrl = entryJson.optString("forum_url");
            // A missing count reads as 0.
            mainEntry.entryCount = entryJson.optInt("entry_count");
            mainEntry.pageUrl = entryJson.optString("page_url");
        }
        JSONObject padJson = json.optJSONObject("pad");
        if (padJson != null) {
            pad.enabled = padJson.optInt("enabled") == 1;
        }
        JSONObject commentJson = json.optJSONObject("comment");
        if (commentJson != null) {
            commentConfig.autoPrompt = commentJson.optInt("auto_prompt") == 1;
        }
        JSONObject detailJson = json.optJSONObject("detail");
        if (detailJson != null) {
            detail.appKey = detailJson.optString("app_key");
        }
        JSONObject gameJson = json.optJSONObject("game");
        if (gameJson != null) {
            // optString gives an empty string for missing keys, so these strings stay non-null.
            game.id = gameJson.optString("id");
            game.name = gameJson.optString("name");
            game.clientId = gameJson.optString("client_id");
            game.body = gameJson.optString("body");
        }
    }

    public static class Box {
        public int gameId;
        public int gamehubId;
        public int forumsId;
    }

    /**
     * The game's own upgrade flow (OperateApi.checkUpgrade) can be turned off on the server.
     */
    public static class Upgrade {
        public boolean customizedDisabled;
    }

    /**
     * Whether the upgrade's stat marks (DujiaStatKeys) are sent.
     */
    public static class DujiaStat {
        public boolean enabled;
    }

    /**
     * How the player signs in: the game box app may be the only way (forced) or the first one
     * (preferred).
     */
    public static class GameBox {
        public boolean forced;
        public boolean preferred;
        /** The game box's forums shortcut is offered. */
        public boolean enabled;
    }

    /**
     * The game's exclusive agent (独代): its step in the login (a page the player reads), its store
     * and its events, each a page by module name.
     */
    public static class Exclusive {
        public boolean enabled;
        public boolean dialogEnabled;
        public String dialogUrl = "";
        public String storeUrl = "";
        public JSONObject activities = new JSONObject();
    }

    /**
     * The version of the user agreement the player must have agreed to.
     */
    public static class Agreement {
        public String protocol = "";
    }

    /**
     * Where and how often the SDK reports that the game is running (HeartbeatController).
     */
    public static class Server {
        /**
         * Seconds between reports; kept when the server omits heartbeat_secs.
         */
        public int heartbeatSecs = 60;
        public String reportUrl = "";
    }

    /**
     * Whether, and every how many seconds, the signed-in account is checked for abnormal use.
     */
    public static class AbnormalCheck {
        public boolean enabled;
        /**
         * Seconds between checks; kept when the server omits interval.
         */
        public int interval = 60;
    }

    /**
     * The game's key for the one-key login service.
     */
    public static class Detail {
        public String appKey = "";
    }

    /**
     * Whether the SDK may prompt the player to rate the game by itself (CommentManager.autoPrompt).
     */
    /**
     * The pad (tablet) edition's purchase check: whether the game asks the game box that the
     * player has bought it.
     */
    public static class Pad {
        public boolean enabled;
    }

    /**
     * Filled from the "comment" section's auto_prompt; off until the server sends 1.
     */
    public static class CommentConfig {
        public boolean autoPrompt;
    }

    /**
     * The game's forum in the game box (its tool page's url), how many entries the game's detail
     * page has, and the game box action the game's own page opens.
     */
    public static class MainEntry {
        public boolean hasForum;
        public String forumUrl = "";
        public int entryCount;
        public String pageUrl = "";
    }

    public static class Game {
        public String id = "";
        public String name = "";
        public String clientId = "";
        /** What the pay orders of the game are for, as the pay server reads it. */
        public String body = "";
    }
}
