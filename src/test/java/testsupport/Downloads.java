/*
 * Reads back the download requests the system DownloadManager recorded, querying all rows and
 * keeping the URI column.
 */
package testsupport;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;

/**
 * The downloads the system's DownloadManager was asked for.
 */
public final class Downloads {
    private Downloads() {
    }

    /** The url of the latest download asked for, or null when none was. */
    public static String lastUri(Context context) {
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        String uri = null;
        try (Cursor cursor = dm.query(new DownloadManager.Query())) {
            // Each row overwrites uri, so the result is the last row in cursor order, and an empty
            // cursor leaves null.
            while (cursor.moveToNext()) {
                uri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
            }
        }
        return uri;
    }
}
