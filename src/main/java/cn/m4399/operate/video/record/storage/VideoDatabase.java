/*
 * Stores VideoModel rows in one SQLite table, inside a file in the app's private "databases"
 * directory. The constructor resolves or creates that file and prebuilds the insert, select and
 * ordering SQL. It then creates the table if it is absent, and the result becomes `ready`. Every
 * read and write checks `ready`, so a failed setup turns later calls into no-ops or empty results.
 * Each operation opens its own connection through openForRead or openForWrite and closes it
 * afterwards. All queries go through queryModels, which wraps a caller's WHERE clause with the
 * shared SELECT and newest-first ORDER BY.
 */
package cn.m4399.operate.video.record.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.Logger;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

class VideoDatabase {

    /**
     * Fair lock: waiting threads are granted the lock roughly in arrival order, so a stream of
     * read-opens cannot starve a write-open.
     */
    private final ReadWriteLock mutex = new ReentrantReadWriteLock(true);
    private final Lock read = mutex.readLock();
    private final Lock write = mutex.writeLock();

    /**
     * True only when createTableIfAbsent opened a writable database and finished; when false,
     * insert, deleteByKey and resetType do nothing and queryModels returns an empty array.
     */
    private final boolean ready;
    private final File file;
    private final String tableName;
    private final String insertSql;
    private final String selectSql;
    /**
     * Appended after every clause in queryModels, so results always come newest createdAt first;
     * VideoStorage.latest and findByPath take element 0 on that basis.
     */
    private final String orderSql;

    VideoDatabase(String fileName, String tableName) {
        this.file = resolveDbFile(fileName);
        // resolveDbFile returns null when the directory or file cannot be made; construction then
        // fails outright instead of leaving file null.
        if (this.file == null) {
            throw new SQLException("Create database failed!");
        }

        this.tableName = tableName;
        // The ten placeholders bind positionally, matching the column order in createTableSql and
        // VideoModel.toBindArgs; OR IGNORE means a row whose key already exists is skipped, not
        // replaced.
        insertSql = "INSERT OR IGNORE INTO " + tableName + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        selectSql = "SELECT * FROM " + tableName;
        orderSql = "ORDER BY " + VideoModel.CREATED_AT_COLUMN + " DESC";
        // A SQLException while creating the table is logged, not rethrown, so the object still
        // constructs but stays not ready.
        boolean ready = false;
        try {
            ready = createTableIfAbsent();
        } catch (SQLException ex) {
            ex.printStackTrace();
            Logger.warn("Init database error: " + ex.getMessage());
        }
        this.ready = ready;
    }

    /**
     * The column order here is the order insertSql binds values in; key is the primary key, so two
     * models with the same key cannot both be stored.
     */
    private String createTableSql() {
        return "CREATE TABLE " + tableName + " (" +
                VideoModel.KEY_COLUMN + " VARCHAR(32) PRIMARY KEY, " +
                VideoModel.TYPE_COLUMN + " INTEGER, " +
                VideoModel.UID_COLUMN + " VARCHAR(32), " +
                VideoModel.MP4_COLUMN + " VARCHAR(128), " +
                VideoModel.DURATION_COLUMN + " INTEGER, " +
                VideoModel.THUMBNAIL_COLUMN + " VARCHAR(128), " +
                VideoModel.CREATED_AT_COLUMN + " INTEGER, " +
                VideoModel.UPDATED_AT_COLUMN + " INTEGER, " +
                VideoModel.PUBLISHED_COLUMN + " INTEGER, " +
                VideoModel.ORIGIN_COLUMN + " VARCHAR(32)" +
                ")";
    }

    /**
     * The read lock covers only the openOrCreateDatabase call; on SQLException it logs and returns
     * null, which every caller checks.
     */
    private SQLiteDatabase openForRead() {
        read.lock();
        SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openOrCreateDatabase(file, null);
        } catch (SQLException ex) {
            ex.printStackTrace();
            Logger.warn("Open database error: %s", ex.getMessage());
        } finally {
            read.unlock();
        }

