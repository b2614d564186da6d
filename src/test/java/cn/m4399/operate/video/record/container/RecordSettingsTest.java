/*
 * Opens the settings through VideoRecordContainer on a signed-in game activity and finds the
 * dialog by its durations grid. State is read both from the views and from RecordSettings.
 * Choosing a grid item and tapping the microphone switch update RecordSettings at once. A second
 * showSettings after the quit button shows those stored values again.
 */
package cn.m4399.operate.video.record.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.widget.GridView;

import cn.m4399.operate.support.ResUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import testsupport.Dialogs;
import testsupport.Sdk;

/**
 * The recording settings: the duration chosen in the grid and the player's microphone switch are
 * kept (what the recorder reads) and shown again when the settings reopen; the close button
 * closes them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RecordSettingsTest {
    private static Dialog showSettings(Activity activity) {
        VideoRecordContainer.getInstance().showSettings(activity);
        // Idling runs whatever showSettings posted to the main looper before the dialog is looked
        // up.
        shadowOf(activity.getMainLooper()).idle();
        return Dialogs.withView("m4399_record_setting_durations");
    }

    private static GridView durations(Dialog dialog) {
        return dialog.findViewById(ResUtils.id("m4399_record_setting_durations"));
    }

    /**
     * The switch state is read as the resource id that the switch view's background drawable was
     * created from.
     */
    private static int switchImage(Dialog dialog) {
        return shadowOf(dialog.findViewById(ResUtils.id("m4399_record_id_micro_switch")).getBackground())
                .getCreatedFromResId();
    }

    @Test
    public void chosenDurationAndMicrophoneAreKeptAndShownAgain() throws Exception {
        Activity activity = Sdk.start();
        Sdk.login(activity, "alice");

        Dialog dialog = showSettings(activity);
        // Before anything is chosen, position 0 is checked and the microphone image is the on
        // image.
        assertEquals(0, durations(dialog).getCheckedItemPosition());
        assertEquals(ResUtils.drawableId("m4399_record_set_voice_switch_on"), switchImage(dialog));
        // Clicking position 2, with a null view and id 2, selects 120 seconds.
        durations(dialog).performItemClick(null, 2, 2);
        Dialogs.tap(dialog, "m4399_record_id_micro_switch");
        // Both changes are already in RecordSettings while the dialog is still open.
        assertEquals(120, RecordSettings.getSelectedDuration());
        assertFalse(RecordSettings.isVoiceOn());
        assertEquals(ResUtils.drawableId("m4399_record_sett_voice_switch_off"), switchImage(dialog));
        Dialogs.tap(dialog, "m4399_id_record_setting_quit");
        assertFalse(dialog.isShowing());

        // The reopened dialog shows position 2 and the off image, read back from what was kept.
        Dialog again = showSettings(activity);
        assertTrue(again.isShowing());
        assertEquals(2, durations(again).getCheckedItemPosition());
        assertEquals(ResUtils.drawableId("m4399_record_sett_voice_switch_off"), switchImage(again));
    }
}
