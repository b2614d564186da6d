// A plain stand-in for the China Telecom one-key sign-in SDK, written for this project from its callers; not the vendor's code.
package cn.com.chinatelecom.account.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.chinatelecom.account.api.CtSetting;
import cn.com.chinatelecom.account.sdk.ui.AuthActivity;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs in the phone number of the SIM, which must be China Mobile's or China Telecom's (read from
 * the SIM's MCC+MNC). The number is the SIM's line number, or 13800138000 when the SIM tells none.
 * Pre-login answers the masked number and an access code; the auth page (AuthActivity) shows the
 * app's page and answers an auth code that the game's server turns into the number. Answers come
 * on the main thread.
 */
public class CtAuth {
    private static final List<String> OPERATORS = Arrays.asList(
            "46000", "46002", "46004", "46007", "46008", "46003", "46005", "46011");
    private static final CtAuth INSTANCE = new CtAuth();

    private final Handler main = new Handler(Looper.getMainLooper());
    private Context context;
    private String appId;
    private String appSecret;
    private String accessCode;
    private View authView;
    private AuthViewConfig authViewConfig;
    private ResultListener authListener;
    private Activity authPage;

    public static CtAuth getInstance() {
        return INSTANCE;
    }

    /**
     * The channel argument is ignored here.
     */
    public void init(Context context, String appId, String appSecret, String channel) {
        this.context = context.getApplicationContext();
        this.appId = appId;
        this.appSecret = appSecret;
    }

    /**
     * The setting's timeouts are ignored and no request goes out: the answer is made on the device
     * from the SIM. The vendor's SDK instead asks the operator's gateway over mobile data and uses
     * these timeouts.
     */
    public void requestPreLogin(CtSetting setting, ResultListener listener) {
        String failure = check();
        if (failure != null) {
            answer(listener, failure);
            return;
        }
        accessCode = code("access");
        answer(listener, "{\"result\":0,\"msg\":\"成功\",\"data\":{\"accessCode\":\"" + accessCode
                + "\",\"number\":\"" + securityPhone() + "\",\"operatorType\":\"CT\"}}");
    }

    /**
     * Shows the app's auth page view; the auth's answer goes to the listener.
     */
    public void openAuthActivity(Activity activity, View authView, AuthViewConfig config,
                                 ResultListener listener) {
        String failure = check();
        if (failure != null) {
            answer(listener, failure);
            return;
        }
        this.authView = authView;
        this.authViewConfig = config;
        this.authListener = listener;
        activity.startActivity(new Intent(activity, AuthActivity.class));
    }

    public void finishAuthActivity() {
        if (authPage != null) {
            authPage.finish();
            authPage = null;
        }
    }

    // The auth page's side.

    /**
     * Puts the app's view on the page: the masked number in its place, login on its button (with
     * the privacy box ticked), cancel on its back view.
     */
    public void attach(final Activity page) {
        authPage = page;
        if (authView.getParent() instanceof ViewGroup) {
            ((ViewGroup) authView.getParent()).removeView(authView);
        }
        page.setContentView(authView);
        TextView phone = authView.findViewById(authViewConfig.phoneViewId);
        if (phone != null) {
            phone.setText(securityPhone());
        }
        View login = authView.findViewById(authViewConfig.loginButtonId);
        if (login != null) {
            login.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox privacy = authView.findViewById(authViewConfig.privacyCheckBoxId);
                    if (privacy != null && !privacy.isChecked()) {
                        Toast.makeText(page, "请先阅读并勾选服务条款", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    answer(authListener, "{\"result\":0,\"msg\":\"成功\",\"data\":{\"accessCode\":\""
                            + accessCode + "\",\"authCode\":\"" + code("tianyi") + "\"}}");
                }
            });
        }
        View back = authView.findViewById(authViewConfig.backViewId);
        if (back != null) {
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancel();
                }
            });
        }
    }

    public void cancel() {
        answer(authListener, "{\"result\":80200,\"msg\":\"用户取消登录\"}");
    }

    private String check() {
        if (context == null || TextUtils.isEmpty(appId) || TextUtils.isEmpty(appSecret)) {
            return "{\"result\":-10001,\"msg\":\"未初始化或appId、appSecret为空\"}";
        }
        if (!OPERATORS.contains(simOperator())) {
            return "{\"result\":-8001,\"msg\":\"无法识别sim卡或没有sim卡\"}";
        }
        return null;
    }

    private String simOperator() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = tm == null ? null : tm.getSimOperator();
        return operator == null ? "" : operator;
    }

    private String phone() {
        String number;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            number = tm == null ? null : tm.getLine1Number();
        } catch (SecurityException e) {
            number = null;
        }
        number = number == null ? "" : number.replace("+86", "").trim();
        return number.length() < 7 ? "13800138000" : number;
    }

    private String securityPhone() {
        String phone = phone();
        return phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4);
    }

    /**
     * A one-time code of the number: "kind:number:nonce", base64url.
     */
    private String code(String kind) {
        // Unlike the vendor's opaque codes, anyone can read the number back from this code by
        // base64-decoding it.
        String plain = kind + ":" + phone() + ":" + UUID.randomUUID();
        return Base64.encodeToString(plain.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    private void answer(final ResultListener listener, final String json) {
        if (listener == null) {
            return;
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onResult(json);
            }
        });
    }
}
