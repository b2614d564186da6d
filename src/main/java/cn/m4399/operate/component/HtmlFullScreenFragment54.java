/*
 * Carries customer-service settings inside the entry URL and decodes them again before the page
 * opens. launch appends a query that starts with the sdk_54kf marker and holds orientation and
 * alternate_link, then calls CustomerServiceBuilder.start. start strips that query from the
 * address. On devices below Android M that have an alternate link, it swaps in that link and keeps
 * the configured fragment; otherwise it applies navigation, title and orientation and opens
 * CustomerServiceFragment54. Two static fields are shared: orientation is rewritten on every
 * start, and customerVip, set only by launch, picks the analytics code.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import cn.m4399.operate.Analytics;
import cn.m4399.operate.extension.ics.CustomerServiceFragment;
import cn.m4399.operate.extension.ics.CustomerServiceFragment54;
import cn.m4399.operate.support.DeviceInfo;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.HtmlFragment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 接入54客服系统的全屏Fragment
 */
public class HtmlFullScreenFragment54 extends HtmlFullScreenFragment {
    /**
     * Its presence anywhere in the entry URL is what switches start into the decoding path.
     */
    public static final String SDK_54KF_MARK = "sdk_54kf";
    private static final String KEY_ENTRY_URL = "HtmlFragment.KEY_ENTRY_URL";
    private static final String KEY_NAVIGATION = "HtmlFragment.KEY_NAVIGATION";
    private static final String ALTERNATE_LINK = "alternate_link";
    /**
     * Written only by start: it is cleared on every call, then set to the query's orientation
     * value, which is null if that parameter is absent.
     */
    public static String orientation;
    /**
     * Static and set only by launch when a config is given, so a value from an earlier launch
     * still affects later builder starts.
     */
    private static boolean customerVip;

    public static CustomerServiceBuilder builder() {
        return new CustomerServiceBuilder();
    }

    public void launch(Activity activity, String siteUrl, JSONObject siteConf) {
        String title = ResUtils.getString(ResUtils.stringId("m4399_ope_index_customer_service_web_title"));
        int navigation = 0;
        if (siteConf != null) {
            // optString returns an empty string for a missing key, so a config without "title"
            // replaces the resource default with an empty title.
            title = siteConf.optString("title");
            navigation = siteConf.optInt("navigation");
            siteUrl += "?" + SDK_54KF_MARK
                    + "&orientation=" + siteConf.optString("orientation")
                    + "&" + ALTERNATE_LINK + "=" + siteConf.optString(ALTERNATE_LINK);
            customerVip = siteConf.optBoolean("customer_vip");
        }
        // The CustomerServiceFragment set here is opened only when start does not take the 54
        // path, that is with a null config or with the alternate-link fallback.
        builder().fragment(CustomerServiceFragment.class).title(title).navigation(navigation).url(siteUrl)
                .start(activity, OperateActivity.class);
    }

    public static class CustomerServiceBuilder extends HtmlFragment.Builder {

        private Map<String, String> parseQuery(String url) {
            Map<String, String> maps = new HashMap<>();
            // 去掉url中54客服标记及其后的query
            String pureUrl = url.split("\\?" + SDK_54KF_MARK)[0];
            maps.put("url", pureUrl);
            // 解析query中的参数
            Uri uri = Uri.parse(url);
            // The marker itself shows up as a parameter with an empty value, and a query parameter
            // named url would overwrite the stripped address stored above.
            for (String name : uri.getQueryParameterNames()) {
                maps.put(name, uri.getQueryParameter(name));
            }
            return maps;
        }

        @Override
        public void start(Activity activity,
                Class<? extends AbsActivity> wrapperActivity) {
            boolean is54kf = false;
            String entryUrl = arguments.getString(KEY_ENTRY_URL);
            // 清除orientation
            orientation = "";
            if (!TextUtils.isEmpty(entryUrl) && entryUrl.contains(SDK_54KF_MARK)) {
                Map<String, String> query = parseQuery(entryUrl);
                is54kf = true;

                // Below API 23, a non-empty alternate link replaces the entry URL and the
                // configured fragment is opened instead, which also sends analytics code 98.
                if (DeviceInfo.sdkInt < Build.VERSION_CODES.M && !TextUtils
                        .isEmpty(query.get(ALTERNATE_LINK))) {
                    is54kf = false;
                    arguments.putString(KEY_ENTRY_URL, query.get(ALTERNATE_LINK));
                } else {
                    // The page receives only the stripped base address, never the marker query.
                    arguments.putString(KEY_ENTRY_URL, query.get("url"));
                    // 纯数字才接受
                    if (!TextUtils.isEmpty(query.get("navigation"))) {
                        String navigation = query.get("navigation");
                        // Only an optional minus sign followed by digits is accepted; values such
                        // as "2a" leave the navigation argument as it was.
                        if (navigation.matches("-?\\d+")) {
                            arguments.putInt(KEY_NAVIGATION, Integer.parseInt(navigation));
                        }
                    }
                    if (!TextUtils.isEmpty(query.get("title"))) {
                        arguments.putString("AbsFragment.KEY_FRAGMENT_TITLE", query.get("title"));
                    }
                    HtmlFullScreenFragment54.orientation = query.get("orientation");
                }
            }

            // Code 61 for a 54 launch when customerVip is set, 100 for a 54 launch without it, 98
            // for everything else.
            Analytics.track(is54kf ? (customerVip ? 61 : 100) : 98);

            AbsActivity.with(activity, wrapperActivity)
                    .fragment(is54kf ? CustomerServiceFragment54.class : fragmentClass)
                    .arguments(arguments)
                    .start();
        }
    }
}
