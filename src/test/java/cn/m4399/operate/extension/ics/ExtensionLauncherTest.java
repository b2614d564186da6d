/*
 * Checks that ExtensionLauncher.launch starts nothing when the argument map lacks "url". Once a
 * url is added, the test builds the started OperateActivity from its intent by hand. It then
 * checks that the page hosts CustomerServiceFragment54, shows the given title, loads the url, and
 * requests the landscape orientation named in the map.
 */
package cn.m4399.operate.extension.ics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ActivityInfo;
import android.webkit.WebView;

import cn.m4399.operate.component.OperateActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;

import testsupport.Player;
import testsupport.Sdk;
import testsupport.Views;

/**
 * OperateApi.openExtension (ExtensionLauncher.launch): the customer service site the game names
 * opens on a page of its own, with its title, in the orientation it asks for; without a url
 * nothing opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ExtensionLauncherTest {

    @Test
    public void theCustomerServiceSiteOpensWithItsTitleAndOrientation() throws Exception {
        Activity game = Player.aliceOnTheGame();
        Map<String, String> args = new HashMap<>();
        args.put("title", "在线客服");
        args.put("orientation", "land");
        ExtensionLauncher.launch(game, args);
        assertNull(shadowOf(game).getNextStartedActivity());

        // The same map is reused, so the second launch sees the title and orientation plus the new
        // url.
        args.put("url", "https://m.api.example/usercenter/kf.html");
        ExtensionLauncher.launch(game, args);
        // Robolectric records started intents without running them, so the page is built from the
        // intent and set up here.
        OperateActivity page = Robolectric.buildActivity(OperateActivity.class,
                shadowOf(game).getNextStartedActivity()).setup().get();
        assertTrue(page.getSupportFragmentManager().getFragments().get(0) instanceof CustomerServiceFragment54);
        assertTrue(Views.texts(page.getWindow().getDecorView()).contains("在线客服"));
        WebView site = Sdk.webView(page.getWindow());
        assertEquals("https://m.api.example/usercenter/kf.html", shadowOf(site).getLastLoadedUrl());
        // The value "land" in the map is expected to become SCREEN_ORIENTATION_SENSOR_LANDSCAPE on
        // the page.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, page.getRequestedOrientation());
    }
}
