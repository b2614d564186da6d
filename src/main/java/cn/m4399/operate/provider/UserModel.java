/*
 * Holds the signed-in player's account as one mutable object: parse fills it from an oauth answer,
 * clear empties it in place, change updates only the real-name fields after a check, and toUser
 * hands out a smaller User built from uid, name, nick and state. isValid needs both uid and state,
 * so a model with a uid but no state still counts as signed out. As a ResponseParser it decides
 * success from the JSON's own code field.
 */
package cn.m4399.operate.provider;

import android.text.TextUtils;

import cn.m4399.operate.User;
import cn.m4399.operate.support.network.ResponseParser;

import org.json.JSONObject;

/**
 * The signed-in user of the SDK; an empty uid means nobody is signed in.
 */
public class UserModel implements ResponseParser {
    public String uid = "";
    public String name = "";
    /** The sign-in state the server gave, sent back with the user's requests. */
    public String state = "";
    public String accessToken = "";
    public String code = "";
    public String nick = "";
    public String phone = "";
    /** The game server the player chose, set by the game. */
    public String server = "";
    public String avatar = "";
    /** How the player signed in: "4399", "phone", "quick"... */
    public String accountType = "";
    /** Shown in a banner once the login is done; empty for none. */
    public String greeting = "";
    public boolean idChecked;
    public boolean idCheckedReal;
    public int idCardState;
    /** -1 not known, 2 bound. */
    public int phoneBound = -1;
    public boolean idCardEditable;
    /** The real-name check: 1 passed, 0 none, 2 rejected, anything else under review. */
    public int validateState;
    /** The player's VIP level and score as the last recharge showed them, as JSON. */
    public String vipInfo = "";

    /**
     * Signed in: the server gave both a uid and a state.
     */
    public boolean isValid() {
        // TextUtils.isEmpty treats null and "" alike, so a field set to null also reads as not
        // signed in.
        return !TextUtils.isEmpty(uid) && !TextUtils.isEmpty(state);
    }

    public void setServer(String server) {
        this.server = server;
    }

    /**
     * Empties the model in place, for whoever still holds it.
     */
    public void clear() {
        // server and vipInfo are emptied here too, though parse never sets them, so after clear
        // they stay empty until setServer or other code sets them again.
        uid = name = state = accessToken = code = nick = phone = server = avatar = accountType = greeting = vipInfo = "";
        idChecked = idCheckedReal = idCardEditable = false;
        idCardState = 0;
        // Back to -1, not 0, so a cleared model reads as not known, the same as a new one.
        phoneBound = -1;
        validateState = 0;
    }

    /**
     * The player's real name was checked (RealNameAuth): the id card state as the server now has it.
     */
    public void change(int idCardState, boolean idCheckedReal, boolean idCardEditable, int validateState) {
        this.idCardState = idCardState;
        this.idCheckedReal = idCheckedReal;
        this.idCardEditable = idCardEditable;
        this.validateState = validateState;
    }

    public User toUser() {
        return new User(uid, name, nick, state);
    }

    @Override
    public boolean isSuccess(int code, JSONObject json) {
        // The HTTP code parameter is ignored; only a JSON code of 200 counts, so an answer without
        // a code field reads as 0 and fails.
        return json.optInt("code") == 200;
    }

    /**
     * Reads the user's fields of an oauth answer.
     */
    @Override
    public void parse(JSONObject json) {
        // Missing keys read as "" for strings, false for booleans and 0 for ints, so every field
        // below is overwritten on each parse, while server and vipInfo keep their values.
        uid = json.optString("uid");
        state = json.optString("state");
        name = json.optString("username");
        nick = json.optString("nick");
        code = json.optString("code");
        phone = json.optString("phone");
        avatar = json.optString("avatar");
        accessToken = json.optString("access_token");
        accountType = json.optString("account_type");
        greeting = json.optString("greeting");
        idChecked = json.optBoolean("id_checked");
        idCheckedReal = json.optBoolean("id_checked_real");
        idCardState = json.optInt("idcard_state");
        // The explicit -1 default keeps a missing phone_bound as not known rather than 0.
        phoneBound = json.optInt("phone_bound", -1);
        idCardEditable = json.optBoolean("idcard_editable");
        validateState = json.optInt("validateState");
    }
}
