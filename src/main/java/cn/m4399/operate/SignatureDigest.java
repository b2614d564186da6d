package cn.m4399.operate;

import org.json.JSONObject;

/**
 * 请求密钥抽象.
 */
public abstract class SignatureDigest {
    /**
     * 密钥名称.
     */
    public abstract String getName();

    protected abstract String computeDigest(String value);

    /**
     * The digest is run through Codec.encode, then lower-cased.
     */
    public String digestLower(String value) {
        return Codec.encode(computeDigest(value)).toLowerCase();
    }

    public abstract JSONObject getHeaders();
}
