/*
 * Covers a failed init followed by a successful one for a game whose settings leave the pad
 * purchase check off. The first init uses an unknown key and fails. The next start then inits
 * again, reports one finished init, and starts no check page.
 */
package cn.m4399.operate.flavor.pad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.StubServerProcess.await;

import android.app.Activity;
import android.app.Application;

import cn.m4399.operate.OperateApi;
import cn.m4399.operate.provider.ActivityTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import testsupport.Sdk;

/**
 * A game whose settings leave the pad purchase check off hears of the init at once, with no
 * check page; an init that failed (a key the server doesn't know) is tried again by the next.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PadCheckOffTest {
    @Test
    public void aGameWithoutThePadSettingStartsWithoutTheCheck() throws Exception {
        Sdk.init("UNKNOWN_KEY");
        // Sdk.initsFailed is awaited because the failure arrives after the server answers.
        await(() -> Sdk.initsFailed == 1);
        assertFalse(OperateApi.isInited());

        Activity game = Sdk.start();
        assertEquals(140001, ActivityTracker.getInstance().config().box.gameId);
        assertTrue(OperateApi.isInited());
        // Exactly one finished init confirms that the failed attempt was not reported as finished.
        assertEquals(1, Sdk.initsFinished);
        // No started activity means the purchase check page was never opened.
        assertNull(shadowOf(game).getNextStartedActivity());
    }
}
