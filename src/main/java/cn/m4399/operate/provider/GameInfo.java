package cn.m4399.operate.provider;

import cn.m4399.operate.support.network.ResponseParser;

import org.json.JSONObject;

/**
 * The game's settings on the server, loaded at init: its ids in the game box and its name.
 */
public class GameInfo implements ResponseParser {
    public final Box box = new Box();
    public final Game game = new Game();
    /** The game box download settings, for DownloadHelper2. */
    public JSONObject download;

    @Override
    public boolean isSuccess(int code, JSONObject json) {
        return json.optInt("code") == 200;
    }

    @Override
    public void parse(JSONObject json) {
        download = json.optJSONObject("download");
        JSONObject boxJson = json.optJSONObject("box");
        if (boxJson != null) {
            box.gameId = boxJson.optInt("game_id");
            box.gamehubId = boxJson.optInt("gamehub_id");
            box.forumsId = boxJson.optInt("forums_id");
        }
        JSONObject gameJson = json.optJSONObject("game");
        if (gameJson != null) {
            game.id = gameJson.optString("id");
            game.name = gameJson.optString("name");
            game.clientId = gameJson.optString("client_id");
        }
    }

    public static class Box {
        public int gameId;
        public int gamehubId;
        public int forumsId;
    }

    public static class Game {
        public String id = "";
        public String name = "";
        public String clientId = "";
    }
}
