/*
 * Shows the images queued in SpecialShapedData.items one at a time, always treating element 0 as
 * the current item. showImage shows an existing non-empty GIF file in the WebView or a cached PNG
 * bitmap in an ImageView, and bindEvents wires up the close button and touches on the image. A
 * close, a touch followed by focus loss, or an unusable image goes through showNextOrDismiss. That
 * method drops the head and shows the next item, or clears the queue and dismisses after the last
 * one.
 */
package cn.m4399.operate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.HtmlDialog;

import java.io.File;

import org.json.JSONObject;

class SpecialShapedDialog extends HtmlDialog {
    /**
     * Set when a touch opens the detail page. onWindowFocusChanged advances only while it is true,
     * and showNextOrDismiss resets it.
     */
    private boolean touched;

    public SpecialShapedDialog(Activity activity, String url, int theme, AbsDialog.DialogBuilder builder) {
        super(activity, url, theme, builder);
        setOwnerActivity(activity);
    }

    private void bindEvents(final int id) {
        super.setViewVisible(ResUtils.id("m4399_ope_special_shaped_iv_close"), true);
        super.setClickListener(ResUtils.id("m4399_ope_special_shaped_iv_close"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reported before advancing, so the event carries the id of the item being closed
                // and not the next one.
                reportEvent(71);
                showNextOrDismiss();
            }
        });

        findViewById(id).setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // With an empty queue there is nothing to open, so showNextOrDismiss takes its
                    // clear-and-dismiss branch.
                    if (SpecialShapedData.items.size() == 0) {
                        showNextOrDismiss();
                        return false;
                    }

                    // Opens the current item's page. tabId must parse as an int, or
                    // Integer.parseInt throws here.
                    new GameBoxLauncher()
                            .setLandscape(true)
                            .setHtmlUrl(SpecialShapedData.items.get(0).url)
                            .setTitle(SpecialShapedData.items.get(0).title)
                            .openActivityDetail(Integer.parseInt(SpecialShapedData.items.get(0).tabId),
                                    SpecialShapedData.items.get(0).url)
                            .launchHtmlDialog(getOwnerActivity());

                    // The event code depends on ActivityUtils.isGameBoxAvailable(): 69 when true, 70 when
                    // false.
                    reportEvent(ActivityUtils.isGameBoxAvailable() ? 69 : 70);
                    touched = true;
                }
                return false;
            }
        });
    }

    private void reportEvent(int event) {
        JSONObject object = new JSONObject();
        try {
            // On an empty queue get(0) throws; the catch lets the event still be recorded, with an
            // empty object.
            object.put("id", SpecialShapedData.items.get(0).id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Analytics.record(event, object.toString());
    }

    private String buildImageHtml(final String url) {
        return new StringBuilder()
                .append("<!DOCTYPE html>")
                .append("<html>")
                .append("<head>")
                .append("    <meta charset=\"UTF-8\">")
                .append("    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">")
                .append("    <title>img</title>")
                .append("</head>")
                .append("<body>")
                .append("    <img src=\"").append(url).append("\"")
                .append(" style=\"width: 100%;height: 100%;\"/>")
                .append("</body>")
                .append("</html>")
                .toString();
    }

    private void showImage(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        int id = -1;
        if (url.endsWith("gif") && new File(url).exists() && new File(url).length() > 0) {
            webView.setVisibility(View.VISIBLE);
            webView.showContent();
            webView.findViewById(ResUtils.id("m4399_smooth_progress_bar")).setVisibility(View.GONE);
            ((WebView) webView.findViewById(ResUtils.id("m4399_native_webview")))
                    .loadDataWithBaseURL(null, buildImageHtml("file://" + url), null, null, null);

            findViewById(ResUtils.id("m4399_ope_special_shaped_iv_pic")).setVisibility(View.GONE);
            id = ResUtils.id("m4399_native_webview");
        } else if (url.endsWith("png")) {
            // A PNG is shown only from the bitmap cache; a missing bitmap skips to the next item.
            if (SpecialShapedData.imageCache.getBitmap(url) == null) {
                showNextOrDismiss();
                return;
            }

            webView.setVisibility(View.GONE);
            ImageView iv = (ImageView) findViewById(ResUtils.id("m4399_ope_special_shaped_iv_pic"));
            iv.setVisibility(View.VISIBLE);
            iv.setImageBitmap(SpecialShapedData.imageCache.getBitmap(url));
            id = ResUtils.id("m4399_ope_special_shaped_iv_pic");
        } else {
            showNextOrDismiss();
            return;
        }

        // Reached only after a branch has set id to a real view, so -1 is never passed on.
        bindEvents(id);
    }

    private void showNextOrDismiss() {
        touched = false;
        if (SpecialShapedData.items.size() > 1) {
            // Removing the head makes the next item index 0, which every other method reads.
            SpecialShapedData.items.remove(0);
            showImage(SpecialShapedData.items.get(0).imagePath);
        } else {
            SpecialShapedData.items.clear();

            // Dismiss on the main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            });
        }
    }

    @Override
    protected void initView() {
        super.initView();

        // Requires a non-empty queue, since get(0) would otherwise throw.
        showImage(SpecialShapedData.items.get(0).imagePath);
    }
    @Override
    public void onSchemeMissing(String src, String missing) {
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Losing focus after a touch advances the queue; focus changes without a touch keep the
        // current image.
        if (!hasFocus && touched) {
            showNextOrDismiss();
        }
    }
}
