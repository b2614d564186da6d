/*
 * Routes link strings to in-app screens by prefix: clipboard copy, feedback, two customer-service
 * variants, several game-box pages opened through GameBoxLauncher, an ID-card authentication page,
 * and a full-screen web page for anything else. Prefixes are checked in order and the first match
 * wins. Extra values such as titles, ids and orientation travel as "&key=value" pieces that are
 * found by plain substring search, not URI parsing, and are removed from the address before it is
 * opened. handleUrlWithCallback adds one more prefix, customonclick:, which goes back to the
 * caller instead of navigating.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;

import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.extension.ics.CustomerServiceFragment;
import cn.m4399.operate.extension.ics.CustomerServiceFragment54;
import cn.m4399.operate.extension.person.BindIdCardFragment;
import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.DeviceInfo;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.StringUtils;
import cn.m4399.operate.support.Toaster;
import cn.m4399.operate.support.app.HtmlFragment;

public class JumpUrlHandler {

    /**
     * 按链接协议分发跳转，customonclick: 协议交给回调处理
     *
     * @param url 链接协议
     */
    public static void handleUrlWithCallback(Activity context, Banner host, final String url,
            final ResultCallback<Void> callback) {
        // A customonclick: link only reports OK to the callback, which must therefore be non-null;
        // all other links go to dispatchUrl with host as its second argument.
        if (url.startsWith("customonclick:")) {
            callback.onResult(new AlResult<Void>(AlResult.OK));
        } else {
            dispatchUrl(context, host, url);
        }
    }

    /**
     * Several prefixes have no colon, so for example "jump-to-circleX" still opens the forums.
     */
    public static void dispatchUrl(Activity activity, Object context, final String url) {
        if (url.startsWith("copy:")) {
            // 复制功能
            StringUtils.copyToClipboard(url.replace("copy:", ""));
            Toaster.show(ResUtils.stringId("m4399_ope_auth_copy_success"));
        } else if (url.startsWith("jump-to-feedback")) {
            // "fullscreen" anywhere in the link, not just as a parameter, selects the full-screen
            // feedback page.
            FeedbackFragment.open(activity, url.contains("fullscreen"));
        } else if (url.startsWith("jump-to-server:") || url.startsWith("jump-to-54-server:")) {
            // 客服系统
            boolean isDuokan = url.startsWith("jump-to-server:");
            String title = ResUtils.getString(ResUtils.stringId("m4399_ope_index_customer_service_web_title"));
            String uri = url.replace(isDuokan ? "jump-to-server:" : "jump-to-54-server:", "");
            if (url.contains("&title=")) {
                title = url.substring(url.indexOf("&title="));
                title = title.replace("&title=", "");
                if (title.indexOf("&") > 0) {
                    title = title.substring(0, title.indexOf("&"));
                }
                if (isDuokan) {
                    uri = uri.replace("&title=" + title, "");
                }
            }
            // The builder's start still switches to CustomerServiceFragment54 whenever uri
            // contains the sdk_54kf marker and is not redirected to its alternate link, so the
            // fragment chosen here applies only outside that case.
            HtmlFullScreenFragment54.builder()
                    .fragment(isDuokan ? CustomerServiceFragment.class : (DeviceInfo.sdkInt >= Build.VERSION_CODES.M
                            ? CustomerServiceFragment54.class : CustomerServiceFragment.class))
                    .title(title)
                    .url(uri)
                    .start(activity, OperateActivity.class);
        } else if (url.startsWith("jump-to-circle")) {
            // 社区
            new GameBoxLauncher()
                    .openForums()
                    .launchHtmlDialog(activity);
        } else if (url.startsWith("jump-to-strategy")) {
            // 攻略
            new GameBoxLauncher()
                    .openStrategy()
                    .launchHtmlDialog(activity);
        } else if (url.startsWith("jump-to-dynamic")) {
            // 动态
            new GameBoxLauncher()
                    .openZoneTopic()
                    .launchHtmlDialog(activity);
        } else if (url.startsWith("jump-to-gift")) {
            // 礼包页面
            new GameBoxLauncher()
                    .openGiftAction(ActivityTracker.getInstance().config().game.id)
                    .launchHtmlDialog(activity);
        } else if (url.startsWith("jump-to-website")) {
            // 官网
            new GameBoxLauncher()
                    .openHome()
                    .launchHtmlDialog(activity);
        } else if (url.startsWith("jump-to-post-detail:")) {
            // 帖子详情页面
            String s = url.replace("jump-to-post-detail:", "");
            // The rest of the link must be a decimal integer; otherwise Integer.parseInt throws
            // out of this method, since this branch has no catch.
            new GameBoxLauncher()
                    .openWebView(Integer.parseInt(s), ActivityTracker.getInstance().config().game.name,
                            "extra_a_label_click")
                    .launchHtmlDialog(activity);
        } else if (url.startsWith("jump-to-post-coupon:")) {
            // 礼惠券页面
            String s = url.replace("jump-to-post-coupon:", "");
            new GameBoxLauncher()
                    .openCoupon(s)
                    .launchHtmlDialog(activity);
        } else if (url.startsWith("jump-to-game-box-activies:")) {
            // 游戏盒活动页面
            String s = url.replace("jump-to-game-box-activies:", "");
            new GameBoxLauncher()
                    .openActivityDetail(Integer.parseInt(Uri.parse(s).getLastPathSegment()
                            .replace(".html", "")), s)
                    .launchHtmlDialog(activity);
        } else if (url.startsWith("jump-to-game-box-tool:")) {
            // 游戏盒工具箱页面
            try {
                // 获取url
                String urlPost = url.replace("jump-to-game-box-tool:", "");
                String s;
                String urlTool;
                String contenTitle = null;
                // 获取id
                if (url.contains("&game-box-tool-id=")) {
                    urlTool = urlPost
                            .substring(0, urlPost.indexOf("&game-box-tool-id="));
                    s = urlPost.substring(urlPost.indexOf("&game-box-tool-id=")
                            + "&game-box-tool-id=".length());
                    if (s.contains("&")) {
                        s = s.substring(0, s.indexOf("&"));
                    }
                } else {
                    if (url.contains("&game-box-tool-title=")) {
                        urlTool = urlPost
                                .substring(0, urlPost.indexOf("&game-box-tool-title="));
                    } else {
                        urlTool = urlPost;
                    }
                    // Without an id marker the id is -1, and the tool URL ends where the title
                    // marker begins, if there is one.
                    s = "-1";
                }
                // 获取title
                if (url.contains("&game-box-tool-title=")) {
                    // The title runs to the end of the string, so anything after the title marker
                    // becomes part of the title.
                    contenTitle = urlPost.substring(urlPost
                            .indexOf("&game-box-tool-title=")
                            + "&game-box-tool-title=".length());
                }
                // 进入工具箱
                new GameBoxLauncher()
                        .setTitle(contenTitle)
                        .setHtmlUrl(urlTool)
                        .openWebView(Integer.parseInt(s), contenTitle, urlTool)
                        .launchHtmlDialog(activity);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (url.startsWith("jump-to-auth-H5:")) {
            // 弹出认证h5界面
            String urlAuth = url.replace("jump-to-auth-H5:", "");
            // Stays -1, the value of SCREEN_ORIENTATION_UNSPECIFIED, when neither orientation
            // marker is present; a matching marker is removed from the address.
            int orientation = -1;
            // 获取orientation
            if (urlAuth.contains("&bindIdCardFragmentOrientation=landscape")) {
                orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                urlAuth = urlAuth
                        .replace("&bindIdCardFragmentOrientation=landscape", "");
            } else if (urlAuth
                    .contains("&bindIdCardFragmentOrientation=portrait")) {
                orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                urlAuth = urlAuth
                        .replace("&bindIdCardFragmentOrientation=portrait", "");
            }
            // 获取 title
            String herfTitle = null;
            if (urlAuth.contains("&jump-to-auth-H5-title=")) {
                herfTitle = urlAuth.substring(urlAuth
                        .indexOf("&jump-to-auth-H5-title="));
                herfTitle = herfTitle.replace("&jump-to-auth-H5-title=", "");
                urlAuth = urlAuth.replace("&jump-to-auth-H5-title=", "");
                urlAuth = urlAuth.replace(herfTitle, "");
            }
            BindIdCardFragment.open(activity, true, orientation,
                    herfTitle, urlAuth, new ResultCallback<Void>() {
                        @Override
                        public void onResult(AlResult<Void> result) {
                        }
                    });
        } else {
            // 其他链接用全屏网页打开
            int n = 1;
            String title = null;
            if (url.contains("&android-custom-title=")) {
                title = url.substring(url.indexOf("&android-custom-title="));
                title = title.replace("&android-custom-title=", "");
            }
            HtmlFragment.builder().fragment(HtmlFullScreenFragment.class)
                    .navigation(title != null ? 0 : n)
                    .title(title)
                    .url(title != null ? url.replace("&android-custom-title=" + title, "") : url)
                    .start(activity, OperateActivity.class);
        }
    }
}
