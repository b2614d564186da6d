package cn.m4399.operate.provider;

/**
 * The signed-in user of the SDK; an empty uid means nobody is signed in.
 */
public class UserModel {
    public String uid = "";
    public String accessToken = "";
}
