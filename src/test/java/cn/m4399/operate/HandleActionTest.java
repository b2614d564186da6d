/*
 * Pairs OperateApi.handleAction with handleIntentResult for each action key and checks the
 * returned code and its visible effect. handleAction answers through a listener, so the helper
 * records codes in a list and waits for a new entry. handleIntentResult then runs the action for a
 * key that was already fetched and returns that action's code. The last call repeats a key that
 * was already run, so it shows that the first run uses the key up.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.StubServerProcess.await;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import testsupport.Dialogs;
import testsupport.Sdk;

/**
 * An action as the game runs it: OperateApi.handleAction asks the server for the action of a key
 * (action.* in game.properties), and handleIntentResult with that key runs it and answers its
 * code: 36 toast, 35 popup, 32 inner link, 33 outer link, 37 for a key that wasn't asked for.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HandleActionTest {
    /**
     * Shared by every handleAction call; each call's code is found at the index equal to the
     * list's size before that call.
     */
    private final List<Integer> codes = new ArrayList<>();

    @Test
    public void eachActionRunsAndAnswersItsCode() throws Exception {
        Activity activity = Sdk.start();

        // An unknown key answers 3 from handleAction, while the known keys answer 0.
        assertEquals(3, handleAction("no_such_key"));

        assertEquals(0, handleAction("toast"));
        assertEquals(36, OperateApi.handleIntentResult("toast", null));
        assertEquals("活动已结束，感谢参与", ShadowToast.getTextOfLatestToast());

        handleAction("popup");
        assertEquals(35, OperateApi.handleIntentResult("popup", null));
        assertEquals("新服星辰今日开启", Dialogs.text(Dialogs.awaitShown("m4399_id_tv_title", "活动公告"), "m4399_id_tv_message"));

        handleAction("inner");
        assertEquals(32, OperateApi.handleIntentResult("inner", null));
        Dialogs.awaitShown("m4399_id_tv_title", "活动详情");

        handleAction("outer");
        // Only the outer-link case passes an Intent; the other keys pass null.
        assertEquals(33, OperateApi.handleIntentResult("outer", new Intent()));
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://www.sdkvendor.example/news/1", page.getDataString());

        assertEquals(37, OperateApi.handleIntentResult("toast", null));
    }

    /**
     * The size is taken before the call so the wait ends on this call's answer, not an earlier
     * one; with two codes already recorded, count is 2 and the method returns codes.get(2).
     */
    private int handleAction(String key) throws Exception {
        int count = codes.size();
        OperateApi.handleAction(key, (code, message) -> codes.add(code));
        await(() -> codes.size() > count);
        return codes.get(count);
    }
}
