/*
 * Holds the client's id, group, optional secret and platform for face verification; the platform
 * goes into every request sent to the server.
 */
package cn.m4399.operate;

/**
 * Mobile client information.
 */
public class FaceVerifyConfig {
    /**
     * PLATFORM_SIGN and PLATFORM_RECHARGE share the value "1", so the two cannot be told apart
     * once stored.
     */
    public static final String PLATFORM_SIGN = "1";
    public static final String PLATFORM_RECHARGE = "1";
    /**
     * The only platform value distinct from the default.
     */
    public static final String PLATFORM_NOT_SIGN = "2";

    /**
     * Defaults to PLATFORM_SIGN until setPlatform changes it.
     */
    public String platform = PLATFORM_SIGN;
    public final String group;
    public final String id;
    /**
     * Left null unless setSecret is called after construction.
     */
    public String secret;

    /**
     * Takes the id first and the group second, the reverse of how the fields are declared.
     */
    public FaceVerifyConfig(String id, String group) {
        this.group = group;
        this.id = id;
    }

    public FaceVerifyConfig setPlatform(String platform) {
        this.platform = platform;
        return this;
    }

    public String getPlatform() {
        return platform;
    }

    public FaceVerifyConfig setSecret(String secret) {
        this.secret = secret;
        return this;
    }

    @Override
    public String toString() {
        // The output includes the secret in plain text, so avoid passing this string to logs.
        return "FaceVerifyConfig{" +
                "platform=" + platform +
                ", group=" + group +
                ", id='" + id + '\'' +
                ", secret='" + secret + '\'' +
                '}';
    }
}
