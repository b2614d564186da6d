/*
 * Turns one server page-configuration response into public fields for a page: texts, input labels
 * and length limits, links, buttons, switch-account buttons and legal text. isSuccess decides
 * whether the response is accepted, then parse copies the fields. optString without a fallback
 * still returns an empty string for a missing key, so no string field is null after parse. Every
 * nested section object is always created, so link, buttons and the others are non-null even when
 * the JSON omits them.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import cn.m4399.operate.support.network.ResponseParser;

import org.json.JSONArray;
import org.json.JSONObject;

public class PageConfig implements ResponseParser {
    public boolean onlyFirst;
    public String pageId;
    public String childFunc;
    public String title;
    public String funcName;
    public String content;
    public String tips;
    public String idcardPlaceholder;
    public String namePlaceholder;
    public String nameLabel;
    public String idcardLabel;
    public String nameExample;
    public String idcardExample;
    public int sort;
    public int type;
    public int errTipsIcon;

    public Link link;
    public Link autLink;
    public ButtonInfo buttons;
    public ButtonInfo closeButton;
    public SwitchButtonConfig switchAccountButton;
    public SwitchButtonConfig paySwitchAccountButton;

    public int nameLimit;
    public int idcardLimit;
    public String errTips;
    /**
     * Kept when the response carries no transparency text; a present value replaces it.
     */
    public float transparency = 0.6F;

    public LawContent lawContent;

    @Override
    public boolean isSuccess(int httpStatus, JSONObject response) {
        // Accepts only a response whose code field equals 200 and that contains result. The
        // httpStatus argument is not consulted.
        return new ResponseChecker()
                .expect(200, "code")
                .require("result")
                .check(response);
    }

    @Override
    public void parse(JSONObject response) {
        // Only the integer 1 counts as true. A missing key reads as 0, so the flag is false.
        onlyFirst = response.optInt("only_first") == 1;
        pageId = response.optString("id");
        childFunc = response.optString("child_func");
        title = response.optString("title");
        funcName = response.optString("funcname");
        content = response.optString("content");
        tips = response.optString("tips", "");
        idcardPlaceholder = response.optString("input_idcard_placeholder", "");
        namePlaceholder = response.optString("input_name_placeholder", "");
        nameLabel = response.optString("label_name", "");
        idcardLabel = response.optString("label_idcard", "");
        nameExample = response.optString("name_example", "");
        idcardExample = response.optString("idcard_example", "");
        // Numeric sort, type, icon and limit values default to 0 when absent.
        sort = response.optInt("sort", 0);
        type = response.optInt("type", 0);
        errTipsIcon = response.optInt("err_tips_icon", 0);
        nameLimit = response.optInt("input_name_limit", 0);
        idcardLimit = response.optInt("input_idcard_limit", 0);
        errTips = response.optString("err_tips", "");

        final String transparencyText = response.optString("transparency");
        // An empty or missing value keeps the 0.6 default. A non-numeric string makes parseFloat
        // throw NumberFormatException out of parse.
        if (!TextUtils.isEmpty(transparencyText)) {
            transparency = Float.parseFloat(transparencyText);
        }

        // Each nested object is created before its key is checked, so a missing section leaves an
        // empty object in place of null.
        link = new Link();
        final JSONObject linkResponse = response.optJSONObject("link");
        if (linkResponse != null) {
            link.parse(linkResponse);
        }
        autLink = new Link();
        final JSONObject autLinkResponse = response.optJSONObject("aut_link");
        if (autLinkResponse != null) {
            autLink.parse(autLinkResponse);
        }
        closeButton = new ButtonInfo();
        final JSONObject closeButtonResponse = response.optJSONObject("close_button");
        if (closeButtonResponse != null) {
            closeButton.parse(closeButtonResponse);
        }
        buttons = new ButtonInfo();
        final JSONArray buttonsResponse = response.optJSONArray("buttons");
        if (buttonsResponse != null) {
            // Only the first element of the buttons array is used. An empty array makes
            // optJSONObject(0) return null, and that null is passed on to ButtonInfo.parse.
            buttons.parse(buttonsResponse.optJSONObject(0));
        }
        switchAccountButton = new SwitchButtonConfig();
        final JSONObject onChannelButtonResponse = response.optJSONObject("switch_account_button");
        if (onChannelButtonResponse != null) {
            switchAccountButton.parse(onChannelButtonResponse);
        }
        paySwitchAccountButton = new SwitchButtonConfig();
        final JSONObject payButtonResponse = response.optJSONObject("pay_switch_account_button");
        if (payButtonResponse != null) {
            paySwitchAccountButton.parse(payButtonResponse);
        }
        lawContent = new LawContent();
        final JSONObject lawContentResponse = response.optJSONObject("law_content");
        if (lawContentResponse != null) {
            lawContent.parse(lawContentResponse);
        }
    }

    public static class LawContent {
        public String content;
        public String title;
        public String url;
        public String linkTxt;

        private void parse(JSONObject data) {
            // Given no object, all four fields stay null.
            if (data == null) {
                return;
            }
            content = data.optString("content", "");
            title = data.optString("title", "");
            url = data.optString("url", "");
            linkTxt = data.optString("link_txt", "");
        }
    }

    public static class SwitchButtonConfig extends ButtonInfo {
        public boolean visible;

        @Override
        public void parse(JSONObject response) {
            // Returning early on null skips both the base parse and the visibility flag, which
            // stays false.
            if (response == null) return;
            super.parse(response);

            // optBoolean reads a missing show key as false, so the button stays hidden unless the
            // server sets it.
            visible = response.optBoolean("show");
        }
    }
}
