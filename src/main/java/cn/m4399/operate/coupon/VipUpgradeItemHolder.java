/*
 * Binds one benefit item, held as a JSON object, to a grid cell for the VIP upgrade dialog.
 * setup() looks up the icon, corner badge and title views once per cell, and bind() fills them
 * from the item's "icon", "corner_mark" and "title" fields on each use. Missing fields read as
 * empty strings through optString.
 */
package cn.m4399.operate.coupon;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.ItemViewBinder;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.network.NetworkImageView;

import org.json.JSONObject;

class VipUpgradeItemHolder extends ItemViewBinder<JSONObject> {
    private NetworkImageView thumbnail;
    private TextView cornerText;
    private TextView descText;

    @Override
    protected void bind(int pos, JSONObject data) {
        thumbnail.setImageUrl(data.optString("icon"));
        // The corner badge is hidden when there is no mark and shown otherwise.
        if (TextUtils.isEmpty(data.optString("corner_mark"))) {
            cornerText.setVisibility(View.GONE);
        } else {
            cornerText.setVisibility(View.VISIBLE);
            cornerText.setText(data.optString("corner_mark"));
        }
        // A missing "title" leaves the description empty rather than keeping text from a
        // previously bound item.
        descText.setText(data.optString("title"));
    }

    @Override
    protected void setup(View base) {
        // Runs once per cell view; bind() reuses these references on every later call.
        thumbnail = (NetworkImageView) base.findViewById(ResUtils.id("m4399_ope_vip_upgrade_item_thumbnail"));
        cornerText = (TextView) base.findViewById(ResUtils.id("m4399_ope_vip_upgrade_item_tv_corner"));
        descText = (TextView) base.findViewById(ResUtils.id("m4399_ope_vip_upgrade_item_tv_desc"));
    }
}
