/*
 * Builds the operator sign-in page from the login options' layout and turns its privacy text into
 * clickable agreement links. It also gives the sign-in SDK the ids of the views it drives.
 * createView and createConfig both expect the same layout, since the config's ids must exist in
 * the inflated page.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.com.chinatelecom.account.sdk.AuthViewConfig;
import cn.m4399.operate.account.onekey.main.AgreementSpanBuilder;
import cn.m4399.operate.support.ResUtils;

/**
 * Makes the China Telecom auth page from the login options: the page with its privacy terms, and
 * which of its views the sign-in SDK fills in and listens to.
 */
class AuthViewFactory {
    /**
     * Inflates the auth layout. Its context decides what the page's views return from getContext.
     */
    private final LayoutInflater inflater;
    /**
     * Whether the page stays open after a failed auth; no option asks for it.
     */
    final boolean keepOpen = false;

    AuthViewFactory(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    /**
     * The page; its privacy text names the options' terms, each link opening its address.
     */
    View createView(LoginOptions options) {
        // With a null parent, the root's layout params from the file are not applied; the SDK
        // places the page itself.
        View page = inflater.inflate(options.getAuthLayout(), null);
        TextView privacy = page.findViewById(ResUtils.id("ct_auth_privacy_text"));
        // Layouts without the privacy text view still work, just without agreement links.
        if (privacy != null) {
            privacy.setText(new AgreementSpanBuilder() {
                @Override
                public Activity getActivity(View view) {
                    // The activity that opens an agreement is taken from the clicked view's
                    // context, so the page must be inflated with an Activity context.
                    return (Activity) view.getContext();
                }

                @Override
                protected void onAgreementClick(Activity startingAct, PrivacyGroup.LinkPrivacy link) {
                    // Each agreement link opens its url with an ACTION_VIEW intent in whatever app
                    // handles it.
                    startingAct.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link.getUrl())));
                }
            }.buildAgreementText(options));
            // Without LinkMovementMethod, the text's click spans would not react to taps.
            privacy.setMovementMethod(LinkMovementMethod.getInstance());
        }
        return page;
    }

    /**
     * The options are not used here. The four ids are the layout's number, login button, privacy
     * checkbox and return views, in the order the constructor takes them.
     */
    AuthViewConfig createConfig(LoginOptions options) {
        return new AuthViewConfig(ResUtils.id("ct_account_insensitive_phone"),
                ResUtils.id("ct_account_login_btn"),
                ResUtils.id("ct_auth_privacy_checkbox"),
                ResUtils.id("ct_account_webview_return"));
    }
}
