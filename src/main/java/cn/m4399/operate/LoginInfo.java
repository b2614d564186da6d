/*
 * An immutable holder of a one-key service's last pre-login code, its description and extra text.
 */
package cn.m4399.operate;

/**
 * The state of the current one-key service: the code of its last pre-login, and its details.
 */
public class LoginInfo {
    public final long code;
    public final String desc;
    public final String extra;

    public LoginInfo(long code, String desc, String extra) {
        this.code = code;
        this.desc = desc;
        this.extra = extra;
    }
}
