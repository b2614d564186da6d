/*
 * Installs a game box package and then calls each OperateApi page method in turn on one activity,
 * checking the intent each call starts. Every call starts exactly one activity, and started() pops
 * it from the shadow's queue, so each check reads the intent of the call just before it. Some
 * pages are routed by a "routerUrl" extra, others by a named action, a data URI or the box package
 * alone.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import testsupport.Apps;
import testsupport.Sdk;

/**
 * The game box pages as OperateApi opens them when the game box is installed: each starts the box
 * page of this game (game 140001, forums 3001 in game.properties).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GameBoxPagesTest {
    /**
     * A field so that started() can reach the activity this test started.
     */
    private Activity activity;

    @Test
    public void eachPageStartsItsGameBoxPage() throws Exception {
        activity = Sdk.start();
        Apps.installGameBox("5.2.0");

        OperateApi.openForum(activity, 140001);
        Intent forum = started();
        assertEquals("game/tool/webview", forum.getStringExtra("routerUrl"));
        assertEquals(140001, forum.getIntExtra("intent.extra.game.tool.id", 0));
        assertEquals("https://www.sdkvendor.example/forums/3001/tool", forum.getStringExtra("intent.extra.webview.url"));

        OperateApi.openSubPage(activity, 12, "春节活动");
        // The id goes into the data URI as given and the title is passed through Uri.encode, so
        // the expected string holds the title's percent-escaped UTF-8 bytes.
        assertEquals("m4399://activityDetail?id=12&url=" + Uri.encode("春节活动"), started().getDataString());

        OperateApi.openPayments(activity);
        Intent payments = started();
        assertEquals("gamedetail/activity", payments.getStringExtra("routerUrl"));
        // The default of 0 is not the expected 3, so a missing tab extra fails the check instead
        // of matching.
        assertEquals(3, payments.getIntExtra("com.m4399.gamecenter.tab.current.item", 0));

        OperateApi.openService(activity);
        Intent service = started();
        assertEquals("coupon/center", service.getStringExtra("routerUrl"));
        // The client id is the game id 140001 with a "client-" prefix.
        assertEquals("client-140001", service.getStringExtra("client_id"));

        OperateApi.openFeedback(activity);
        assertEquals(Apps.GAME_BOX, started().getPackage());

        OperateApi.openCommunity(activity);
        Intent community = started();
        assertEquals("com.m4399.gamecenter.action.FORUMS_DETAILS", community.getAction());
        assertEquals(3001, community.getIntExtra("forums_id", 0));

        OperateApi.openGiftCenter(activity);
        Intent gifts = started();
        assertEquals("com.m4399.gamecenter.action.GAME_DETAILS", gifts.getAction());
        // The gift page carries the game id as a String extra, while the forum page carries it as
        // an int, so getStringExtra is used here.
        assertEquals("140001", gifts.getStringExtra("game_id"));

        OperateApi.openUrlPage(activity);
        assertEquals("com.m4399.gamecenter.action.GAME_GIFT", started().getAction());
    }

    /**
     * Pops the oldest started intent not yet read, or null if none is queued, so a call that
     * started nothing makes the next line throw instead of reusing an older intent.
     */
    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }
}
