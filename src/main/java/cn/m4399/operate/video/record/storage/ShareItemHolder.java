/*
 * Binds a share channel's icon and title into a grid cell, and shows the extra label only on the
 * game store channel.
 */
package cn.m4399.operate.video.record.storage;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.ItemViewBinder;
import cn.m4399.operate.support.ResUtils;

class ShareItemHolder extends ItemViewBinder<ShareItemHolder.ShareItem> {

    private ImageView icon;
    private TextView title;
    private TextView label;

    @Override
    protected void bind(int position, ShareItem value) {
        icon.setImageResource(value.iconRes);
        title.setText(value.title);
        // The game store cell is recognised by its localized title, the same test the click
        // handler in PublishDialog uses.
        label.setVisibility(value.title.equals(
                ResUtils.getString(ResUtils.stringId("m4399_ope_share_game_store"))) ?
                View.VISIBLE : View.GONE);
    }

    @Override
    protected void setup(View convert) {
        icon = (ImageView) convert.findViewById(ResUtils.id("m4399_ope_share_item_iv"));
        title = (TextView) convert.findViewById(ResUtils.id("m4399_ope_share_item_tv"));
        label = (TextView) convert.findViewById(
                    ResUtils.id("m4399_ope_share_item_tv_label"));
    }

    /**
     * Holds a channel's shown title and its drawable resource id.
     */
    static class ShareItem {
        String title;
        int iconRes;

        ShareItem(String t, int i) {
            title = t;
            iconRes = i;
        }
    }
}
