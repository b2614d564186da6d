/*
 * Manages recorded video files in an "op_video" directory under the app's external files
 * directory, with their metadata kept through VideoDatabase. Callers get a file path from
 * obtainVideoFile or newVideoPath. createThumbnail then runs a background task that reads the
 * duration, grabs a frame, writes a JPEG beside the video and inserts a VideoModel. Most database
 * calls synchronize on the static LOCK, so they are serialized across all instances. Listings and
 * latest rely on the database returning rows newest first.
 */
package cn.m4399.operate.video.record.storage;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import cn.m4399.operate.FileUtils;
import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.video.record.container.RecordSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * 使用数据表来存储视频
 */
public class VideoStorage {

    private final static String VIDEO_SUFFIX = ".mp4";
    private final static String DIR_NAME = "op_video";
    private final static String DB_NAME = "OpVideo.db";
    private final static String TABLE_NAME = "op_video";
    /**
     * Static, so every VideoStorage instance in the process shares this monitor even though each
     * owns its own VideoDatabase.
     */
    private static final Object LOCK = new Object();

    // SDCard 中视频存储目录
    private final String videoDir;
    private final VideoDatabase database;

    /**
     * Path from the last successful obtainVideoFile(true); it is null until then and is what
     * obtainVideoFile(false) hands back.
     */
    private String currentFile;

    public VideoStorage() {
        //视频录制专用存储目录
        videoDir = FileUtils.joinPath(AppContext.context().getExternalFilesDir(null).getAbsolutePath(), DIR_NAME);
        // Throws SQLException when the database file cannot be created.
        database = new VideoDatabase(DB_NAME, TABLE_NAME);
    }

    public VideoModel findByPath(String path) {
        synchronized (LOCK) {
            return database.findByPath(path);
        }
    }

    public String newVideoPath() {
        // Only builds a timestamped path; unlike obtainVideoFile it creates neither the directory
        // nor the file.
        return FileUtils.joinPath(videoDir, System.currentTimeMillis() + VIDEO_SUFFIX);
    }

    public String formatDuration(long durationMs) {
        // Rounds to the nearest second: 59500 ms gives 60 s and "01:00", while 3725000 ms gives
        // 3725 s, 1 h 2 min 5 s and "1:02:05".
        long totalSeconds = Math.round(durationMs / 1000.0f);
        long seconds = totalSeconds % 60;
        long minutes = totalSeconds % 3600 / 60;
        long hours = totalSeconds / 3600;
        if (hours > 0) {
            //返回：0:00:00
            return String.format(Locale.CHINA, "%d:%02d:%02d", hours, minutes, seconds);
        } else {
            //返回：00:00
            return String.format(Locale.CHINA, "%02d:%02d", minutes, seconds);
        }
    }

    /**
     * 新的文件
     *
     * @param isNew：true：创建新文件；false：返回当前的文件
     */

    public String obtainVideoFile(boolean isNew) {
        // Returns the previous path unchanged, which may be null.
        if (!isNew) {
            return currentFile;
        }

        // create a new file for video.
        boolean madeDir = FileUtils.createDirectory(videoDir);
        if (!madeDir) {
            return null;
        }

        // The name is the current millisecond, so a second call in the same millisecond hits an
        // existing file; createNewFile then returns false and the method returns null.
        currentFile = FileUtils.joinPath(videoDir, System.currentTimeMillis() + VIDEO_SUFFIX);
        boolean created = madeDir;
        try {
            created = new File(currentFile).createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (created) {
            Logger.debug("use video file: %s", currentFile);

            return currentFile;
        }

        return null;
    }

    void insert(VideoModel model) {
        synchronized (LOCK) {
            database.insert(model);
        }
    }

    public void delete(VideoModel model, boolean withFiles) {
        // Files are removed before the row; with withFiles false only the database row goes and
        // the files stay on disk.
        if (withFiles) {
            FileUtils.delete(model.getPath());
            FileUtils.delete(model.getThumbnailPath());
        }
        synchronized (LOCK) {
            database.deleteByKey(model.key);
        }
    }

    /**
     * 创建缩略图以及入库
     */
    public void createThumbnail(String videoUri, int type) {
        // AsyncTask params are Strings, so type travels as text and is parsed back in
        // doInBackground; on the thread pool several tasks can run at once, with their inserts
        // serialized by LOCK.
        new ThumbnailTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, videoUri, String.valueOf(type));
    }

