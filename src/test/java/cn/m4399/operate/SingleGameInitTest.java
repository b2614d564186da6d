/*
 * Starts the stub server and runs SingleGame.init with a portrait, notch-aware config, then
 * refuses the protocol dialog and later accepts it. The config is stored in OperateCenter as soon
 * as init is called. Refusing closes the protocol and shows a confirm dialog; the game settings
 * arrive meanwhile, but the finish callback stays at zero. Confirming reopens the protocol, and
 * agreeing runs the callback within the tap, as the check right after it shows.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static testsupport.StubServerProcess.await;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.res.Configuration;

import cn.m4399.operate.provider.ActivityTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import testsupport.Dialogs;
import testsupport.StubServerProcess;

/**
 * The init job as a single-player game calls it: the game's protocol from the server, refused
 * then agreed to; the game goes on once it is agreed and the game's settings have arrived.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SingleGameInitTest {
    /**
     * Counts init callbacks: 0 while the player has not agreed, 1 after agreeing.
     */
    private int finished;

    @Test
    public void initShowsTheProtocolAndAgreeingFinishesInit() throws Exception {
        StubServerProcess.ensureRunning();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        OperateConfig config = new OperateConfig.Builder(activity).setGameKey("YOUR_GAME_KEY")
                .setOrientation(Configuration.ORIENTATION_PORTRAIT).compatNotch(true).build();

        SingleGame.init(activity, config, () -> finished++);
        // The same instance passed to init, so getConfig hands back the caller's config.
        assertSame(config, OperateCenter.getInstance().getConfig());
        assertEquals(ActivityTracker.getSdkVersion(), OperateCenter.getVersion());

        Dialog protocol = Dialogs.awaitShown("m4399_id_tv_title", "用户协议和隐私政策");
        Dialogs.tap(protocol, "m4399_id_tv_negative");
        Dialog confirm = Dialogs.awaitShown("m4399_id_tv_title", "需要同意协议后才能开始游戏");
        // The refused protocol is closed, not left beneath the confirm dialog.
        assertFalse(protocol.isShowing());
        // The game's settings arrived from the server; the game waits for the player's agreement.
        await(() -> ActivityTracker.getInstance().config().box.gameId == 140001);
        assertEquals(0, finished);

        Dialogs.tap(confirm, "m4399_id_tv_positive");
        protocol = Dialogs.awaitShown("m4399_id_tv_title", "用户协议和隐私政策");
        Dialogs.tap(protocol, "m4399_id_tv_positive");
        // Checked straight after the tap with no wait; the settings were already awaited above, so
        // agreeing alone completes init.
        assertEquals(1, finished);
        assertFalse(protocol.isShowing());
        // A single-player game can sign the player out too: its init has a global listener.
        OperateApi.logout();
    }
}
