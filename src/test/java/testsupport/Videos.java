/*
 * Puts a finished-looking recording into the SDK's video store. It asks the store for a new file
 * path, registers a duration and a first frame for that path with Robolectric's media reader, has
 * the store create the thumbnail, and waits until the store can find the row by path.
 */
package testsupport;

import static org.robolectric.Shadows.shadowOf;
import static testsupport.StubServerProcess.await;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import cn.m4399.operate.video.record.container.VideoRecordContainer;
import cn.m4399.operate.video.record.storage.VideoModel;
import cn.m4399.operate.video.record.storage.VideoStorage;

import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.time.Duration;

/**
 * Recordings in the SDK's video store as a finished recording leaves them: a video file (whose
 * length and first frame the media reader gives) and its row with a thumbnail.
 */
public final class Videos {
    private Videos() {
    }

    /** Keeps a recording of this length and returns its path; the clock moves on a second after it. */
    public static String record(long durationMs) throws Exception {
        VideoStorage store = VideoRecordContainer.getInstance().videoStore;
        String path = store.obtainVideoFile(true);
        // Robolectric's retriever answers by path, so the SDK's reads of this file return the
        // given length and a 64×36 first frame.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION,
                String.valueOf(durationMs));
        ShadowMediaMetadataRetriever.addFrame(path, 0, Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888));
        store.createThumbnail(path, VideoModel.TYPE_NORMAL);
        // The row is polled for rather than taken as present right after createThumbnail.
        await(() -> store.findByPath(path) != null);
        // Video files are named by the time, and the list shows the newest first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return path;
    }
}