    public void resetByPath(String uri) {
        synchronized (database) {
            database.resetType(uri);
        }
    }

    public boolean fileExists(VideoModel videoModel) {
        return new File(videoModel.getPath()).exists();
    }

    public VideoModel[] listTypeOne() {
        synchronized (LOCK) {
            return database.queryByType(VideoModel.TYPE_TEMP);
        }
    }

    /**
     * Element 0 is the row with the newest createdAt; returns null when the table is empty or the
     * database is not ready.
     */
    public VideoModel latest() {
        synchronized (LOCK) {
            VideoModel[] all = database.queryAll();
            if (all.length > 0) {
                return all[0];
            }
        }
        return null;
    }

    public VideoModel[] listTypeZero() {
        synchronized (LOCK) {
            return database.queryByType(VideoModel.TYPE_NORMAL);
        }
    }

    /**
     * A non-static inner class, so each task calls the enclosing instance's insert.
     */
    @SuppressLint("StaticFieldLeak")
    private class ThumbnailTask extends AsyncTask<String, Void, Void> {

        // 最大获取缩略图帧数：
        private static final int MAX_FRAMES = 5;
        // 间隔：500ms
        private static final int FRAME_INTERVAL_US = 500000;

        private void saveAndInsert(String videoUri, long duration, int type, Bitmap bitmap) {
            String thumbnail = "";
            if (bitmap != null) {
                try {
                    // The ".mp4" suffix is swapped for the thumbnail name, e.g. "/dir/123.mp4"
                    // becomes "/dir/123-thumbnail.jpg"; if no frame was found, thumbnail stays ""
                    // and the row is still inserted.
                    thumbnail = videoUri.replace(VIDEO_SUFFIX, "-thumbnail.jpg");
                    File file = new File(thumbnail);
                    FileOutputStream fos = new FileOutputStream(file);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.flush();
                    fos.close();

                    Logger.debug("write thumbnail %s success", thumbnail);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            VideoModel model = new VideoModel(videoUri, thumbnail, duration, type,
                    ActivityTracker.getInstance().getUser().uid);
            insert(model);
        }

        @Override
        protected Void doInBackground(String... args) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                String videoUri = args[0];
                retriever.setDataSource(videoUri);
                int type = Integer.parseInt(args[1]);
                // 视频时长文件：毫秒
                long duration;
                // For TYPE_PUBLISHED the duration comes from the selected setting in seconds (15
                // gives 15000 ms), and the row is stored as TYPE_NORMAL, so this task never stores
                // TYPE_PUBLISHED.
                if (type == VideoModel.TYPE_PUBLISHED) {
                    // 秒 to 毫秒
                    duration = RecordSettings.getSelectedDuration() * 1000L;
                    type = VideoModel.TYPE_NORMAL;
                } else {
                    String timeText = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    // Missing or non-numeric metadata makes parseLong throw; the catch below then
                    // skips the insert.
                    duration = Long.parseLong(timeText);
                }
                // 获取缩略图
                if (duration > 0) {
                    // 从指定位置获取缩略图
                    Bitmap bitmap = null;
                    // Tries frames at 0, 0.5, 1.0, 1.5 and 2.0 seconds (the arguments are
                    // microseconds) and keeps the first non-null one; a duration of 0 or less
                    // skips both the thumbnail and the insert.
                    for (int i = 0; i < MAX_FRAMES; i++) {
                        bitmap = retriever.getFrameAtTime(FRAME_INTERVAL_US * i, MediaMetadataRetriever.OPTION_CLOSEST);
                        if (bitmap != null) {
                            break;
                        }
                    }
                    // 将缩略图保存到本地:xxxxxxxxx-thumbnail.jpg
                    saveAndInsert(videoUri, duration, type, bitmap);
                }
            } catch (Exception ex) {
                // Any failure, including setDataSource or parsing, is printed and leaves no row
                // for this video.
                ex.printStackTrace();
            } finally {
                try {
                    // Runs whether or not extraction succeeded, so the retriever is freed on every
                    // path.
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
    }

    public String ensureVideoDir() {
        FileUtils.isAvailable(videoDir);
        // Returns videoDir whatever isAvailable reports.
        return videoDir;
    }
}
