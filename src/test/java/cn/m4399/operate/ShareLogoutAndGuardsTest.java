/*
 * Checks the calls' guards in three stages within one flow. Before Sdk.start, getCurrentUser still
 * returns an object but isUserLogged is false, and quitGame and handleAction do nothing. After
 * start, a finished activity gets no gift page, and share does nothing while nobody is signed in.
 * Once signed in, share starts the box share intent carrying the player's uid, and logout clears
 * the login and adds one logout to Sdk's count.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import testsupport.Apps;
import testsupport.Sdk;

/**
 * The player's state as OperateApi reports it (getCurrentUser, isUserLogged), share and logout,
 * and the guards the calls share: nothing happens before init, for a finished activity or, where
 * a player is needed, with nobody signed in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ShareLogoutAndGuardsTest {

    @Test
    public void guardsThenShareAndLogout() throws Exception {
        // Built straight from Robolectric, not through Sdk.start, so the SDK is not yet
        // initialised when the first calls run.
        Activity early = Robolectric.buildActivity(Activity.class).setup().get();
        List<Object> heard = new ArrayList<>();
        assertNotNull(OperateApi.getCurrentUser());
        assertFalse(OperateApi.isUserLogged());
        OperateApi.quitGame(early, heard::add);
        // Both listeners feed one list, so the single isEmpty check further down covers both
        // calls.
        OperateApi.handleAction("toast", (code, message) -> heard.add(code));

        Activity activity = Sdk.start();
        Apps.installGameBox("5.2.0");
        // Finished after the game box is installed, so openGiftCenter has a box page it could
        // start and only the finished-activity guard keeps the queue empty.
        early.finish();
        OperateApi.openGiftCenter(early);
        OperateApi.share(activity);
        assertNull(shadowOf(early).getNextStartedActivity());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // No dialog either, so share without a player does not fall back to any prompt.
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(heard.isEmpty());

        Sdk.login(activity, "bob");
        assertTrue(OperateApi.isUserLogged());
        assertNotNull(OperateApi.getCurrentUser());
        OperateApi.share(activity);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.m4399.gamecenter.action.SHARE", share.getAction());
        assertEquals("30002", share.getStringExtra("uid"));

        OperateApi.logout();
        assertFalse(OperateApi.isUserLogged());
        assertEquals(1, Sdk.logouts);
    }
}
