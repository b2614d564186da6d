/*
 * Holds one recorded video's metadata and the column names VideoDatabase builds its table and SQL
 * from. The public constructor stamps one creation time into the key, origin and both timestamps.
 * fromCursor rebuilds a model from a query row by column name. toBindArgs yields the values in
 * table-column order for the positional insert.
 */
package cn.m4399.operate.video.record.storage;

import android.database.Cursor;
import android.provider.BaseColumns;

public class VideoModel implements BaseColumns {

    public final static int TYPE_NORMAL = 0;
    public final static int TYPE_TEMP = 1;
    public final static int TYPE_PUBLISHED = 2;

    static final String KEY_COLUMN = "key";
    static final String TYPE_COLUMN = "type";
    static final String UID_COLUMN = "uid";
    static final String MP4_COLUMN = "mp4";
    static final String DURATION_COLUMN = "duration";
    static final String CREATED_AT_COLUMN = "createdAt";
    static final String UPDATED_AT_COLUMN = "updatedAt";
    static final String THUMBNAIL_COLUMN = "thumbnail";
    static final String ORIGIN_COLUMN = "origin";
    static final String PUBLISHED_COLUMN = "published";

    String key;// 录制的时间戳，保持跟后面几个时间相同
    /**
     * The private constructor keeps this default until fromCursor overwrites it from the row.
     */
    int type = TYPE_NORMAL;
    String uid;// 用户id
    String path;// mp4 path
    long duration;
    String thumbnailPath;
    long createdAt;// 时间戳
    long updatedAt;// 时间戳
    int published;
    String origin;// 时间戳

    private VideoModel() {
    }

    public VideoModel(String path, String thumbnailPath, long duration, int type, String uid) {
        this.uid = uid;
        this.path = path;
        this.duration = duration;
        this.thumbnailPath = thumbnailPath;
        // One currentTimeMillis call feeds all four fields, so for 1234567890123 the key and
        // origin are both "1234567890123". Two models built in the same millisecond share a key,
        // and the database's INSERT OR IGNORE keeps only the first.
        key = origin = String.valueOf(createdAt = updatedAt = System.currentTimeMillis());
        // published gets the value of TYPE_NORMAL, which is 0.
        this.published = TYPE_NORMAL;
        this.type = type;
    }

    /**
     * Columns are found by name, so the order SELECT * returns them in does not matter.
     */
    static VideoModel fromCursor(Cursor cursor) {
        VideoModel storageModel = new VideoModel();
        storageModel.key = cursor.getString(cursor.getColumnIndex(KEY_COLUMN));
        storageModel.type = cursor.getInt(cursor.getColumnIndex(TYPE_COLUMN));
        storageModel.uid = cursor.getString(cursor.getColumnIndex(UID_COLUMN));
        storageModel.path = cursor.getString(cursor.getColumnIndex(MP4_COLUMN));
        storageModel.duration = cursor.getLong(cursor.getColumnIndex(DURATION_COLUMN));
        storageModel.thumbnailPath = cursor.getString(cursor.getColumnIndex(THUMBNAIL_COLUMN));
        storageModel.createdAt = cursor.getLong(cursor.getColumnIndex(CREATED_AT_COLUMN));
        storageModel.updatedAt = cursor.getLong(cursor.getColumnIndex(UPDATED_AT_COLUMN));
        storageModel.published = cursor.getInt(cursor.getColumnIndex(PUBLISHED_COLUMN));
        storageModel.origin = cursor.getString(cursor.getColumnIndex(ORIGIN_COLUMN));
        return storageModel;
    }

    public long getDuration() {
        return duration;
    }

    public String getPath() {
        return path;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    /**
     * The order must stay key, type, uid, mp4, duration, thumbnail, createdAt, updatedAt,
     * published, origin, because VideoDatabase binds these positionally against its table's column
     * order.
     */
    Object[] toBindArgs() {
        return new Object[]{
                key,
                type,
                uid,
                path,
                duration,
                thumbnailPath,
                createdAt,
                updatedAt,
                published,
                origin
        };
    }

    public int getType() {
        return type;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    @Override
    public String toString() {
        // Used by VideoDatabase.insert when logging each added row.
        return "StorageModel{" +
                "key='" + key + '\'' +
                ", type=" + type +
                ", uid='" + uid + '\'' +
                ", mp4='" + path + '\'' +
                ", duration=" + duration +
                ", thumbnail='" + thumbnailPath + '\'' +
                ", createdAt=" + createdAt +
                ", updatedAt=" + updatedAt +
                ", published=" + published +
                ", origin='" + origin + '\'' +
                '}';
    }
}
