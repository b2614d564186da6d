/*
 * Shows the quit-game dialog. requestAndShow posts the user state and device id to the exit
 * endpoint only while no config is cached, stores the parsed QuitConfig in a static field, and
 * reuses it on later calls. showQuitDialog builds an ActionDialog whose button labels, title and
 * layout come from that config. It falls back to built-in strings and the empty layout when the
 * config is null, flagged empty, or has an empty list. The left button reports quitting after a
 * 200 ms delay and may kill the process. The right button and the close icon report staying. In
 * the full layout, fillItems adds one row per list entry, styled from quitItems by the entry's
 * type.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Outline;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.extension.fab.FabController;
import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.support.network.NetworkRequest;
import cn.m4399.operate.support.network.ResponseParser;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

class QuitDialogHelper {
    /**
     * Server-provided dialog content. isSuccess accepts a response only when ResponseChecker finds
     * code 200 and a result field, and parse reads fields from that info object.
     */
    private static class QuitConfig implements ResponseParser {
        boolean isEmpty;
        String title;
        String emptyTitle;
        JSONArray list;
        JSONObject leftButton;
        JSONObject rightButton;

        @Override
        public boolean isSuccess(int statusCode, JSONObject result) {
            return new ResponseChecker().expect(200, "code").require("result").check(result);
        }

        @Override
        public void parse(JSONObject info) {
            title = info.optString("title");
            emptyTitle = info.optString("empty_title");
            // A missing isEmpty defaults to 1, so the dialog uses the empty layout unless the
            // server sends another value.
            isEmpty = info.optInt("isEmpty", 1) == 1;
            list = info.optJSONArray("list");
            leftButton = info.optJSONObject("left_button");
            rightButton = info.optJSONObject("right_button");
        }
    }

    private static final String exitIndexUrl = "https://m.api.example/openapiv2/exit-index.html";

    /**
     * Shared by all instances for the life of the process; once it is non-null, requestAndShow
     * never asks the server again.
     */
    private static QuitConfig cachedConfig;

    // 每项: 图标, 背景, 统计事件 ID
    private static final int[][] quitItems = new int[][]{
            {
                    ResUtils.drawableId("m4399_ope_quit_dialog_item_forum"),
                    ResUtils.drawableId("m4399_ope_shape_quit_dialog_item_forum"),
                    30,
            },
            {
                    ResUtils.drawableId("m4399_ope_quit_dialog_item_gift"),
                    ResUtils.drawableId("m4399_ope_shape_quit_dialog_item_gift"),
                    32,
            },
            {
                    ResUtils.drawableId("m4399_ope_quit_dialog_item_coupon"),
                    ResUtils.drawableId("m4399_ope_shape_quit_dialog_item_coupon"),
                    120,
            },
            {
                    ResUtils.drawableId("m4399_ope_quit_dialog_item_strategy"),
                    ResUtils.drawableId("m4399_ope_shape_quit_dialog_item_strategy"),
                    31,
            },
            {
                    ResUtils.drawableId("m4399_ope_quit_dialog_item_activitys"),
                    ResUtils.drawableId("m4399_ope_shape_quit_dialog_item_activitys"),
                    121,
            },
    };

    /**
     * With no cached config, a request is sent and the dialog shows from its callback; otherwise
     * the dialog shows at once from the cache.
     */
    void requestAndShow(final Activity activity, final OperateCenter.OnQuitGameListener listener) {
        // 已缓存配置时不再请求.
        if (cachedConfig == null) {
            HashMap<String, String> params = new HashMap<>();
            params.put("state", ActivityTracker.getInstance().getUser().state);
            params.put("device", ActivityTracker.getInstance().deviceId());

            NetworkRequest.post().url(exitIndexUrl).addBodyParams(params)
                    .execute(QuitConfig.class, new ResultCallback<QuitConfig>() {
                        @Override
                        public void onResult(AlResult<QuitConfig> result) {
                            // If the result carries no data, the cache stays null, the dialog
                            // still shows with defaults, and the next call requests again.
                            cachedConfig = result.data();
                            showQuitDialog(activity, listener, result.data());
                        }
                    });
        } else {
            showQuitDialog(activity, listener, cachedConfig);
        }
    }

    private void showQuitDialog(
            final Activity activity,
            final OperateCenter.OnQuitGameListener listener,
            final QuitConfig config)
    {
        // Example: a config with isEmpty false but an empty list still counts as empty, so the
        // empty layout is used and fillItems is never reached.
        final boolean isEmptyView = config == null || config.isEmpty || config.list.length() == 0;

        AbsDialog.DialogBuilder builder = new AbsDialog.DialogBuilder()
                .width(ResUtils.dimenId("m4399_dialog_width_304"))
                .setPositiveButton(
                        config == null || config.leftButton == null ? ResUtils.getString(ResUtils.stringId("m4399_ope_quit_game")) : config.leftButton.optString("name"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Analytics.track(118);

                                // AppTasks.finishAll is only called on API 21 and above; older
                                // versions skip it and go straight to the floating button.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    AppTasks.finishAll();
                                }

                                ActivityTracker.getInstance().fabController().show(FabController.ShowSource.ASSIST_HIDE_DIALOG);
                                dialog.dismiss();

                                // The listener hears onQuitGame(true) 200 ms later on the main
                                // thread, after the dialog has been dismissed.
                                new Handler(Looper.getMainLooper())
                                        .postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                listener.onQuitGame(true);

                                                // The process is killed only when the left button's
                                                // func is "kill_process", and only after the
                                                // listener has been told.
                                                if (config != null && config.leftButton != null && "kill_process"
                                                        .equals(config.leftButton.optString("func")))
                                                {
                                                    AppUtils.killProcess(activity);
                                                }
                                            }
                                        }, 200);
                            }
                        })
                .setNegativeButton(
                        config == null || config.rightButton == null ? ResUtils.getString(ResUtils.stringId("m4399_ope_quit_stay_at_game")) : config.rightButton.optString("name"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Analytics.track(119);

                                dialog.dismiss();

                                // The listener is told before any routing, so it learns the user
                                // stayed even if the action below starts another screen.
                                listener.onQuitGame(false);

                                // Routing happens only when the right button's func equals the
                                // literal checked here; the whole button object is parsed as the
                                // action.
                                if (config != null && config.rightButton != null && "4399game".equals(config.rightButton
                                        .optString("func")))
                                {
                                    ActionRouter.ActionInfo actionInfo = new ActionRouter.ActionInfo();
                                    actionInfo.parse(config.rightButton);
                                    ActionRouter.start2(activity, actionInfo);
                                }
                            }
                        })
                .theme(ResUtils.style("m4399.Operate.Theme.Dialog.Content.Translucent"))
                .cancelable(true)
                .layout(isEmptyView ? ResUtils.layoutId("m4399_ope_quit_dialog_empty") : ResUtils.layoutId("m4399_ope_quit_dialog"));

        new ActionDialog(activity, builder) {
            @Override
            protected void initView() {
                // With a null config, the layout's own title text is left in place.
                if (config != null) {
                    setText(
                            ResUtils.id("m4399_ope_quit_dialog_title"),
                            Html.fromHtml(isEmptyView ? config.emptyTitle : config.title)
                    );
                }

                // The empty layout wires only the close icon, which counts as staying; rows and
                // rounded corners are skipped by the return below.
                if (isEmptyView) {
                    setClickListener(ResUtils.id("m4399_ope_quit_dialog_iv_close"), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Analytics.track(124);
                            dismiss();

                            listener.onQuitGame(false);
                        }
                    });

                    return;
                }

                // 适配 5.0 及以上的圆角背景
                RelativeLayout title = (RelativeLayout) findViewById(ResUtils.id("m4399_ope_quit_dialog_title_bg"));
                // The rounded clip needs the outline APIs added in API 21; older versions keep the
                // title background's square corners.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    title.setOutlineProvider(new ViewOutlineProvider() {
                        @Override
                        public void getOutline(View view, Outline outline) {
                            // The outline covers the whole view with a 10 dp corner radius, and it
                            // is read at the view's current size.
                            outline.setRoundRect(
                                    0,
                                    0,
                                    view.getWidth(),
                                    view.getHeight(),
                                    ResUtils.dpToPx(10.0F));
                        }
                    });

                    title.setClipToOutline(true);
                }

                // 选项
                LinearLayout quitLayout = (LinearLayout) findViewById(ResUtils.id("m4399_ope_id_ll_quit"));
                // Reached only for the non-empty layout, where isEmptyView is false.
                fillItems(activity, quitLayout, config);
            }
        }.show();
    }

    /**
     * Adds one row per entry in config.list, in list order. Each row takes its title and desc from
     * the entry, its icon and background from quitItems, and its click routes the entry as an
     * action.
     */
    private void fillItems(
            final Activity activity, final LinearLayout quitLayout, final QuitConfig config)
    {
        // Each item's type is 1-based into quitItems, so only types 1 to 5 are valid; a missing or
        // other type is skipped.
        for (int i = 0; i < config.list.length(); i++) {
            // The view is inflated before the checks, so a skipped entry just discards it.
            View view = AppContext.inflate(ResUtils.layoutId("m4399_ope_quit_item"));
            final JSONObject item = config.list.optJSONObject(i);
            // A non-object entry ends filling altogether; no rows after it are added.
            if (item == null) {
                return;
            }
            // Example: type 3 gives index 2, the third row of quitItems; a missing type reads as
            // 0, giving index -1, which is skipped.
            final int index = item.optInt("type") - 1;
            if (index < 0 || index >= quitItems.length) {
                continue;
            }

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The event id tracked is the third column of the matching quitItems row.
                    Analytics.track(quitItems[index][2]);
                    ActionRouter.ActionInfo actionInfo = new ActionRouter.ActionInfo();
                    actionInfo.parse(item);
                    ActionRouter.start2(activity, actionInfo);
                }
            });

            // The row is added before it is styled, so getChildCount below already includes it.
            quitLayout.addView(view);

            // 简称
            TextView title = (TextView) view.findViewById(ResUtils.id("m4399_ope_id_tv_quit_ic"));
            title.setText(item.optString("title"));

            // 文字
            TextView content = (TextView) view.findViewById(ResUtils.id("m4399_ope_id_tv_quit_content"));
            content.setText(item.optString("desc"));

            // 图片
            ImageView image = (ImageView) view.findViewById(ResUtils.id("m4399_ope_quit_item_iv"));
            image.setImageDrawable(ResUtils.getDrawable(quitItems[index][0]));

            // 背景
            RelativeLayout bg = (RelativeLayout) view.findViewById(ResUtils.id("m4399_ope_quit_dialog_rl_bg"));
            bg.setBackgroundResource(quitItems[index][1]);

            // 第一个 item
            if (quitLayout.getChildCount() == 1) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bg.getLayoutParams();
                params.topMargin = 0;
                bg.setLayoutParams(params);
            }
        }
    }
}
