/*
 * Shows the VIP upgrade notice: a title, tips and a grid of benefit items, with a main button, a
 * close icon and two "equity" triggers. The grid starts with its scroll bar off and move events
 * consumed; expandEquity() hides the decorations, lets the grid scroll and resizes it from its
 * item count. Both the main button and the close icon report the notice as read on a background
 * thread and dismiss, and when fromCoupon is true they first open the VIP coupon dialog. The main
 * button then opens the notice's URL in a ViceDialog if one is given.
 */
package cn.m4399.operate.coupon;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;

import cn.m4399.operate.Analytics;
import cn.m4399.operate.ItemAdapter;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.extension.person.ViceDialog;
import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.network.NetworkRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

class VipUpgradeDialog extends AbsDialog {
    private static final String READ_URL = "https://m.gameapi.example/openapiv2/boxVip-read.html";
    /**
     * True when the notice came from a non-timed showNotice() call; it makes dismissal continue to
     * the coupon dialog.
     */
    private final boolean fromCoupon;
    private final VipNotice.NoticeData data;
    /**
     * False until expandEquity runs; the grid's touch listener reads it to decide whether move
     * events are consumed.
     */
    private boolean scrollLocked;

    VipUpgradeDialog(Activity activity, VipNotice.NoticeData data, boolean fromCoupon) {
        super(activity, new DialogBuilder()
                .layout(ResUtils.layoutId("m4399_ope_vip_upgrade_dialog"))
                .width(ResUtils.dimenId("m4399_operate_vip_upgrade_dialog_width"))
                .theme(ResUtils.style("m4399.Operate.Theme.Dialog.Content.Translucent")));
        this.fromCoupon = fromCoupon;
        this.data = data;
        setOwnerActivity(activity);
    }

    /**
     * Leaves the height unchanged with no adapter or fewer than 3 items.
     */
    private void adjustGridHeight(GridView gridView) {
        ListAdapter adapter = gridView.getAdapter();
        if (adapter == null) {
            return;
        }

        int size = adapter.getCount();
        if (size < 3) {
            return;
        }

        ViewGroup.LayoutParams params = gridView.getLayoutParams();
        boolean isPortrait = OperateCenter.getInstance().getConfig().isPortrait();
        // More than 9 items in portrait or 6 in landscape switches to a fixed height of 308 or 208
        // dp. Otherwise the height is summed row by row.
        if ((isPortrait && size > 9) || (!isPortrait && size > 6)) {
            // 内容过多时使用固定高度
            params.height = ResUtils.dpToPx(isPortrait ? 308 : 208);
        } else {
            int columns = gridView.getNumColumns();
            int height = 0;
            // Measures the first item of each row and adds 10 dp per row. With 3 columns and 7
            // items, i takes 0, 3 and 6, so the height is three item heights plus 30 dp.
            for (int i = 0; i < adapter.getCount(); i += columns) {
                // 计算高度
                View item = adapter.getView(i, null, gridView);
                // measure(0, 0) uses UNSPECIFIED for both sides, so each item reports its natural
                // size.
                item.measure(0, 0);
                height += item.getMeasuredHeight();
                height += ResUtils.dpToPx(10);
            }
            // 约束高度
            params.height = height;
        }
        gridView.setLayoutParams(params);
    }

    private void reportAndDismiss() {
        // The coupon dialog request starts before the read report, and both proceed independently
        // of the dismissal.
        if (fromCoupon) {
            VipCoupon.show2();
        }
        // 提交阅读，不需要后续处理
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<>();
                params.put("state", ActivityTracker.getInstance().getUser().state);
                params.put("device", ActivityTracker.getInstance().deviceId());
                // send() is called without a callback, so the read report's result is ignored.
                NetworkRequest.post().url(READ_URL)
                        .addBodyParams(params).send();
            }
        }).start();
        dismiss();
    }

    private void expandEquity() {
        // Setting this lets move events reach the grid, so it can scroll once expanded.
        scrollLocked = true;
        setViewVisible(ResUtils.id("m4399_ope_vip_upgrade_stationery_bg"), false);
        // Both triggers are disabled so expansion happens only once, and the close icon replaces
        // the hidden decorations.
        setEnabled(ResUtils.id("m4399_ope_vip_upgrade_tv_equity"), false);
        setEnabled(ResUtils.id("m4399_ope_vip_upgrade_iv_spread"), false);
        setViewVisible(ResUtils.id("m4399_ope_vip_upgrade_right_silk"), false);
        setViewVisible(ResUtils.id("m4399_ope_vip_upgrade_ll_below"), false);
        setViewVisible(ResUtils.id("m4399_ope_vip_upgrade_iv_stroke"), false);
        setViewVisible(ResUtils.id("m4399_ope_vip_upgrade_iv_close"), true);
        GridView gridView = (GridView) findViewById(ResUtils.id("m4399_ope_vip_upgrade_gridview"));
        gridView.setVerticalScrollBarEnabled(true);
        gridView.canScrollVertically(-1);
        adjustGridHeight(gridView);
    }

    @Override
    protected void initView() {
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void initData() {
        setText(ResUtils.id("m4399_ope_vip_upgrade_dialog_tv_title"), data.title);
        setText(ResUtils.id("m4399_ope_vip_upgrade_dialog_tv_desc"), data.tips);
        setText(ResUtils.id("m4399_ope_id_btn_vip_upgrade_get"), data.buttonName);
        GridView gridView = (GridView) findViewById(ResUtils.id("m4399_ope_vip_upgrade_gridview"));

        // 不能滚动
        gridView.setVerticalScrollBarEnabled(false);

        // Copies the content array into a list for ItemAdapter. This assumes content is non-null,
        // that is, the response had a "content" array.
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < data.content.length(); i++) {
            list.add(data.content.optJSONObject(i));
        }
        gridView.setAdapter(new ItemAdapter<>(gridView, list, VipUpgradeItemHolder.class,
                ResUtils.layoutId("m4399_ope_vip_upgrade_dialog_item")));
        // Returning true consumes ACTION_MOVE while scrollLocked is false, which blocks scrolling
        // before expansion. After expandEquity, moves pass through to the grid.
        gridView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return event.getAction() == MotionEvent.ACTION_MOVE && !scrollLocked;
            }
        });

        setClickListener(ResUtils.id("m4399_ope_id_btn_vip_upgrade_get"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports, dismisses and tracks event 123 before checking the URL, so a button
                // with no URL still closes the notice.
                reportAndDismiss();
                Analytics.track(123);

                if (TextUtils.isEmpty(data.buttonUrl)) {
                    return;
                }

                // Forwards fromCoupon to the opened dialog.
                new ViceDialog(getOwnerActivity(), data.buttonUrl, true,
                        2, fromCoupon).show();
            }
        });
        // 关闭通知
        setClickListener(ResUtils.id("m4399_ope_vip_upgrade_iv_close"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportAndDismiss();
            }
        });

        // 查看权益
        setClickListener(ResUtils.id("m4399_ope_vip_upgrade_tv_equity"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                expandEquity();
                Analytics.track(122);
            }
        });
        // The spread icon expands the same way as the equity text but records no analytics event.
        setClickListener(ResUtils.id("m4399_ope_vip_upgrade_iv_spread"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                expandEquity();
            }
        });
    }
}
