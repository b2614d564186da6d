/*
 * Tests that the timed anti-addiction checks go on after one fails: a check sent with a state the
 * stub server refuses is followed by one with the real state, which brings up the bubble.
 */
package cn.m4399.operate.antiaddiction.anti;

import static org.robolectric.Shadows.shadowOf;
import static testsupport.StubServerProcess.await;

import android.app.Application;
import android.os.Looper;

import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.provider.UserModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import testsupport.Sdk;
import testsupport.Views;

/**
 * A play-time check that fails (the server refuses a state it doesn't know) is followed by the
 * next one, which brings the bubble.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AntiCheckAfterFailureTest {

    @Test
    public void aCheckThatFailsIsFollowedByTheNext() throws Exception {
        Sdk.login(Sdk.start(), "kate");
        UserModel user = ActivityTracker.getInstance().getUser();
        String state = user.state;
        // refresh reads user.state when it builds the request, so only the check that runs during
        // the next idle is sent with this state.
        user.state = "unknown";
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        user.state = state;
        await(() -> ShadowLog.getLogsForTag("OperateSDK").stream().anyMatch(log -> log.msg.startsWith("Anti-addiction check")));
        // A failed check keeps the last interval and reschedules itself, so the next check falls
        // within this wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        await(() -> Views.inWindows("m4399_ope_id_banner_action_positive", "去游戏盒") != null);
    }
}
