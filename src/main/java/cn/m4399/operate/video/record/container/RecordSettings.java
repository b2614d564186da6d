/*
 * Stores two screen-recording preferences, the clip length in seconds and whether the microphone
 * is recorded, and shows a dialog that edits them. The static getters read the stored values, with
 * defaults of 30 seconds and voice on. The dialog writes through the same keys, so a caller that
 * reads them later sees the change. The dialog has a four-item duration grid whose checked cell
 * follows the stored value, and a switch whose background follows the stored voice flag.
 */
package cn.m4399.operate.video.record.container;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import cn.m4399.operate.ItemAdapter;
import cn.m4399.operate.ItemViewBinder;
import cn.m4399.operate.Preferences;
import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.support.Predicate;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.app.AbsDialog;

import java.util.ArrayList;
import java.util.List;

public class RecordSettings {

    /**
     * The key is built once, when the class is first loaded, from the uid the tracker holds at
     * that moment. The voice flag is therefore stored per user, while the duration key is shared
     * by all users.
     */
    private static final String voiceSwitchKey = "key_voice_switch_"
            + ActivityTracker.getInstance().getUser().uid;

    static void showSettings(Activity activity) {
        new SettingsDialog(activity, new AbsDialog.DialogBuilder()).show();
    }

    /**
     * Returns the stored clip length in seconds, or 30 when nothing has been saved. The dialog
     * only ever saves 30, 60, 120 or 180.
     */
    public static int getSelectedDuration() {
        return Preferences.getInt("key_select_duration_item", 30);
    }

    /**
     * Defaults to true, so audio is recorded until the user turns it off.
     */
    public static boolean isVoiceOn() {
        return Preferences.getBoolean(voiceSwitchKey, true);
    }

    private static class SettingsDialog extends AbsDialog {

        /**
         * The context must be an Activity, because it is cast to become the owner activity.
         */
        public SettingsDialog(Context context, DialogBuilder builder) {
            super(context, builder
                    .layout(ResUtils.layoutId("m4399_record_set_main_dialog"))
                    .width(ResUtils.dimenId("m4399_dialog_width_medium")));
            setOwnerActivity((Activity) context);
        }

        /**
         * With save true, flips the stored flag and returns the new state; an unset flag counts as
         * on, so the first tap turns it off. With save false it only reads the current state,
         * which is how the switch is drawn when the dialog opens.
         */
        private boolean toggleVoiceSwitch(boolean save) {
            if (save) {
                Preferences.putBoolean2(voiceSwitchKey,
                        !Preferences.getBoolean(voiceSwitchKey, true));
            }
            return isVoiceOn();
        }

        @Override
        protected void initView() {
            setupWindow();
        }

        @Override
        protected void initData() {
            final List<Integer> durations = new ArrayList<>();
            durations.add(30);
            durations.add(60);
            durations.add(120);
            durations.add(180);

            final GridView durationChooser = (GridView) findViewById(
                    ResUtils.id("m4399_record_setting_durations"));
            final ItemAdapter adapter = new ItemAdapter<>(
                    durationChooser, durations,
                    DurationItemHolder.class,
                    ResUtils.layoutId("m4399_record_set_duration_item"));
            durationChooser.setAdapter(adapter);
            // Each tap checks the tapped cell and saves its value at once, with no confirm step.
            durationChooser.setOnItemClickListener(
                    new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent,
                                                View view, int position, long id) {
                            adapter.checkItem(position);
                            Preferences.putInt2("key_select_duration_item",
                                    durations.get(position));
                        }
                    });
            // Checks the cell equal to the stored duration when the dialog opens. The Integer is
            // unboxed for the comparison, so values match by number rather than by identity.
            adapter.checkFirstMatch(new Predicate<Integer>() {
                @Override
                public boolean test(Integer item) {
                    return item == getSelectedDuration();
                }
            });

            /* Switch buttons */
            setClickListener(ResUtils
                    .id("m4399_id_record_setting_quit"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            setClickListener(ResUtils
                    .id("m4399_record_id_micro_switch"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles and saves first, then picks the on or off drawable from the returned
                    // state.
                    findViewById(ResUtils
                            .id("m4399_record_id_micro_switch"))
                            .setBackgroundResource(ResUtils
                                    .drawableId(toggleVoiceSwitch(true)
                                            ? "m4399_record_set_voice_switch_on"
                                            : "m4399_record_sett_voice_switch_off"));
                }
            });
            // Draws the switch from the stored flag without changing it.
            findViewById(ResUtils
                    .id("m4399_record_id_micro_switch"))
                    .setBackgroundResource(ResUtils
                            .drawableId(toggleVoiceSwitch(false)
                                    ? "m4399_record_set_voice_switch_on"
                                    : "m4399_record_sett_voice_switch_off"));
        }
    }

    /**
     * Formats each duration's seconds value into the localized duration string of a text cell.
     */
    private static class DurationItemHolder extends ItemViewBinder<Integer> {
        TextView label;

        @Override
        protected void bind(int position, Integer value) {
            label.setText(ResUtils.format(
                    ResUtils.stringId("m4399_record_setting_duration_item"), value));
        }

        @Override
        protected void setup(View converter) {
            label = (TextView) converter.findViewById(
                    ResUtils.id("m4399_item_view_container"));
        }
    }
}
