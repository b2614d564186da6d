/*
 * Runs SDK startup as two chained HTTP requests: the environment config first, then the home
 * config for the app. initEnvConfig picks the current environment through SDKConfiguration.setEnv
 * and then calls initConfig, even when the env response can't be parsed; only a network error in
 * that first step ends the chain with onFailed. initConfig builds its URL from the app id, package
 * name, the env just chosen and the SDK version. It hands a successful payload to
 * ApiResponseProcessor.parseJson and then reports onSucceed. The listener may be null, in which
 * case results are dropped.
 */
package com.elvatix.adunion.core.data;

import lib.support.common.net.HttpClient;
import lib.support.common.net.ResponseCallback;
import lib.support.common.net.error.HttpError;
import lib.support.common.util.AdLogger;

import com.elvatix.adunion.core.SDKConfiguration;
import com.elvatix.adunion.listener.OnAuInitListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 处理网络请求
 */
class ApiRepository {
    /**
     * String.format fills the placeholders in order: app_id, pkg, env, ver.
     */
    private static final String URL_INIT_CONFIG =
            UrlHelper.buildSdkUrl("service/sdk/config/home?app_id=%s&pkg=%s&env=%s&ver=%s");
    private static final String URL_ENV_CONFIG =
            UrlHelper.buildSdkUrl("service/sdk/config/env");

    /**
     * Only this server code counts as success; any other code, including a missing one (optInt
     * gives 0), is reported as a failure with the server's message.
     */
    private static final int CODE_SUCCESS = 10000;
    private static final String KEY_CODE = "code";
    private static final String KEY_MSG = "message";
    private static final String KEY_DATA = "data";
    private static final String KEY_ENV = "env";
    private static final String KEY_CONDITION = "condition";

    /**
     * sdk 初始化
     * @param appId 平台ID
     * @param listener 初始化结果回调
     */
    public static void initConfig(String appId, final OnAuInitListener listener) {
        // getEnv is read here, after initEnvConfig has had its chance to set it, which is why the
        // env request has to run first.
        String url = String.format(URL_INIT_CONFIG,
                appId,
                SDKConfiguration.getPackageName(),
                SDKConfiguration.getEnv(),
                SDKConfiguration.getSDKVersion());

        HttpClient.getInstance().request(url,
                new ResponseCallback<String>() {

                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            int code = jsonObject.optInt(KEY_CODE);
                            String msg = jsonObject.optString(KEY_MSG);
                            JSONObject data = jsonObject.optJSONObject(KEY_DATA);
                            if (code != CODE_SUCCESS) {
                                if (listener != null) {
                                    listener.onFailed(msg);
                                }
                            } else {
                                // parseJson runs before onSucceed, so ad positions and platform
                                // data are already stored when the caller hears of success.
                                ApiResponseProcessor.parseJson(data);
                                if (listener != null) {
                                    listener.onSucceed();
                                }
                            }
                        } catch (JSONException e) {
                            // A response body that is not a JSON object is reported with a fixed
                            // message rather than a server message.
                            if (listener != null) {
                                listener.onFailed("SDK init failed");
                            }
                        }
                    }

                    @Override
                    public void onError(HttpError error) {
                        if (listener != null) {
                            listener.onFailed(error.getMessage());
                        }
                    }
                });
    }

    /**
     * 初始化环境配置
     * @param appId 平台ID
     * @param listener 初始化结果回调
     */
    public static void initEnvConfig(final String appId, final OnAuInitListener listener) {
        HttpClient.getInstance().request(URL_ENV_CONFIG, new ResponseCallback<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    jsonObject.optInt(KEY_CODE);
                    jsonObject.optString(KEY_MSG);
                    JSONArray data = jsonObject.optJSONArray(KEY_DATA);
                    if (data != null) {
                        int length = data.length();
                        // The loop stops at the first entry in server order for which setEnv
                        // returns true, so later entries are never passed to it.
                        for(int i = 0; i < length; i++) {
                            JSONObject object = data.optJSONObject(i);
                            String env = object.optString(KEY_ENV);
                            String condition = object.optString(KEY_CONDITION);
                            AdLogger.log("condition = "+condition + ",env = "+env);
                            boolean isCurrentEnv = SDKConfiguration.setEnv(condition, env);
                            if (isCurrentEnv) {// 符合这个条件则直接中断
                                AdLogger.log("current condition = "+condition + ",env = "+env);
                                break;
                            }
                        }
                    }
                    // The home config is requested whether or not any entry matched or data was
                    // present.
                    initConfig(appId, listener);
                } catch (JSONException e) {
                    // 环境配置解析失败时仍继续初始化
                    initConfig(appId, listener);
                }
            }

            @Override
            public void onError(HttpError error) {
                // A network failure here ends startup: initConfig is not called.
                if (listener != null) {
                    listener.onFailed(error.getMessage());
                }            }
        });
    }

}
