/*
 * Fills the login tip's fields from one JSON object in parse(). Every field starts non-null, and
 * parse keeps it so: missing nested objects give empty strings and false, and each link comes from
 * Link.of, which never returns null. idCard and notice are final and filled in place, so
 * references to them stay valid across parses.
 */
package cn.m4399.operate;

import cn.m4399.operate.fv.FvAction;

import org.json.JSONObject;

/**
 * The login tip about the player's real-name check: the id card on record, a notice bar, the
 * state's headline, subtitle and description, the links to a manual check, to feedback, to a tip
 * page and a footer, the dim behind the popup, and the actions of its two buttons.
 */
public class LoginTipData {
    public final IdCard idCard = new IdCard();
    public final Notice notice = new Notice();
    public String headline = "";
    public String subtitle = "";
    /** 1 when the check is under way. */
    public int idStatus;
    public String desc = "";
    public Link primary = new Link();
    public Link secondary = new Link();
    public Link tip = new Link();
    public Link footer = new Link();
    public float dimAmount = 0.6f;
    public FvAction positiveAction = new FvAction();
    public FvAction negativeAction = new FvAction();

    public void parse(JSONObject json) {
        JSONObject idCardJson = json.optJSONObject("id_card");
        // A missing id_card gives an empty number rather than keeping the old one.
        idCard.number = idCardJson == null ? "" : idCardJson.optString("number");
        JSONObject noticeJson = json.optJSONObject("notice");
        // The notice is visible only when the notice object exists and its visible flag is true.
        notice.visible = noticeJson != null && noticeJson.optBoolean("visible");
        notice.text = noticeJson == null ? "" : noticeJson.optString("text");
        headline = json.optString("headline");
        subtitle = json.optString("subtitle");
        // 0 when id_status is missing.
        idStatus = json.optInt("id_status");
        desc = json.optString("desc");
        primary = Link.of(json.optJSONObject("primary"));
        secondary = Link.of(json.optJSONObject("secondary"));
        tip = Link.of(json.optJSONObject("tip"));
        footer = Link.of(json.optJSONObject("footer"));
        // Falls back to the current value. The first parse without dim_amount keeps 0.6; a later
        // one keeps whatever the previous parse set.
        dimAmount = (float) json.optDouble("dim_amount", dimAmount);
        positiveAction = FvAction.of(json, "positive");
        negativeAction = FvAction.of(json, "negative");
    }

    public static class IdCard {
        public String number = "";
    }

    public static class Notice {
        public boolean visible;
        public String text = "";
    }
}
