/*
 * Holds one link of the login tip, read from JSON by of(). of never returns null, so a missing
 * link object gives an all-empty Link.
 */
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
        link.parse(json);
        return link;
    }

    /**
     * A null object leaves the link empty.
     */
    void parse(JSONObject json) {
        if (json != null) {
            // Keys absent from the object give empty strings.
            text = json.optString("text");
            url = json.optString("url");
            urlFormat = json.optString("url_format");
        }
    }
}
