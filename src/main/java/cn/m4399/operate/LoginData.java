package cn.m4399.operate;

import org.json.JSONObject;

/**
 * What a check of the signed-in player's session answers: with userInfo, something the player
 * must see or do before playing on, which then finishes the login.
 */
public class LoginData {
    public JSONObject userInfo;
}
