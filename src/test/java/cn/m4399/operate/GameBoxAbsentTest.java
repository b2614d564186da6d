/*
 * Drives OperateApi with a game key that has no forum or detail entries, on a device with no game
 * box package installed, and checks what each page call falls back to. The forum and community
 * calls show the same toast and payments shows its own, and none of the three starts an activity.
 * The URL page instead shows a dialog whose positive button hands the box download over.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import testsupport.Dialogs;
import testsupport.Downloads;
import testsupport.Sdk;

/**
 * The game box pages of a game with no forum and no detail entries (NO_FORUM_KEY in
 * game.properties), on a phone without the game box: the forum pages and the payments page say
 * so, and a page offers to download the game box.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GameBoxAbsentTest {

    @Test
    public void noForumNoEntriesAndTheGameBoxDownload() throws Exception {
        Activity activity = Sdk.start("NO_FORUM_KEY");

        OperateApi.openForum(activity, 140003);
        assertEquals("本游戏暂无论坛", ShadowToast.getTextOfLatestToast());
        // Clearing the toast makes the next check prove that openCommunity shows its own toast,
        // not the one left by openForum.
        ShadowToast.reset();
        OperateApi.openCommunity(activity);
        assertEquals("本游戏暂无论坛", ShadowToast.getTextOfLatestToast());
        OperateApi.openPayments(activity);
        assertEquals("暂未开放，敬请期待", ShadowToast.getTextOfLatestToast());
        // Checked once after all three calls: getNextStartedActivity returns null only if none of
        // them queued an activity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        OperateApi.openUrlPage(activity);
        Dialogs.tap(Dialogs.awaitShown("m4399_id_tv_title", "下载4399游戏盒"), "m4399_id_tv_positive");
        assertEquals("https://www.sdkvendor.example/download/gamebox.apk", Downloads.lastUri(activity));
    }
}
