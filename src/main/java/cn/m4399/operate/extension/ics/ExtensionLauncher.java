/*
 * Opens the page described by the args map, passing the whole map to HtmlFullScreenFragment54 as a
 * JSON object.
 */
package cn.m4399.operate.extension.ics;

import android.app.Activity;
import android.text.TextUtils;

import cn.m4399.operate.component.HtmlFullScreenFragment54;

import java.util.Map;

import org.json.JSONObject;

/**
 * Opens the customer service site a game asks for (OperateApi.openExtension): the site at the
 * args' "url", set up by the others ("title", "navigation", "orientation", "alternate_link",
 * "customer_vip"), as HtmlFullScreenFragment54 opens a site.
 */
public class ExtensionLauncher {

    public static void launch(Activity activity, Map<String, String> args) {
        String url = args.get("url");
        // Without a url nothing opens, and the caller is not told.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // Every arg, url included, goes into the JSON object unchanged.
        new HtmlFullScreenFragment54().launch(activity, url, new JSONObject(args));
    }
}
