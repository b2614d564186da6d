/*
 * Stops the stub server before init, so SingleGame.init meets a network failure and shows an error
 * dialog with a retry button. The server is started again before retry is tapped; the retry then
 * leads to the protocol dialog, and agreeing finishes init. The finish counter and the game id now
 * in the tracker's config show that the retry ran the whole init. Idling the main looper five
 * seconds then shows that no second finish arrives later.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.StubServerProcess.await;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;

import cn.m4399.operate.provider.ActivityTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

import testsupport.Dialogs;
import testsupport.StubServerProcess;

/**
 * Init without a network: the network error dialog, and its retry once the server answers, which
 * loads the game's settings.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SingleGameInitNetworkErrorTest {
    /**
     * Incremented by the init callback; it must end at exactly 1.
     */
    private int finished;

    @Test
    public void aNetworkErrorOffersRetryAndRetryShowsTheProtocol() throws Exception {
        StubServerProcess.ensureRunning();
        StubServerProcess.stop();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        OperateConfig config = new OperateConfig.Builder(activity).setGameKey("YOUR_GAME_KEY").build();

        SingleGame.init(activity, config, () -> finished++);
        Dialog error = Dialogs.awaitShown("m4399_id_tv_positive", "重试");

        // Started again before the tap, so the retried request reaches the server.
        StubServerProcess.ensureRunning();
        Dialogs.tap(error, "m4399_id_tv_positive");
        Dialog protocol = Dialogs.awaitShown("m4399_id_tv_title", "用户协议和隐私政策");
        Dialogs.tap(protocol, "m4399_id_tv_positive");
        // The retry loads the game's settings too, and the game hears of the init once.
        await(() -> finished == 1);
        assertEquals(140001, ActivityTracker.getInstance().config().box.gameId);
        // Runs five seconds of delayed main-looper work, so a late duplicate finish would be
        // counted before the last check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, finished);
    }
}
