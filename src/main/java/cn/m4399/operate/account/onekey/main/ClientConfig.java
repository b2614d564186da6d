/*
 * Holds the parsed one-key settings and a cursor over the provider list. getServiceType reads the
 * provider at current, hasNextP3rd and nextP3rd move through the list, and recycle resets it. Each
 * service value is read by key and gives "" when missing.
 */
package cn.m4399.operate.account.onekey.main;

import cn.m4399.operate.support.network.ResponseParser;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The game's one-key settings from its server: the providers to try in turn (each names the
 * service type per operator) and each service's keys and token-exchange address.
 */
public class ClientConfig implements ResponseParser {
    private JSONArray p3rds = new JSONArray();
    private int current;
    private JSONObject cmcc = new JSONObject();
    private JSONObject tianyi = new JSONObject();

    @Override
    public boolean isSuccess(int code, JSONObject json) {
        return json.optInt("code") == 200;
    }

    @Override
    public void parse(JSONObject json) {
        // Each part is replaced only if present, so a response without it keeps the empty default
        // rather than null.
        JSONArray p3rds = json.optJSONArray("p3rd");
        if (p3rds != null) {
            this.p3rds = p3rds;
        }
        JSONObject cmcc = json.optJSONObject(LoginImpl.CMCC);
        if (cmcc != null) {
            this.cmcc = cmcc;
        }
        JSONObject tianyi = json.optJSONObject(LoginImpl.TIANYI);
        if (tianyi != null) {
            this.tianyi = tianyi;
        }
    }

    /**
     * The current provider's service type for an operator (mobile, unicom, telecom), or "".
     */
    public String getServiceType(String mnc) {
        JSONObject p3rd = p3rds.optJSONObject(current);
        // An index past the end gives null here, so the type is "", just as for an operator the
        // provider lacks.
        return p3rd == null ? "" : p3rd.optString(mnc);
    }

    public boolean hasNextP3rd() {
        // With two providers, this is true at 0; after nextP3rd, at 1, it is false.
        return current + 1 < p3rds.length();
    }

    public void nextP3rd() {
        current++;
    }

    /**
     * Starts again from the first provider.
     */
    public void recycle() {
        current = 0;
    }

    public String cmId() {
        return cmcc.optString("app_id");
    }

    public String cmKey() {
        return cmcc.optString("app_key");
    }

    public String cmApi() {
        return cmcc.optString("api");
    }

    public String ctKey() {
        return tianyi.optString("app_key");
    }

    public String ctSecret() {
        return tianyi.optString("app_secret");
    }

    public String ctApi() {
        return tianyi.optString("api");
    }
}
