// A plain stand-in for the China Mobile one-key sign-in SDK's auth page, written for this project from its callers; not the vendor's code.
package com.cmic.gen.sdk.view;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.m4399.operate.CmAuthHelper;

import org.json.JSONObject;

/**
 * The auth page: the app's title bar, the masked number (view id umcsdk_phone), the login button
 * (umcsdk_login_btn), the privacy box (umcsdk_privacy_checkbox) and text (umcsdk_privacy_text),
 * and the app's extra view. Login with the box ticked answers an auth token and shows the app's
 * loading until the app closes the page; back, or the title bar's back view, cancels.
 */
public class GenLoginAuthActivity extends Activity {
    private a_2 config;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The app restyles the page while it is created, so the theme is read after.
        super.onCreate(savedInstanceState);
        final CmAuthHelper helper = CmAuthHelper.getInstance(this);
        config = helper.themeConfig();

        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        if (config.titleLayout != 0) {
            View title = getLayoutInflater().inflate(config.titleLayout, page, false);
            page.addView(title);
            View back = title.findViewById(id(config.backViewName));
            if (back != null) {
                back.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancel();
                    }
                });
            }
        }

        TextView phone = new TextView(this);
        phone.setId(id("umcsdk_phone"));
        phone.setText(helper.securityPhone());
        page.addView(phone);

        Button login = new Button(this);
        login.setId(id("umcsdk_login_btn"));
        login.setText(TextUtils.isEmpty(config.loginText) ? "本机号码一键登录" : config.loginText);
        page.addView(login);

        final CheckBox privacy = new CheckBox(this);
        privacy.setId(id("umcsdk_privacy_checkbox"));
        privacy.setChecked(config.privacyChecked);
        page.addView(privacy);
        TextView privacyText = new TextView(this);
        privacyText.setId(id("umcsdk_privacy_text"));
        privacyText.setText(config.privacyText == null ? ""
                : config.privacyText.replace("$$运营商条款$$", helper.operatorTerms()));
        page.addView(privacyText);

        if (config.extraView != null) {
            if (config.extraView.getParent() instanceof ViewGroup) {
                ((ViewGroup) config.extraView.getParent()).removeView(config.extraView);
            }
            page.addView(config.extraView);
        }
        setContentView(page);

        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!privacy.isChecked()) {
                    Toast.makeText(GenLoginAuthActivity.this, TextUtils.isEmpty(config.uncheckedToast)
                            ? "请先阅读并勾选服务条款" : config.uncheckedToast, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (config.loading != null) {
                    config.loading.a(GenLoginAuthActivity.this, new JSONObject());
                }
                // The token comes from CmAuthHelper.onLogin here, not from the operator's network
                // as on the real SDK's page.
                helper.onLogin();
            }
        });
        helper.onPageShown(this);
    }

    @Override
    public void onBackPressed() {
        cancel();
    }

    @Override
    protected void onDestroy() {
        if (config.loading != null) {
            config.loading.b(this, new JSONObject());
        }
        super.onDestroy();
    }

    private void cancel() {
        CmAuthHelper.getInstance(this).onCancel();
        finish();
    }

    private int id(String name) {
        return getResources().getIdentifier(name, "id", getPackageName());
    }
}
