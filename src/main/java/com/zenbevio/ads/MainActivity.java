/*
 * Hosts the Unity player and ties SDK setup to its lifecycle. onCreate starts analytics, then the
 * operator SDK, then the Ads helper, and finally adds a floating menu. The menu is built from two
 * parallel arrays of labels and icons. Tapping an item opens an AlertDialog that shows either a
 * contact message or a web page in a WebView. Resume, pause and destroy are forwarded to Ads.
 */
package com.zenbevio.ads;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import cn.m4399.operate.OpeInitedListener;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.SingleGame;

import com.jacky.floatview.FloatItem;
import com.jacky.floatview.FloatMenu;
import com.jacky.floatview.FloatMenuView;
import com.smg.bpb.m4399.R;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;

public class MainActivity extends UnityPlayerActivity {

    /**
     * Holds the most recently created menu dialog; each tap on a menu item replaces it.
     */
    private Dialog dialog;

    /**
     * Filled by showFloatMenu, which appends to it, so it holds one entry per menu item after a
     * single call.
     */
    ArrayList<FloatItem> items = new ArrayList<FloatItem>();
    /**
     * Parallel to itemImages: slot i of each array describes menu item i. showFloatMenu loops over
     * itemImages.length, so both arrays must keep the same length.
     */
    private String[] itemNames = { "联系客服", "适龄提示"};
    private int[] itemImages = { R.mipmap.yw_menu_account, R.mipmap.years8};

    private void initOperateSdk() {
        // Sets up portrait orientation with notch handling. The init callback is empty, so nothing
        // here waits for initialization to finish.
        SingleGame.init(
                this,
                new OperateConfig.Builder(this)
                        .setDebugEnabled(false)
                        .setGameKey("YOUR_GAME_KEY")
                        .setOrientation(Configuration.ORIENTATION_PORTRAIT)
                        .compatNotch(true)
                        .build(),
                new OpeInitedListener() {
                    @Override
                    public void onInitFinished() {
                    }
                });
        Log.d("GameAds MainActivity", "4399 OperateSDK:" + OperateCenter.getVersion());
    }

    private void initUmengAnalytics()
    {
        // preInit must come before init. Both are given null key and channel arguments.
        UMConfigure.preInit(this, null, null);
        UMConfigure.init(this, null, null, UMConfigure.DEVICE_TYPE_PHONE, "");
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Analytics runs first, then the operator SDK, then Ads, which receives this activity. The
        // floating menu is shown last.
        initUmengAnalytics();
        initOperateSdk();
        Ads.init(this);
        showFloatMenu();
    }

    private void showFloatMenu()
    {

        // Each item takes its label from the matching itemNames slot. The last argument is a
        // 1-based string id, "1" and "2" for the two entries.
        for (int i = 0; i < itemImages.length; i++) {
            FloatItem item = new FloatItem(itemNames[i],
                    Color.WHITE, 0x99000000, BitmapFactory.decodeResource(getResources(), itemImages[i]),
                    String.valueOf((i + 1)));
            items.add(item);
        }

        FloatMenu.Builder builder = new FloatMenu.Builder();
        builder.withActivity(this);
        builder.logo(BitmapFactory.decodeResource(getResources(),R.mipmap.years8));
        builder.drawCircleMenuBg(true);
        builder.backMenuColor(Color.WHITE);
        builder.setBgDrawable(this.getResources().getDrawable(R.drawable.yw_menu_bg));
        builder.setFloatItems(items);
        builder.defaultLocation(1);
        builder.drawRedPointNum(false);
        builder.showWithListener(new FloatMenuView.OnMenuClickListener() {
                    @Override
                    public void onItemClick(int index, String text) {
                        AlertDialog.Builder builder = null;
                        // index is 0-based and follows the array order. 0 builds a plain message
                        // dialog; 1 inflates a layout that holds a title and a WebView.
                        if (index == 0) {
                            builder = new AlertDialog.Builder(MainActivity.this)
                                    .setTitle(text)
                                    .setMessage("support@studio.example");
                        }
                        else if (index == 1) {
                            View view = LayoutInflater.from(MainActivity.this .getApplicationContext()).inflate(R.layout.dialog_float, null);
                            builder = new AlertDialog.Builder(MainActivity.this).setView(view);
                            // The title is looked up with the operator SDK's R id, so dialog_float
                            // must contain a view with that id.
                            TextView tv_title = (TextView) view.findViewById(cn.m4399.operate.R.id.title);
                            tv_title.setText(text);
                            WebView webview = (WebView) view.findViewById(R.id.webview);
                            WebSettings setting = webview.getSettings();
                            setting.setAllowUniversalAccessFromFileURLs(true);
                            setting.setAllowFileAccess(true);
                            setting.setUseWideViewPort(true);
                            setting.setSupportZoom(true);
                            setting.setJavaScriptEnabled(true);
                            setting.setSupportZoom(true);
                            setting.setUseWideViewPort(true);
                            setting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
                            // The page starts loading into the WebView before the dialog is
                            // created and shown.
                            webview.loadUrl("https://www.studio.example/privacy/years8.html");
                        }
                        // Both buttons only dismiss. Because the dialog is cancelable, back can
                        // also close it.
                        dialog = builder.setCancelable(true)
                                .setPositiveButton("确定", new AlertDialog.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int which) {
                                        dialogInterface.dismiss();
                                    }
                                })
                                .setNegativeButton("取消", new AlertDialog.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int which) {
                                        dialogInterface.dismiss();
                                    }
                                }).create();
                        dialog.show();
                    }

                    @Override
                    public void dismiss() {
                    }
                });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items, so the menu is empty.
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Ads is notified after the superclass has resumed; onPause follows the same order.
        Ads.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        Ads.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Ads is shut down before super.onDestroy, while the activity is still alive.
        Ads.onDestroy();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
}
