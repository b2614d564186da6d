/*
 * Starts MainActivity against the local server and checks what its start-up leaves behind:
 * analytics, the operate SDK's game key, the agreement dialog, one float menu and the player view.
 * The float menu entries are found by their view tags "1" and "2". The dialog each one opens is
 * read through ShadowDialog.getLatestDialog.
 */
package com.zenbevio.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;

import com.jacky.floatview.FloatMenuView;
import com.umeng.commonsdk.UMConfigure;

import cn.m4399.operate.OperateCenter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import testsupport.Dialogs;
import testsupport.StubServerProcess;
import testsupport.Views;

/**
 * The main screen's start-up and its float menu's two entries.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // The server must be up first, since start-up sets up SDKs that contact it.
        StubServerProcess.ensureRunning();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startUpStartsAnalyticsTheOperateSdkAdsAndTheFloatMenu() throws Exception {
        assertTrue(UMConfigure.isInitialized());
        assertEquals("YOUR_GAME_KEY", OperateCenter.getInstance().getConfig().getGameKey());
        // The agreement dialog appears asynchronously, so it is awaited by its title text.
        Dialogs.awaitShown("m4399_id_tv_title", "用户协议和隐私政策");
        View decor = activity.getWindow().getDecorView();
        // Exactly one float menu is attached, so start-up adds it only once.
        assertEquals(1, Views.find(decor, FloatMenuView.class).size());
        assertTrue(Views.texts(decor).contains("Unity player"));
    }

    @Test
    public void theSupportEntryShowsTheAddress() {
        // Tag "1" is the support entry, and its AlertDialog's message must match the address
        // string exactly.
        activity.getWindow().getDecorView().findViewWithTag("1").performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        assertEquals("support@studio.example", shadowOf((AlertDialog) dialog).getMessage().toString());
    }

    @Test
    public void theAgeRatingEntryShowsItsTitleAndPage() {
        // Tag "2" opens a dialog with the age rating title and a WebView. The page URL checked is
        // the last one that WebView loaded.
        activity.getWindow().getDecorView().findViewWithTag("2").performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View content = dialog.getWindow().getDecorView();
        assertTrue(Views.texts(content).contains("适龄提示"));
        WebView page = Views.find(content, WebView.class).get(0);
        assertEquals("https://www.studio.example/privacy/years8.html", shadowOf(page).getLastLoadedUrl());
    }
}