        return db;
    }

    private File resolveDbFile(String fileName) {
        // getDir creates the directory when needed; the exists/mkdirs check returns null if it is
        // still missing.
        File dbDir = AppContext.context().getDir("databases", Context.MODE_PRIVATE);
        if (!dbDir.exists() && !dbDir.mkdirs()) {
            return null;
        }

        File db = new File(dbDir.getAbsoluteFile() + File.separator + fileName);
        // Creates an empty file up front; any creation failure, whether a false return or an
        // IOException, yields null and makes the constructor throw.
        if (!db.exists()) {
            try {
                boolean created = db.createNewFile();
                if (!created) {
                    return null;
                }
            } catch (IOException e) {
                Logger.warn(e.getMessage());

                return null;
            }
        }

        return db;
    }

    /**
     * Same as openForRead but under the exclusive write lock, so this open cannot overlap any
     * read-open or other write-open.
     */
    private SQLiteDatabase openForWrite() {
        write.lock();
        SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openOrCreateDatabase(file, null);
        } catch (SQLException ex) {
            ex.printStackTrace();
            Logger.warn("Open database error: %s", ex.getMessage());
        } finally {
            write.unlock();
        }
        return db;
    }

    /**
     * Looks the table up in sqlite_master and runs CREATE TABLE only when no row matches or the
     * cursor is null; returns true only if the database opened writable, and closes it before
     * returning.
     */
    private boolean createTableIfAbsent() throws SQLException {
        SQLiteDatabase db = openForWrite();
        boolean created = false;
        if (db != null && db.isOpen() && !db.isReadOnly()) {
            String table = "SELECT DISTINCT tbl_name from sqlite_master WHERE tbl_name = '" + tableName + "'";
            Cursor cursor = db.rawQuery(table, null);
            String createSql = createTableSql();
            if (cursor != null) {
                if (cursor.getCount() <= 0) {
                    db.execSQL(createSql);
                }
                cursor.close();
            } else {
                db.execSQL(createSql);
            }

            db.close();
            created = true;
        }
        return created;
    }

    /**
     * The clause sits between SELECT and ORDER BY; for example "WHERE type=1" gives "SELECT * FROM
     * <table> WHERE type=1 ORDER BY createdAt DESC". The result array is sized from the cursor
     * count and is never null, only empty when nothing matches or the database is unavailable.
     */
    private VideoModel[] queryModels(String clause) {
        VideoModel[] models = new VideoModel[0];
        SQLiteDatabase db = openForRead();
        if (ready && db != null && db.isOpen()) {
            String querySql = selectSql + " " + clause + " " + orderSql;
            Cursor cursor = db.rawQuery(querySql, null);
            Logger.debug("Query Model: %s", querySql);
            if (cursor != null) {
                models = new VideoModel[cursor.getCount()];
                int i = 0;
                while (cursor.moveToNext()) {
                    models[i++] = VideoModel.fromCursor(cursor);
                }
                cursor.close();
            }
            db.close();
        }
        return models;
    }

    void insert(VideoModel model) {
        SQLiteDatabase db = openForWrite();
        if (ready && db != null && db.isOpen()) {
            // A SQLException is printed and endTransaction runs without setTransactionSuccessful,
            // so the insert is rolled back; a duplicate key is ignored by OR IGNORE rather than
            // thrown.
            db.beginTransaction();
            try {
                db.execSQL(insertSql, model.toBindArgs());
                Logger.info("Add a new VideoModel %s in TABLE %s", model, tableName);
                db.setTransactionSuccessful();
            } catch (SQLException ex) {
                ex.printStackTrace();
            } finally {
                db.endTransaction();
            }
            db.close();
        }
    }

    void deleteByKey(String key) {
        SQLiteDatabase db = openForWrite();
        if (ready && db != null && db.isOpen()) {
            db.beginTransaction();
            try {
                Logger.warn("Delete an VideoModel: " + key);
                // Deletes by primary key, so at most one row goes; an unknown key changes nothing.
                db.delete(tableName, VideoModel.KEY_COLUMN + "=?", new String[]{key});
                db.setTransactionSuccessful();
            } catch (SQLException ex) {
                ex.printStackTrace();
            } finally {
                db.endTransaction();
            }
            db.close();
        }
    }

    VideoModel[] queryByType(int type) {
        return queryModels("WHERE " + VideoModel.TYPE_COLUMN + "=" + type);
    }

    VideoModel findByPath(String path) {
        // String.valueOf turns a null path into the text "null", which sqlEscapeString then
        // quotes. With the newest-first order, the newest row with that mp4 path is returned, or
        // null when there is none.
        VideoModel[] all = queryModels("WHERE " + VideoModel.MP4_COLUMN + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(path)));
        if (all.length > 0) {
            return all[0];
        }
        return null;
    }

    void resetType(String path) {
        SQLiteDatabase db = openForWrite();
        if (ready && db != null && db.isOpen()) {

            // Resets type to TYPE_NORMAL and createdAt to now for every row with this mp4 path, so
            // the row moves to the front of newest-first results.
            ContentValues values = new ContentValues();
            values.put(VideoModel.TYPE_COLUMN, VideoModel.TYPE_NORMAL);
            values.put(VideoModel.CREATED_AT_COLUMN, System.currentTimeMillis());
            db.beginTransaction();
            try {
                db.update(tableName, values, VideoModel.MP4_COLUMN + "=?", new String[]{path});
                db.setTransactionSuccessful();
            } catch (SQLException ex) {
                ex.printStackTrace();
            } finally {
                db.endTransaction();
            }
            db.close();
        }
    }

    VideoModel[] queryAll() {
        // An empty clause leaves "SELECT * FROM <table>  ORDER BY ..." and lists every row, newest
        // first.
        return queryModels("");
    }
}
