/*
 * Turns an app-supplied auth layout into settings on one b_2 object. setupAuthView loads six
 * attribute holders from that layout through AttrLoader, sets fixed flags and a theme, then
 * applies phone, login layout, loading dialog, privacy and title settings in that order.
 * inflateAuthView inflates the same layout and moves an optional extend-view container onto the
 * b_2, placed below the login button. That placement reads buttonAttr, so it uses parsed values
 * only if setupAuthView ran first.
 */
package cn.m4399.operate.account.onekey.cm.attr;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import cn.m4399.operate.LoginOptions;
import cn.m4399.operate.PrivacyGroup;
import cn.m4399.operate.ViewClickBinder;
import cn.m4399.operate.support.ResUtils;

import com.cmic.gen.sdk.view.a_2.b_2;
import com.cmic.gen.sdk.view.f;

import org.json.JSONObject;

public class AuthViewBuilder {
    /**
     * Filled by AttrLoader in setupAuthView. The exception is titleAttr, which applyTitleBar
     * parses from the separate title layout.
     */
    final PhoneAttr phoneAttr = new PhoneAttr();
    final LoginButtonAttr buttonAttr = new LoginButtonAttr();
    final LoginTextAttr textAttr = new LoginTextAttr();
    final PrivacyCheckBoxAttr checkBoxAttr = new PrivacyCheckBoxAttr();
    final PrivacyTextAttr privacyTextAttr = new PrivacyTextAttr();
    final TitleAttr titleAttr = new TitleAttr();
    final LoadingIconAttr loadingAttr = new LoadingIconAttr();
    private final AttrLoader attrLoader = new AttrLoader();
    /**
     * The one target object: setupAuthView configures it and inflateAuthView attaches the extend
     * view to it.
     */
    private final b_2 authView = new b_2();

