/*
 * Starts the SDK and asks AccountLauncher to show a server-error dialog with code 104, a message
 * and one button, then checks that the message and a non-empty positive button appear. It then
 * moves the main looper's clock past a minute and waits until StubServerProcess logs a heartbeat
 * request after a mark taken just before.
 */
package cn.m4399.operate.account;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.StubServerProcess.await;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

import testsupport.Dialogs;
import testsupport.Sdk;
import testsupport.StubServerProcess;

/**
 * The server-error dialog the heartbeat shows, and the heartbeat itself after init.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServerErrorAndHeartbeatTest {
    @Test
    public void theHeartbeatReportsAndAServerErrorShowsItsDialog() throws Exception {
        Activity activity = Sdk.start();
        AccountLauncher.showServerError(activity, 104, "账号已被封禁", new JSONArray("[{\"name\":\"退出\"}]"));
        Dialogs.awaitShown("m4399_id_tv_message", "账号已被封禁");
        assertTrue(Dialogs.text(org.robolectric.shadows.ShadowDialog.getLatestDialog(), "m4399_id_tv_positive").length() > 0);

        // Requests logged before the mark are left out, so only what the clock advance causes can
        // pass the check.
        long mark = StubServerProcess.statsMark();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        await(() -> StubServerProcess.statsSince(mark).stream().anyMatch(line -> line.startsWith("/openapiv2/heartbeat.html ")));
    }
}
