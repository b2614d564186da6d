/*
 * Starts recordings through VideoRecordContainer, which opens OperateActivity. The test builds
 * that activity from the started intent and answers the consent request the activity launches for
 * a result. A canceled answer ends the first start with one failed result and finishes the page.
 * Before the second start, an AVC encoder is registered with the shadow codec list. The allowed
 * answer carries a Binder whose local interface is a proxy IMediaProjection. The recorder, read by
 * reflection from the container, must then be recording. The main looper is advanced in simulated
 * time to reach the end of the duration.
 */
package cn.m4399.operate.video.record.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.os.Looper;

import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.AlResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import testsupport.Sdk;

/**
 * Screen recording: the SDK's page asks the system for the capture; refused, the game gets the
 * failure; allowed (a projection token and an AVC encoder, as a device has them), the recorder
 * records for the chosen duration (30 s by default) and the game gets the video's path; a second
 * start while one records is refused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScreenRecordingTest {
    /**
     * Results of the recordings started through startRecording, in arrival order: the refusal
     * first, then the finished video.
     */
    private final List<AlResult<String>> results = new ArrayList<>();

    /** Starts a recording and returns the SDK's page with the system's consent request. */
    private Activity startRecording(Activity game) {
        // The callback is results::add, so each of these recordings reports into the shared list.
        VideoRecordContainer.getInstance().startRecording(game, results::add);
        // The container starts the SDK's activity from the game, and the intent is taken from the
        // game's shadow.
        Intent page = shadowOf(game).getNextStartedActivity();
        assertEquals(OperateActivity.class.getName(), page.getComponent().getClassName());
        // Building and setting up the page with that intent runs its creation, which launches the
        // consent request answered next.
        return Robolectric.buildActivity(OperateActivity.class, page).setup().get();
    }

    /** The system's answer when the player allows the capture: a projection token. */
    private static Intent consent() {
        // A Binder that hands back the proxy when asked for its local interface.
        Binder token = new Binder() {
            final Object projection = Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                    new Class<?>[]{IMediaProjection.class}, (self, method, args) -> {
                        Class<?> type = method.getReturnType();
                        if (type == boolean.class) {
                            return true;
                        }
                        return type == int.class ? 0 : null;
                    });

            @Override
            public IInterface queryLocalInterface(String descriptor) {
                // The proxy is returned whatever descriptor is asked for.
                return (IInterface) projection;
            }
        };
        Bundle extras = new Bundle();
        // The token is stored under the extra key the platform's media projection manager reads
        // from the consent result.
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        return new Intent().putExtras(extras);
    }

    /** A device's H.264 encoder, up to 1920 pixels a side. */
    private static void addAvcEncoder() {
        MediaFormat avc = new MediaFormat();
        avc.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        // The ranges are given as strings in the form the codec capabilities parse, capping the
        // encoder at 1920 pixels a side.
        avc.setString("size-range", "16x16-1920x1920");
        avc.setString("block-size", "16x16");
        avc.setString("alignment", "2x2");
        avc.setString("frame-rate-range", "1-60");
        avc.setString("blocks-per-second-range", "1-1000000");
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel51;
        // COLOR_FormatSurface marks an encoder that takes its frames from an input surface.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(avc).setIsEncoder(true).setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{level})
                        .setColorFormats(new int[]{
                                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build())
                .build());
    }

    @Test
    public void refusedCaptureFailsAndAllowedCaptureRecordsForTheChosenDuration() throws Exception {
        Activity game = Sdk.start();
        Activity page = startRecording(game);
        Intent ask = shadowOf(page).getNextStartedActivityForResult().intent;
        // Answered with RESULT_CANCELED and no data: the game gets exactly one failed result, and
        // the page finishes.
        shadowOf(page).receiveResult(ask, Activity.RESULT_CANCELED, null);
        assertEquals(1, results.size());
        assertFalse(results.get(0).success());
        assertTrue(page.isFinishing());

        // Registered only now, so the first start ran with no encoder in the codec list.
        addAvcEncoder();
        page = startRecording(game);
        ask = shadowOf(page).getNextStartedActivityForResult().intent;
        shadowOf(page).receiveResult(ask, Activity.RESULT_OK, consent());
        // The container's recorder field is read by reflection to reach the MediaRecorder it
        // holds.
        ScreenRecorder screen = ReflectionHelpers.getField(VideoRecordContainer.getInstance(), "recorder");
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(screen.recorder).getState());
        // Still one result: a recording in progress reports nothing until it ends.
        assertEquals(1, results.size());
        List<AlResult<String>> second = new ArrayList<>();
        // A start while recording is refused at once, as second is read with no wait.
        VideoRecordContainer.getInstance().startRecording(game, second::add);
        assertFalse(second.get(0).success());

        // 29 simulated seconds leave it recording and one more second ends it, so the stop falls
        // between 29 and 30 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertTrue(VideoRecordContainer.getInstance().isRecording());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(VideoRecordContainer.getInstance().isRecording());
        // The ending adds a second result, whose data is the path of a file that exists.
        assertEquals(2, results.size());
        assertTrue(results.get(1).success());
        assertTrue(new File(results.get(1).data()).exists());
    }
}
