/*
 * Signs a player in, opens the quit dialog twice and follows each button. In the first dialog the
 * item list has two children; clicking the first opens a page dialog, which is dismissed before
 * the quit dialog is used again. The negative button answers false and, with no game box
 * installed, shows a toast. The second dialog's positive button answers true only after the main
 * looper advances, so the check taken before idleFor still sees one answer.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.StubServerProcess.await;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;

import cn.m4399.operate.support.ResUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import testsupport.Dialogs;
import testsupport.Sdk;

/**
 * The quit dialog as OperateApi.quitGame shows it to a signed-in player (quit.* in
 * game.properties): an item opens its page (an item of a type it does not know is left out), the
 * right button stays in the game and runs its
 * game box action, the left one quits.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class QuitGameTest {
    /**
     * Each quitGame callback appends its boolean, so toString shows the answers in order.
     */
    private final List<Boolean> quits = new ArrayList<>();

    @Test
    public void itemsRouteStayRunsItsActionAndQuitQuits() throws Exception {
        Activity activity = Sdk.start();
        Sdk.login(activity, "alice");

        OperateApi.quitGame(activity, quits::add);
        Dialog quit = Dialogs.awaitShown("m4399_ope_quit_dialog_title", "确定要离开游戏吗？");
        ViewGroup items = quit.findViewById(ResUtils.id("m4399_ope_id_ll_quit"));
        assertEquals(2, items.getChildCount());
        assertEquals("新手礼包免费领", Dialogs.text(quit, "m4399_ope_id_tv_quit_content"));
        items.getChildAt(0).performClick();
        Dialogs.awaitShown("m4399_id_tv_title", "礼包中心").dismiss();

        // The same quit dialog is tapped after the page dialog opened from its item has been
        // dismissed.
        Dialogs.tap(quit, "m4399_id_tv_negative");
        assertEquals("[false]", quits.toString());
        assertEquals("请先安装游戏盒", ShadowToast.getTextOfLatestToast());

        OperateApi.quitGame(activity, quits::add);
        quit = Dialogs.awaitShown("m4399_id_tv_positive", "残忍退出");
        Dialogs.tap(quit, "m4399_id_tv_positive");
        // Still only one answer right after the tap: the true answer arrives only once the main
        // looper runs its posted work.
        assertEquals("[false]", quits.toString());
        // Advancing 200 ms of main-looper time lets the delayed answer run, which the next check
        // confirms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("[false, true]", quits.toString());
    }
}
