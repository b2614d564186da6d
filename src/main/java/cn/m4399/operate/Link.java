package cn.m4399.operate;

import org.json.JSONObject;

/**
 * A link of the login tip: its text, its url, and a url format the player's uid, access token
 * and game key fill in.
 */
public class Link {
    public String text = "";
    public String url = "";
    public String urlFormat = "";

    static Link of(JSONObject json) {
        Link link = new Link();
        if (json != null) {
            link.text = json.optString("text");
            link.url = json.optString("url");
            link.urlFormat = json.optString("url_format");
        }
        return link;
    }
}
