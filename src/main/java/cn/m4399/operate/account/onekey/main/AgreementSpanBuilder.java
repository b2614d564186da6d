/*
 * Turns the privacy group of the login options into agreement text. Each privacy name is filled
 * into a template, then found in the result and given a color span and, for link entries, a click
 * span with no underline. Subclasses decide which Activity a clicked view belongs to and what
 * opening an agreement does. A click is dropped when that Activity is not alive, and exceptions
 * from building spans or handling a click are printed, not thrown.
 */
package cn.m4399.operate.account.onekey.main;

import android.app.Activity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import cn.m4399.operate.LoginOptions;
import cn.m4399.operate.PrivacyGroup;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.ResUtils;

/**
 * 根据协议列表信息，构建协议文本片段。
 */
public abstract class AgreementSpanBuilder {
    /**
     * The click handler looks up the Activity through the subclass and calls onAgreementClick only
     * if that Activity is alive; any exception from the handler is printed so a bad link cannot
     * crash the text view.
     */
    private NoUnderlineSpan createClickSpan(final PrivacyGroup.LinkPrivacy 
                                                    privacyLink) {
        return new NoUnderlineSpan() {
            @Override
            public void onClick(final View view) {
                Activity activity = getActivity(view);
                if (ActivityUtils.isAlive(activity)) {
                    try {
                        onAgreementClick(activity, privacyLink);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
    }

    /**
     * Collects the privacy names in array order and uses them as the format arguments.
     */
    private String buildText(PrivacyGroup privacyGroup) {
        PrivacyGroup.Privacy[] privacies = privacyGroup.getPrivacies();
        String[] args = new String[privacies.length];
        for (int i = 0; i < privacies.length; i++) {
            args[i] = privacies[i].getName();
        }

        // A title is a format string filled positionally; for example title "Agree to %s and %s"
        // with names Terms, Privacy gives "Agree to Terms and Privacy". Without a title the text
        // comes from ResUtils.format keyed by the group type.
        return privacyGroup.getTitle() != null
                ? String.format(privacyGroup.getTitle(), (Object[]) args)
                : ResUtils.format(privacyGroup.getType(), args);
    }

    /**
     * 拼接协议片段为一个 {@link SpannableStringBuilder SpannableString}
     * 实例。
     *
     * @param options 登录配置项。
     * @return 可用于显示的协议文本。
     */
    public SpannableStringBuilder buildAgreementText(LoginOptions options) {
        PrivacyGroup privacyGroup = options.getPrivacyGroup();
        String templateText = buildText(privacyGroup);
        SpannableStringBuilder builder = new SpannableStringBuilder
                (templateText);
        try {
            for (PrivacyGroup.Privacy privacy : privacyGroup
                    .getPrivacies()) {
                // The span is placed at the first occurrence of the name only, so a name that also
                // appears earlier in the template styles that earlier text.
                String linkText = privacy.getName();
                // 根据协议文本在整个协议字符串中查找对应协议片段。
                int idx = templateText.indexOf(linkText);
                // 协议片段着色。
                if (privacy.getLinkResId() != 0) {
                    // The getLinkResId() value is passed straight in as the span color, and zero
                    // means no color span is added.
                    builder.setSpan(new ForegroundColorSpan(privacy
                                    .getLinkResId()), idx, idx + linkText.length(),
                            Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                }
                // 协议片段设置单击事件。
                if (privacy instanceof PrivacyGroup.LinkPrivacy) {
                    // Only LinkPrivacy entries become clickable; plain Privacy entries are at most
                    // colored.
                    builder.setSpan(createClickSpan((PrivacyGroup.LinkPrivacy) privacy),
                            idx,
                            idx + linkText.length(),
                            Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                }
            }
        } catch (Exception e) {
            // Whatever spans were set before the failure are kept, so a partly styled text is
            // still returned.
            e.printStackTrace();
        }

        return builder;
    }

    /**
     * 从 View 中获取所在的 Activity。
     *
     * @param view 被点击的 {@link View}。
     * @return 当前 Span 所在的 {@link Activity}。
     */
    public abstract Activity getActivity(View view);

    /**
     * 点击协议中的链接后，引导用户跳转至协议页。
     *
     * @param startingAct 当前 Activity。
     * @param link        协议链接。
     */
    protected abstract void onAgreementClick(Activity startingAct,
                                             final PrivacyGroup.LinkPrivacy 
                                                     link);

    /**
     * Overrides updateDrawState without calling super, so ClickableSpan's default link color and
     * underline are never applied; the visible color comes only from the separate
     * ForegroundColorSpan.
     */
    private static abstract class NoUnderlineSpan extends ClickableSpan {
        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(false);
        }
    }
}
