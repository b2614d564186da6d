/*
 * Starts the FFmpeg load as soon as the fragment is created, and closes the host activity when the
 * load fails.
 */
package cn.m4399.operate.video.edit.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import cn.m4399.operate.ffmpeg.FfmpegDynamicLoadHelper;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;

/**
 * The video editor's page, for the recording given as the extra "input" and the file named by
 * "output". The editor runs on the FFmpeg library, which is fetched and loaded first, with its
 * progress dialog; the page closes when the library can't be had.
 */
public class VideoEditFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new FfmpegDynamicLoadHelper(getActivity()).load(new ResultCallback<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                // getActivity() is null once the fragment is detached, for instance when the
                // player left before the load ended; nothing is finished then. Success needs no
                // action here.
                if (!result.success() && getActivity() != null) {
                    getActivity().finish();
                }
            }
        });
    }
}
