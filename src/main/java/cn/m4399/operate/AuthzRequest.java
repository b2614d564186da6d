/*
 * Builds the header set for an authorization request: the action becomes the name, and getHeaders
 * packs version, data, user id and function type into one JSON object.
 */
package cn.m4399.operate;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthzRequest extends SignatureDigest {

    private final String action;
    private final String version;
    private final String data;
    /**
     * Sent as the funcType header; it stays "authz" unless setFuncType replaces it.
     */
    private String funcType = "authz";
    private String userCapaId;

    public AuthzRequest(String action, String version, String data) {
        this.action = action;
        this.version = version;
        this.data = data;
    }

    @Override
    public String getName() {
        return action;
    }

    @Override
    protected String computeDigest(String timestamp) {
        return null;
    }

    @Override
    public JSONObject getHeaders() {
        JSONObject headers = new JSONObject();
        try {
            headers.put("ver", version);
            headers.put("data", data);
            // org.json drops a key whose value is null, so this header is absent until
            // setUserCapaId supplies a non-null id.
            headers.put("userCapaid", userCapaId);
            headers.put("funcType", funcType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return headers;
    }

    public void setFuncType(String funcType) {
        this.funcType = funcType;
    }

    public void setUserCapaId(String userCapaId) {
        this.userCapaId = userCapaId;
    }
}
