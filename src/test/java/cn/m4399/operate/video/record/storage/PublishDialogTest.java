/*
 * Walks one device with the game box, QQ and WeChat installed through several publishes of
 * recordings from a single logged-in session. Each openSheet call shows a fresh sheet, and every
 * sheet reports into the shared results list. The list's size therefore counts finished publishes
 * in click order, and each index asserted below follows from the clicks before it. Grid position 0
 * is the game box, 1 is QQ and 2 is WeChat, and each channel's started Intent is read back from
 * the game activity's shadow.
 */
package cn.m4399.operate.video.record.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.StubServerProcess.await;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.GridView;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import testsupport.Apps;
import testsupport.Dialogs;
import testsupport.Sdk;
import testsupport.Videos;

/**
 * Publishing a recording with the apps on the device: the game box's publish page gets the video
 * (as shared content) and its length, unless the video is shorter than the store takes; QQ and
 * WeChat get the video sent to their share page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PublishDialogTest {
    /**
     * Shared by every sheet this test opens, so results accumulate across openSheet calls instead
     * of restarting at zero.
     */
    private final List<AlResult<Void>> results = new ArrayList<>();

    /**
     * Shows the sheet, finds the dialog holding the channel grid and returns that grid, so a
     * caller picks a channel by clicking a position.
     */
    private GridView openSheet(Activity game, String video) {
        PublishDialog.showDialog(game, video, results::add);
        return Dialogs.withView("m4399_ope_share_gv_channel").findViewById(
                ResUtils.id("m4399_ope_share_gv_channel"));
    }

    @Test
    public void gameBoxQqAndWechatGetTheVideo() throws Exception {
        Activity game = Sdk.start();
        Sdk.login(game, "alice");
        // Newer than the 6.7.0 the store needs: versions compare as numbers.
        Apps.installGameBox("10.0.0");
        Apps.install("com.tencent.mobileqq", "9.0.0");
        Apps.install("com.tencent.mm", "8.0.0");
        // A 5000 ms recording is below the 10-second minimum named in the toast. The 30000 ms one
        // is later sent as a duration of 30, so the extra carries whole seconds.
        String shortVideo = Videos.record(5000);
        String video = Videos.record(30000);

        // The short video is refused with the toast "video length can't be less than 10 seconds"
        // and nothing is started. The results size of 1 after the next publish shows this refusal
        // also reports no result.
        openSheet(game, shortVideo).performItemClick(null, 0, 0);
        await(() -> "视频时长不能少于10秒".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(game).getNextStartedActivity());

        openSheet(game, video).performItemClick(null, 0, 0);
        // The publish intent starts asynchronously, so poll for it before taking it off the queue.
        await(() -> shadowOf(game).peekNextStartedActivity() != null);
        Intent publish = shadowOf(game).getNextStartedActivity();
        assertEquals("com.m4399.gamecenter.action.ROUTER", publish.getAction());
        assertEquals("playervideo/publish", publish.getStringExtra("routerUrl"));
        assertEquals(30, publish.getIntExtra("video_duration", 0));
        // The video reaches the game box as a content URI rather than as a plain file path.
        assertEquals("content", Uri.parse(publish.getStringExtra("video_path")).getScheme());
        assertEquals(1, results.size());
        assertTrue(results.get(0).success());

        String[][] apps = {{"com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity"},
                {"com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI"}};
        // channel is both the grid position and, minus one, the row in apps. It is also the
        // results index, because result 0 belongs to the game box publish above.
        for (int channel = 1; channel <= 2; channel++) {
            openSheet(game, video).performItemClick(null, channel, channel);
            // Runs the main looper 500 ms ahead so delayed work that starts the share intent has
            // run before it is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Intent send = shadowOf(game).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals(new ComponentName(apps[channel - 1][0], apps[channel - 1][1]), send.getComponent());
            assertEquals("video/*", send.getType());
            assertEquals("content", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
            assertEquals(channel + 1, results.size());
            assertTrue(results.get(channel).success());
        }
    }
}
