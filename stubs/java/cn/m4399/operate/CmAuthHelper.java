// A plain stand-in for the China Mobile one-key sign-in SDK's auth helper (the project's code names it in its own package), written for this project from its callers; not the vendor's code.
package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import com.cmic.gen.sdk.view.GenLoginAuthActivity;
import com.cmic.gen.sdk.view.a_2;
import com.cmic.gen.sdk.view.g;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs in the phone number of the SIM, which must be a Chinese operator's (read from the SIM's
 * MCC+MNC). The number is the SIM's line number, or 13800138000 when the SIM tells none.
 * Pre-login answers the masked number and a pre-login token; the auth page
 * (GenLoginAuthActivity) answers an auth token that the game's server turns into the number.
 * Answers come on the main thread.
 */
public class CmAuthHelper {
    private static final String SUCCESS = "103000";
    private static final List<String> MOBILE = Arrays.asList("46000", "46002", "46004", "46007", "46008");
    private static final List<String> UNICOM = Arrays.asList("46001", "46006", "46009");
    private static final List<String> TELECOM = Arrays.asList("46003", "46005", "46011");
    private static CmAuthHelper instance;

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private a_2 themeConfig;
    private g pageListener;
    private AuthResultListener authListener;
    private Activity authPage;

    private CmAuthHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized CmAuthHelper getInstance(Context context) {
        if (instance == null) {
            instance = new CmAuthHelper(context);
        }
        return instance;
    }

    public void setThemeConfig(a_2 config) {
        themeConfig = config;
    }

    public void setPageListener(g listener) {
        pageListener = listener;
    }

    public void prefetch(String appId, String appKey, AuthResultListener listener, int requestCode) {
        JSONObject answer = check(appId, appKey);
        if (answer == null) {
            answer = json("resultCode", SUCCESS, "desc", "成功", "securityphone", securityPhone(),
                    "token", token(), "traceId", UUID.randomUUID().toString());
        }
        answer(listener, requestCode, answer);
    }

    /**
     * Opens the auth page; its answer goes to the listener.
     */
    public void loginAuth(String appId, String appKey, AuthResultListener listener, int requestCode) {
        JSONObject failure = check(appId, appKey);
        if (failure != null) {
            answer(listener, requestCode, failure);
            return;
        }
        authListener = listener;
        context.startActivity(new Intent(context, GenLoginAuthActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public void quitAuthPage() {
        if (authPage != null) {
            authPage.finish();
            authPage = null;
        }
    }

    // The auth page's side.

    public a_2 themeConfig() {
        return themeConfig != null ? themeConfig : new a_2.b_2().a();
    }

    public String securityPhone() {
        String phone = phone();
        return phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4);
    }

    /**
     * The name of the operator's terms, which the privacy text's "$$运营商条款$$" stands for.
     */
    public String operatorTerms() {
        String operator = simOperator();
        return UNICOM.contains(operator) ? "《联通统一认证服务条款》"
                : TELECOM.contains(operator) ? "《天翼账号服务与隐私协议》" : "《中国移动认证服务条款》";
    }

    public void onPageShown(Activity page) {
        authPage = page;
        if (pageListener != null) {
            pageListener.a("200087", json("resultCode", "200087", "desc", "授权页已打开"));
        }
    }

    public void onLogin() {
        answer(authListener, 0, json("resultCode", SUCCESS, "desc", "成功", "token", token()));
    }

    public void onCancel() {
        authPage = null;
        answer(authListener, 0, json("resultCode", "200020", "desc", "用户取消登录"));
    }

    /**
     * Why the number can't be signed in, or null when it can.
     */
    private JSONObject check(String appId, String appKey) {
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
            return json("resultCode", "102203", "desc", "appId或appKey为空");
        }
        String operator = simOperator();
        if (!MOBILE.contains(operator) && !UNICOM.contains(operator) && !TELECOM.contains(operator)) {
            return json("resultCode", "200010", "desc", "无法识别sim卡或没有sim卡");
        }
        return null;
    }

    private String simOperator() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = tm == null ? null : tm.getSimOperator();
        return operator == null ? "" : operator;
    }

    private String phone() {
        String number = "";
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            number = tm == null ? null : tm.getLine1Number();
        } catch (SecurityException e) {
            number = null;
        }
        number = number == null ? "" : number.replace("+86", "").trim();
        return number.length() < 7 ? "13800138000" : number;
    }

    /**
     * A one-time token of the number: "cmcc:number:nonce", base64url.
     */
    private String token() {
        String plain = "cmcc:" + phone() + ":" + UUID.randomUUID();
        return Base64.encodeToString(plain.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    private void answer(final AuthResultListener listener, final int requestCode, final JSONObject answer) {
        if (listener == null) {
            return;
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onAuthResult(requestCode, answer);
            }
        });
    }

    private static JSONObject json(String... pairs) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                json.put(pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }
}
