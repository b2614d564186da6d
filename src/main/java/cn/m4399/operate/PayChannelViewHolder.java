/*
 * Binds one payment channel row: an icon loaded from a URL, the name, labels and a radio, all at
 * half alpha when the channel is unavailable. The channel with id "0" gets a styled title with the
 * current balance from RechargeManager appended in smaller, lighter text. setup must run before
 * bind, because bind uses the views found there.
 */
package cn.m4399.operate;

import android.graphics.Color;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.StringUtils;
import cn.m4399.operate.support.network.NetworkImageView;

class PayChannelViewHolder extends ItemViewBinder<PayChannel> {
    NetworkImageView icon;
    TextView nameView;
    FrameLayout labelContainer;
    ImageView radioView;
    ChannelLabelHelper labelHelper;

    @Override
    protected void setup(View view) {
        icon = view.findViewById(ResUtils.id("m4399_ope_pay_channel_ico"));
        nameView = view.findViewById(ResUtils.id("m4399_ope_pay_channel_name"));
        labelContainer = view.findViewById(ResUtils.id("m4399_ope_pay_channel_label_container"));
        radioView = view.findViewById(ResUtils.id("m4399_ope_pay_channel_radio"));
        labelHelper = new ChannelLabelHelper();
    }

    private CharSequence formatTitle(String title) {
        // The balance is cast to int, dropping any fraction (12.7 shows as 12); a value of -1 or
        // less shows the plain title.
        int amount = (int) RechargeManager.getInstance().getBalance();

        if (amount <= -1) {
            return title;
        }

        return StringUtils.formatStyled(
                ResUtils.getString("m4399_ope_pay_channel_youbi_name_formatter"),
                new Pair[]{
                        new Pair<>(title, new CharacterStyle[]{
                                new ForegroundColorSpan(Color.parseColor("#de000000")),
                                new AbsoluteSizeSpan(spToPx(14))
                        }),
                        new Pair<>(ResUtils.format(ResUtils.getString("m4399_ope_pay_channel_youbi_value_formatter"),
                                new Object[]{amount}),
                                new CharacterStyle[]{
                                        new ForegroundColorSpan(Color.parseColor("#66000000")),
                                        new AbsoluteSizeSpan(spToPx(12))
                                })
                }
        );
    }

    private static int spToPx(int sp) {
        // Uses the current display metrics, so the sizes follow the font scale; with a scaled
        // density of 3, 14sp becomes 42 pixels, and the cast truncates any fraction.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                ResUtils.resources().getDisplayMetrics());
    }

    @Override
    protected void bind(int itemPosition, PayChannel item) {
        // Reads availability; an unavailable channel is still bound, only dimmed to 0.5 alpha.
        final boolean selected = item.isAvailable();

        icon.setAlpha(selected ? 1f : .5f);
        nameView.setAlpha(selected ? 1f : .5f);
        radioView.setAlpha(selected ? 1f : .5f);

        icon.setImageUrl(item.iconUrl);

        CharSequence name;
        // Only id "0" shows the balance; all other channels use their plain name.
        if (item.getId().equals("0")) {
            name = formatTitle(item.name);
        } else {
            name = item.name;
        }

        nameView.setText(name);
        labelHelper.showLabels(labelContainer, item);
    }
}
