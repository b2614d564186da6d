/*
 * Parses the face-verify popup reply: isSuccess accepts code 200 with a result object, and parse
 * fills title, message, four FvAction buttons and the service url from the JSON it is given. Every
 * field has an empty default and missing keys give empty values, so FVBaseDialog can read them
 * without null checks.
 */
package cn.m4399.operate.fv;

import cn.m4399.operate.support.network.ResponseParser;

import org.json.JSONObject;

/**
 * A face-verification popup: a title and a message, two buttons, a close button, a link (to a
 * narrative, say) and the customer service page, each button with its action.
 */
public class FvPopupData implements ResponseParser {
    public String title = "";
    public String message = "";
    public FvAction positiveAction = new FvAction();
    public FvAction negativeAction = new FvAction();
    public FvAction closeAction = new FvAction();
    public FvAction linkAction = new FvAction();
    /**
     * Final: parse overwrites its url rather than replacing the object.
     */
    public final Service service = new Service();

    @Override
    public boolean isSuccess(int code, JSONObject json) {
        return json.optInt("code") == 200 && json.optJSONObject("result") != null;
    }

    @Override
    public void parse(JSONObject json) {
        title = json.optString("title");
        message = json.optString("message");
        positiveAction = FvAction.of(json, "positive");
        negativeAction = FvAction.of(json, "negative");
        closeAction = FvAction.of(json, "close");
        linkAction = FvAction.of(json, "link");
        JSONObject serviceJson = json.optJSONObject("service");
        // No service object gives an empty url, which hides the service entry in FVBaseDialog.
        service.url = serviceJson == null ? "" : serviceJson.optString("url");
    }

    /**
     * The customer service page; no entry is shown without a url.
     */
    public static class Service {
        public String url = "";
    }
}
