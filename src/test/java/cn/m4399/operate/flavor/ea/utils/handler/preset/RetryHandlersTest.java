/*
 * Runs one RetryableResultTask whose request is rebuilt on every attempt from the current game
 * key. With the server stopped, the network error dialog appears; a retry while still offline only
 * shows a toast and keeps the dialog open. With the server back and an unknown key, the failure
 * dialog replaces it. With the key restored, a retry delivers the result to the caller exactly at
 * that point.
 */
package cn.m4399.operate.flavor.ea.utils.handler.preset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testsupport.StubServerProcess.await;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;

import cn.m4399.operate.RetryableResultTask;
import cn.m4399.operate.provider.GameInfo;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.NetworkRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import testsupport.Dialogs;
import testsupport.Sdk;
import testsupport.StubServerProcess;

/**
 * The retry handlers in a result task's chain: a network error offers the network error dialog,
 * a failed answer the failure retry dialog, and each retry runs the request again until its
 * result reaches the caller.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RetryHandlersTest {
    @Test
    public void aNetworkErrorThenAFailureOfferRetryUntilTheCallerGetsTheResult() throws Exception {
        Activity activity = Sdk.start();
        List<AlResult<GameInfo>> results = new ArrayList<>();
        // The key is kept in an array so the request lambda reads the current value on each
        // attempt; changing gameKey[0] changes what the next retry sends.
        String[] gameKey = {"YOUR_GAME_KEY"};
        RetryableResultTask<GameInfo> task = new RetryableResultTask<>(activity,
                callback -> NetworkRequest.post().url("https://m.api.example/openapiv2/init-index.html")
                        .addBodyParam("game_key", gameKey[0]).execute(GameInfo.class, callback),
                results::add);

        // Stopping the server before start makes the first attempt end in a network error.
        StubServerProcess.stop();
        task.start();
        Dialog networkError = Dialogs.awaitShown("m4399_id_tv_positive", "重试");
        Dialogs.tap(networkError, "m4399_id_tv_positive");
        await(() -> "网络异常，请检查网络".equals(ShadowToast.getTextOfLatestToast()));
        // A retry that fails the same way keeps the same dialog open and only shows the toast.
        assertTrue(networkError.isShowing());

        StubServerProcess.ensureRunning();
        // With the server back but the key unknown, the next attempt gets an answer that counts as
        // a failure rather than a network error.
        gameKey[0] = "NO_SUCH_GAME_KEY";
        Dialogs.tap(networkError, "m4399_id_tv_positive");
        Dialog failure = Dialogs.awaitShown("m4399_id_tv_message", "请求失败，请重试");
        assertEquals("请求失败", Dialogs.text(failure, "m4399_id_tv_title"));
        assertFalse(networkError.isShowing());
        // No result reaches the caller while a retry dialog is pending.
        assertTrue(results.isEmpty());

        gameKey[0] = "YOUR_GAME_KEY";
        Dialogs.tap(failure, "m4399_id_tv_positive");
        await(() -> !results.isEmpty());
        // Only the successful answer reaches results; its first entry carries the game id the
        // server returns for YOUR_GAME_KEY.
        assertEquals(140001, results.get(0).data().box.gameId);
        assertFalse(failure.isShowing());
    }
}
