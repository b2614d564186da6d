/*
 * Opens one ViceDialog on a url, then has its page call the bridge with a "vice" action, which
 * must show a second ViceDialog on the given url. A "close" action sent through the second panel's
 * page must close only that panel and leave the first one showing.
 */
package cn.m4399.operate.extension.person;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import testsupport.Player;

/**
 * The vice panel and its script bridge as a page calls it: "vice" opens a link in another panel,
 * "close" closes the panel that asks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ViceDialogTest {

    @Test
    public void aPageOpensAnotherPanelAndClosesIt() throws Exception {
        Activity game = Player.aliceOnTheGame();
        new ViceDialog(game, "https://m.api.example/usercenter/vip.html", true).show();
        Dialog vip = ShadowDialog.getLatestDialog();
        assertEquals("https://m.api.example/usercenter/vip.html", shadowOf(Player.page(vip)).getLastLoadedUrl());

        // The action JSON carries the url the new panel must load.
        Player.performAction(vip, "{\"action\":\"vice\",\"url\":\"https://m.api.example/usercenter/gift.html\"}");
        Dialog gift = ShadowDialog.getLatestDialog();
        // A distinct instance shows that "vice" creates a new panel rather than reloading the
        // current one.
        assertNotSame(vip, gift);
        assertTrue(gift instanceof ViceDialog && gift.isShowing());
        assertEquals("https://m.api.example/usercenter/gift.html", shadowOf(Player.page(gift)).getLastLoadedUrl());

        Player.performAction(gift, "{\"action\":\"close\"}");
        assertFalse(gift.isShowing());
        // The first panel survives, so "close" acts only on the panel whose page sent it.
        assertTrue(vip.isShowing());
    }
}