    public b_2 inflateAuthView(Activity activity, LoginOptions customView) {
        // Inflated without a parent, only so the extend container can be pulled out of it.
        ViewGroup authLayout = (ViewGroup) activity.getLayoutInflater().inflate(customView.getAuthLayout(), null);

        FrameLayout container = authLayout.findViewById(ResUtils.id("ct_account_extend_view_container"));
        // The container is optional. Without it, authView is returned with nothing attached.
        if (container != null) {
            final ViewParent parent = container.getParent();
            // A view that still has a parent cannot be added to another ViewGroup (Android throws
            // IllegalStateException), so it is detached first.
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(container);
            }

            // Bind click listeners of the extend views.
            if (ViewClickBinder.bindClicks(container, customView.getClickListener())) {
                // Change the layout params.
                ViewGroup.LayoutParams p = container.getLayoutParams();
                // Only margin layout params are handled; with any other kind the container is not
                // attached.
                if (p instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) p;
                    // For example, marginTop 300 and height 42 give 300 + 42 + 24 = 366 dp,
                    // converted to px. The container then starts 24 dp below the button's bottom
                    // edge.
                    params.topMargin = DimenUtil.dipToPx(buttonAttr.marginTop + buttonAttr.height + 24);
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    container.setLayoutParams(params);

                    // Below API 23 the container goes inside a full-screen RelativeLayout, keeping
                    // its own top margin, instead of being passed on directly.
                    if (23 > Build.VERSION.SDK_INT) {
                        RelativeLayout rv = new RelativeLayout(activity);
                        rv.setLayoutParams(new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT));
                        // Added with its own params, so the computed top margin still applies
                        // inside the wrapper.
                        rv.addView(container, params);
                        authView.a(rv);
                    } else {
                        authView.a(container);
                    }
                }
            }
        }
        return authView;
    }

    public void setupAuthView(LoginOptions customView) {
        // Fills the holders before any of the apply steps below read them.
        attrLoader.load(customView.getAuthLayout(),
                phoneAttr, buttonAttr, textAttr, loadingAttr, checkBoxAttr, privacyTextAttr);

        b_2 authViewBuilder = authView;
        authViewBuilder.d(true);
        authViewBuilder.a(true);

        // Android's full-screen, no-title light theme id is passed.
        authViewBuilder.k(android.R.style.Theme_Light_NoTitleBar_Fullscreen);

        authViewBuilder.b(0x00333333, true);

        // Each step reads holders that load already filled. applyTitleBar parses its own layout on
        // the spot.
        applyPhoneStyle(authViewBuilder);
        applyLoginLayout(authViewBuilder);
        setupLoadingDialog(authViewBuilder);
        applyPrivacy(authViewBuilder, customView.isPrivacyChecked(), customView.getPrivacyGroup());
        applyTitleBar(authViewBuilder, customView.getTitleLayout());
    }

    void applyLoginLayout(b_2 authViewBuilder) {
        // Login layout: text and btn.
        authViewBuilder.d(textAttr.textColor);
        // Button margins add the button and text margins on each side. For example, 20 + 10 gives
        // 30 dp left and right.
        authViewBuilder.c(buttonAttr.background);
        authViewBuilder.a(textAttr.text, textAttr.textColor, textAttr.textSize, false);
        authViewBuilder.c(buttonAttr.marginTop);
        authViewBuilder.b(buttonAttr.marginTop);
        // Width is MATCH_PARENT, and the height comes from the button's layout_height.
        authViewBuilder.b(ViewGroup.LayoutParams.MATCH_PARENT, buttonAttr.height);
        authViewBuilder.c(buttonAttr.marginLeft + textAttr.marginLeft,
                buttonAttr.marginRight + textAttr.marginRight);
    }

    void applyTitleBar(b_2 authViewBuilder, int customTitleLayout) {
        // Parse errors are printed and ignored, so the fields keep earlier values, or 0 if never
        // set.
        titleAttr.inflateSafely(customTitleLayout);

        // Application title layout.
        authViewBuilder.a(ResUtils.layoutId("umcsdk_title_layout"), "ct_account_webview_return");
        authViewBuilder.f(titleAttr.textSize);
        authViewBuilder.e(titleAttr.textColor);
    }

    void applyPrivacy(b_2 authViewBuilder,
                      boolean termDefaultChecked, PrivacyGroup privacyGroup) {
        // Drawable names come from the checkbox selector. They are null if the layout gave no
        // "button" attribute.
        authViewBuilder.b(checkBoxAttr.imgChecked);
        authViewBuilder.d(checkBoxAttr.imgUnchecked);
        authViewBuilder.a(
                checkBoxAttr.imgChecked, checkBoxAttr.imgUnchecked, 16, 16);
        // The initial checked state comes from the login options.
        authViewBuilder.c(termDefaultChecked);

        // Clickable text and privacy lists.
        privacyTextAttr.applyPrivacyItems(privacyGroup);
        // Always passes four name and URL pairs; missing items come through as "".
        authViewBuilder.a(privacyTextAttr.text,
                privacyTextAttr.getPrivacyName(0),
                privacyTextAttr.getPrivacyUrl(0),
                privacyTextAttr.getPrivacyName(1),
                privacyTextAttr.getPrivacyUrl(1),
                privacyTextAttr.getPrivacyName(2),
                privacyTextAttr.getPrivacyUrl(2),
                privacyTextAttr.getPrivacyName(3),
                privacyTextAttr.getPrivacyUrl(3));

        authViewBuilder.a(
                privacyTextAttr.textSize,
                privacyTextAttr.textColor,
                privacyTextAttr.getOpColor(), false, false);
        authViewBuilder.a(privacyTextAttr.textColor, privacyTextAttr.getApColor());

        authViewBuilder.d(16, 16);
        authViewBuilder.j(24);

        authViewBuilder.a(0);

        authViewBuilder.a(ResUtils.getString(ResUtils.stringId("umcsdk_privacy_unchecked_toast")));
        authViewBuilder.b(false);
    }

    void setupLoadingDialog(b_2 authViewBuilder) {
        // Keeps at most one progress dialog between the two callbacks: a builds and shows it with
        // the loading icon, and b dismisses it and drops the reference.
        authViewBuilder.a(new f() {
            CmProgressDialog progressDialog;

            @Override
            public void a(Context context, JSONObject jsonObject) {
                progressDialog = new CmProgressDialog(context, loadingAttr.iconRes);
                progressDialog.show();
            }

            @Override
            public void b(Context context, JSONObject jsonObject) {
                // The null and showing checks make b harmless if it comes before a or after an
                // earlier dismiss.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        });

    }

    void applyPhoneStyle(b_2 authViewBuilder) {
        authViewBuilder.a(phoneAttr.textSize, true);
        authViewBuilder.i(phoneAttr.textColor);
        // The same fixed quarter-screen top value goes to both calls.
        authViewBuilder.h(phoneAttr.marginTop);
        authViewBuilder.g(phoneAttr.marginTop);
    }
}
