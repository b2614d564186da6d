/*
 * A process-wide singleton facade for face verification. init stores the config and callback
 * options and builds the base extraParams from the config's id, group and the app package name.
 * verify and verifyWithCode then delegate to their client objects, passing that stored config.
 * init must run first; before it, the delegates receive a null config and copyParams has no
 * extraParams to read. copyParams returns a fresh map on every call, so callers can add request
 * fields without changing the shared base parameters.
 */
package cn.m4399.operate;

import android.content.Context;

import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResultCallback;

import java.util.Map;
import java.util.Set;

public class FaceVerifyService {

    private static final FaceVerifyService INSTANCE = new FaceVerifyService();
    private static final String FACE_VERIFY_TAG = "FV";

    private final FaceVerifier verifier = new FaceVerifier();
    private final FaceCheckClient faceCheck = new FaceCheckClient();

    private ChainedMap<String, String> extraParams;
    private FaceVerifyConfig config;
    private FaceVerifyDefaultCallback options;
    /** The order number of the last verification the server gave complete arguments for. */
    String token;

    private FaceVerifyService() {
    }

    public static FaceVerifyService getInstance() {
        return INSTANCE;
    }

    public FaceVerifyConfig getConfig() {
        return config;
    }

    public void init(Context context,
                     FaceVerifyConfig config,
                     FaceVerifyDefaultCallback options) {
        this.config = config;
        this.options = options;

        this.extraParams = ParamsBuilder.buildParams(config.id, config.group, context.getPackageName());

        Logger.info("Initialize 4399 Face Verify: %s, %s", this.config, this.options);
    }

    public void verify(FaceVerifyParams params, ResultCallback<FaceVerifyArgs> callback) {
        verifier.verify(config, params, callback);
    }

    public void verifyWithCode(String identityCode, int authId, ResultCallback<FaceVerifyRecord> callback) {
        faceCheck.verifyWithCode(config, identityCode, authId, callback);
    }

    public final ChainedMap<String, String> copyParams() {
        // Copies the entries one by one into a new ChainedMap, so additions to the returned map
        // never reach extraParams.
        ChainedMap<String, String> data = new ChainedMap<>();
        Set<Map.Entry<String, String>> entries = this.extraParams.entrySet();
        for (Map.Entry<String, String> entry : entries) {
            data.put(entry.getKey(), entry.getValue());
        }
        return data;
    }

    public String getToken() {
        return token;
    }

    public String getVersion() {
        return "1.0.1-SNAPSHOT+8";
    }

    public FaceVerifyDefaultCallback getOptions() {
        // Default options are created lazily when init never ran or was given null, so callers
        // always get a non-null value.
        if (options == null) {
            options = new FaceVerifyDefaultCallback();
        }

        return options;
    }
}
