/*
 * Keeps one sheet open through every tap. The QQ and WeChat toasts are read right after each
 * click, so those refusals happen on the spot. The game box tap opens a download dialog, which is
 * dismissed so the sheet's close button can still be tapped. The single result collected proves
 * that only closing reports back to the game.
 */
package cn.m4399.operate.video.record.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.widget.GridView;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import testsupport.Dialogs;
import testsupport.Sdk;
import testsupport.Videos;

/**
 * Publishing a recording on a device without the game box, QQ or WeChat: the game box channel
 * offers to download the game box, QQ and WeChat ask for their app to be installed; closing the
 * sheet tells the game it was not published.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PublishWithoutAppsTest {
    @Test
    public void channelsAskForTheirAppsAndCloseFails() throws Exception {
        Activity game = Sdk.start();
        Sdk.login(game, "alice");
        String video = Videos.record(30000);
        List<AlResult<Void>> results = new ArrayList<>();

        // Collects every result the sheet reports; at the end it holds exactly one.
        PublishDialog.showDialog(game, video, results::add);
        Dialog sheet = Dialogs.withView("m4399_ope_share_gv_channel");
        GridView channels = sheet.findViewById(ResUtils.id("m4399_ope_share_gv_channel"));
        channels.performItemClick(null, 1, 1);
        assertEquals("请先安装QQ", ShadowToast.getTextOfLatestToast());
        channels.performItemClick(null, 2, 2);
        assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast());
        // With no game box installed, position 0 opens a dialog whose positive button reads
        // "download"; dismissing it leaves the sheet in place.
        channels.performItemClick(null, 0, 0);
        Dialogs.awaitShown("m4399_id_tv_positive", "下载").dismiss();

        Dialogs.tap(sheet, "m4399_ope_share_iv_close");
        // The three channel taps reported nothing; only the close produced a result, and it is a
        // failure.
        assertEquals(1, results.size());
        assertFalse(results.get(0).success());
    }
}
