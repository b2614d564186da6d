/*
 * Parses the game protocol dialog: its version, its title, the protocol text and the labels of the
 * agree and refuse buttons in the first and confirm dialogs. The fields are package-private so the
 * protocol flow in this package can read them directly.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.network.ResponseParser;

import org.json.JSONObject;

/**
 * The game protocol the server asks the player to agree to: its dialog's texts and version.
 */
class ProtocolData implements ResponseParser {
    int version;
    String title;
    /** The protocol's text, whose links open its pages. */
    String url;
    String agreeText;
    String refuseText;
    String confirmTitle;
    String confirmAgreeText;
    String confirmRefuseText;

    @Override
    public boolean isSuccess(int code, JSONObject json) {
        // Only checks that "result" is present. A JSON null value still passes, unlike
        // ResponseChecker.require.
        return json.optInt("code") == 200 && json.has("result");
    }

    @Override
    public void parse(JSONObject json) {
        // optInt gives 0 when version is absent.
        version = json.optInt("version");
        title = json.optString("title");
        url = json.optString("url");
        agreeText = json.optString("agree_text");
        refuseText = json.optString("refuse_text");
        confirmTitle = json.optString("confirm_title");
        confirmAgreeText = json.optString("confirm_agree_text");
        confirmRefuseText = json.optString("confirm_refuse_text");
    }
}
