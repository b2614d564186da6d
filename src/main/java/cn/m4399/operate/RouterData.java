/*
 * Holds where a popup link leads: either a game box tool page, given by id and link, or a web
 * page, given by url and title.
 */
package cn.m4399.operate;

import org.json.JSONObject;

/**
 * Where a popup's link leads: a game box tool page (id and its link) when the game box can route
 * there, else a web page (url) with its title.
 */
public class RouterData {
    public int id;
    public String link = "";
    public String title = "";
    public String url = "";

    /**
     * The router of a JSON object, or null without one.
     */
    public static RouterData of(JSONObject json) {
        if (json == null) {
            return null;
        }
        RouterData router = new RouterData();
        // Fields missing from the object stay 0 or empty strings rather than null.
        router.id = json.optInt("id");
        router.link = json.optString("link");
        router.title = json.optString("title");
        router.url = json.optString("url");
        return router;
    }
}
