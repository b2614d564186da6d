/*
 * Turns the authentication-config response into the fields the dialogs read: a result code derived
 * from status, the texts, optional skip and close buttons, a main button taken from the first
 * entry of the buttons array, an optional alternative link, and a dialog kind. isSuccess checks
 * the response first, and parse then fills the fields. DialogFactory picks a dialog class from
 * dialogKind. AuthLauncher uses resultCode and mainButton to decide whether to show a dialog at
 * all. Each Link holds a type, which AuthStep maps to a step, and a value that is passed to that
 * step.
 */
package cn.m4399.operate.main.authenticate;

import android.text.TextUtils;

import cn.m4399.operate.ResponseChecker;
import cn.m4399.operate.support.network.ResponseParser;

import org.json.JSONArray;
import org.json.JSONObject;

class AuthConfig implements ResponseParser {
    static final int KIND_AUDITING = 1;
    static final int KIND_UNARY = 2;
    static final int KIND_AND = 3;
    static final int KIND_OR = 4;
    /**
     * Alias of KIND_OR, so DialogFactory builds the same OrDialog for both names.
     */
    static final int KIND_OR_LINK = KIND_OR;

    String title;
    String tips;
    String content;
    SimpleButton skipButton;
    SimpleButton closeButton;

    int resultCode;
    ComplexButton mainButton;
    ComplexButton otherLink;
    int dialogKind;

    /**
     * Maps server status to the shared result codes: 1 gives 50 (passed, no dialog) and 2 gives 54
     * (auditing). Anything else gives 51, including a missing status, which optInt reads as 0.
     */
    private int toResultCode(int status) {
        if (status == 1) {
            return 50;
        }
        if (status == 2) {
            return 54;
        }
        return 51;
    }

    SimpleButton parseButton(JSONObject button) {
        if (button != null) {
            SimpleButton simpleButton = new SimpleButton();
            simpleButton.name = button.optString("name");
            simpleButton.func = button.optString("func");
            return simpleButton;
        }
        return null;
    }

    boolean hasSkipButton() {
        return skipButton != null;
    }

    /**
     * A "close" button returns before any url entries are read, so it never has links and
     * hasSecondLink is false for it. Only the first two url entries are used; any further entries
     * are ignored.
     */
    ComplexButton parseComplexButton(JSONObject button) {
        if (button != null) {
            ComplexButton mainButton = new ComplexButton();
            mainButton.name = button.optString("name");
            mainButton.func = button.optString("func");
            if ("close".equals(mainButton.func)) {
                return mainButton;
            }

            JSONArray arr = button.optJSONArray("url");
            if (arr != null) {
                int length = arr.length();
                if (length > 0) {
                    JSONObject linkJson = arr.optJSONObject(0);
                    mainButton.firstLink = new Link(linkJson.optString("type"),
                            linkJson.optString("value"));
                }
                if (length > 1) {
                    JSONObject linkJson = arr.optJSONObject(1);
                    mainButton.secondLink = new Link(linkJson.optString("type"),
                            linkJson.optString("value"));
                }
            }
            return mainButton;
        }
        return null;
    }

    @Override
    public boolean isSuccess(int httpCode, JSONObject json) {
        // Both the HTTP status and the body checks set up on ResponseChecker must pass before
        // parse is called.
        return httpCode == 200 && new ResponseChecker()
                .expect(200, "code")
                .require("result")
                .check(json);
    }

    @Override
    public void parse(JSONObject json) {
        resultCode = toResultCode(json.optInt("status"));
        // Dialog type depends on status and buttons
        dialogKind = KIND_OR_LINK;
        // Without a config object the kind stays KIND_OR_LINK and mainButton stays null, so
        // AuthLauncher reports a missing config instead of building a dialog.
        JSONObject config = json.optJSONObject("config");
        if (config != null) {
            title = config.optString("title");
            content = config.optString("content");
            tips = config.optString("tips");
            skipButton = parseButton(config.optJSONObject("btn_skip"));
            otherLink = parseComplexButton(config.optJSONObject("other_link"));
            closeButton = parseButton(config.optJSONObject("btn_x"));
            JSONArray buttonsArr = config.optJSONArray("buttons");
            if (buttonsArr != null) {
                // Only the first buttons entry becomes the main button.
                mainButton = parseComplexButton(buttonsArr.optJSONObject(0));
            }

            // parse dialog type
            dialogKind = KIND_UNARY;
            // Later checks override earlier ones: other_link wins over everything, then a second
            // link, then the auditing rule. Example: status 2 with a non-close button that has two
            // url entries gives KIND_AND, and adding other_link turns it into KIND_OR. Status 2
            // with a close button and no other_link gives KIND_AUDITING.
            if (mainButton != null) {
                if (resultCode == 54) {
                    dialogKind = mainButton.isClose() ? KIND_AUDITING : KIND_OR_LINK;
                }
                if (mainButton.hasSecondLink()) {
                    dialogKind = KIND_AND;
                }
            }
            if (otherLink != null) {
                dialogKind = KIND_OR_LINK;
            }
        }
    }

    static class SimpleButton {
        String name;
        String func;
    }

    static class ComplexButton extends SimpleButton {
        Link firstLink;
        Link secondLink;
        String type;

        boolean hasSecondLink() {
            return secondLink != null;
        }

        boolean isClose() {
            return TextUtils.equals(func, "close");
        }

        @Override
        public String toString() {
            return "BtnComplex{" +
                    "name='" + name + '\'' +
                    ", func='" + func + '\'' +
                    ", firstLink=" + firstLink +
                    ", secondLink=" + secondLink +
                    ", type='" + type + '\'' +
                    '}';
        }
    }

    static class Link {
        String type;
        String value;

        public Link(String type, String value) {
            this.type = type;
            this.value = value;
        }
    }
}
