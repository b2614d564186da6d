/*
 * Opens the recordings page as the SDK starts it, by building the OperateActivity from the intent
 * that showVideos started. It then checks the list's order and the length labels, and that a tap
 * starts the editor with the video's path. Finally it uses edit mode to select and delete one
 * video. The deleted video must be gone in three places: its file, the store entry and the
 * adapter. The other video must be untouched.
 */
package cn.m4399.operate.video.record.videolist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.video.record.container.VideoRecordContainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

import testsupport.Dialogs;
import testsupport.Sdk;
import testsupport.Videos;

/**
 * The page of the player's recordings: newest first with their lengths; a tap opens the editor
 * on the video; the edit mode selects videos, and the confirmed delete removes them with their
 * files.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VideoListTest {
    /**
     * Reads a TextView's current text by its resource id name, for the labels that edit mode
     * changes.
     */
    private static String text(Activity page, String idName) {
        return ((TextView) page.findViewById(ResUtils.id(idName))).getText().toString();
    }

    @Test
    public void listOpensTheEditorAndDeletesTheSelectedVideo() throws Exception {
        Activity game = Sdk.start();
        Sdk.login(game, "alice");
        // Recorded older first: 65000 ms shows as "01:05" and 30000 ms as "00:30". The newer one
        // is listed at index 0.
        String older = Videos.record(65000);
        String newer = Videos.record(30000);

        VideoRecordContainer.getInstance().showVideos(game);
        // showVideos only starts an activity, so the page is built from that started intent to get
        // a real view tree.
        Activity page = Robolectric.buildActivity(OperateActivity.class, shadowOf(game).getNextStartedActivity())
                .setup().get();
        GridView grid = page.findViewById(ResUtils.id("m4399_record_video_grid_videos"));
        assertEquals(2, grid.getChildCount());
        assertEquals("00:30", ((TextView) grid.getChildAt(0).findViewById(ResUtils.id("m4399_record_video_item_duration"))).getText().toString());
        assertEquals("01:05", ((TextView) grid.getChildAt(1).findViewById(ResUtils.id("m4399_record_video_item_duration"))).getText().toString());

        // Position 1 is the older video. Outside edit mode a tap opens the editor, which receives
        // the video's path under "input".
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Intent editor = shadowOf(page).getNextStartedActivity();
        assertEquals(OperateActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(older, editor.getStringExtra("input"));

        // Entering edit mode turns the label to "cancel", and taps then select instead of opening.
        // The delete button shows the selection count, here one.
        page.findViewById(ResUtils.id("m4399_record_id_nav_tv_edit")).performClick();
        assertEquals("取消", text(page, "m4399_record_id_nav_tv_edit"));
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertEquals("删除(1)", text(page, "m4399_ope_record_video_delete"));
        page.findViewById(ResUtils.id("m4399_ope_record_video_delete")).performClick();
        // Deleting first asks for confirmation in a dialog titled "delete recording"; only its
        // positive button goes on.
        Dialog confirm = Dialogs.awaitShown("m4399_id_tv_title", "删除录像");
        Dialogs.tap(confirm, "m4399_id_tv_positive");

        // After confirming, the dialog is gone. The newer video's file and store entry are removed
        // while the older file stays, and the list shrinks to one. Edit mode ends, and the label
        // reads "edit" again.
        assertFalse(confirm.isShowing());
        assertFalse(new File(newer).exists());
        assertNull(VideoRecordContainer.getInstance().videoStore.findByPath(newer));
        assertTrue(new File(older).exists());
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("编辑", text(page, "m4399_record_id_nav_tv_edit"));
    }
}
