/*
 * Stores and looks up video records in the "table_video" SQLite table, keyed by video URL.
 * AddOrReplaceVideo checks whether a row with the same URL exists and then inserts or updates it.
 * GetVideoByVideoUrl opens a readable database and hands it to InnerGetVideoByVideoUrl. That
 * method also passes title and description through the main activity's translation data source,
 * using the same open database. The public entry points close the helper when they finish.
 */
package veltato.bashgid.core.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import veltato.bashgid.MainActivity;
import veltato.bashgid.core.DatabaseDownloadTask;
import veltato.bashgid.core.VideoManager;
import veltato.bashgid.core.VideoManager.VideoRecordData;

public class VideoDataSource {

    /**
     * Shared helper; each public call opens a database through it and closes the helper in its
     * finally block.
     */
    private BashgidSqliteHelper dbHelper = null;

    public VideoDataSource(Context context, BashgidSqliteHelper openHelper) {
        dbHelper = openHelper;
    }

    /**
     * Upsert keyed on videoUrl: all six columns are written whether the row is new or already
     * present.
     */
    public void AddOrReplaceVideo(VideoRecordData videoData) {
        SQLiteDatabase localDb = dbHelper.getWritableDatabase();
        if (localDb != null) {
            try {
                ContentValues videoVals = new ContentValues();
                videoVals.put("type", videoData.type);
                videoVals.put("title", videoData.title);
                videoVals.put("description", videoData.description);
                videoVals.put("videoUrl", videoData.videoUrl);
                videoVals.put("previewImageUrl", videoData.previewImageUrl);
                videoVals.put("previewImageHash", videoData.previewImageHash);
                // The existence check runs on the same writable database, before the finally block
                // closes it.
                boolean bVideoExist = isVideoAlreadyExist(videoData.videoUrl, localDb);
                if (!bVideoExist) {
                    localDb.insert("table_video", null, videoVals);
                } else {
                    // Matches the existing row by videoUrl in a WHERE string built from the
                    // escaped URL.
                    localDb.update("table_video", videoVals, "videoUrl = '" + DatabaseDownloadTask.sqlEscapeString_withquotes(videoData.videoUrl) + "'", null);
                }
            } finally {
                // Runs even if insert or update throws, so the helper is released on every path
                // once the database is opened.
                dbHelper.close();
            }
        }
    }

    public VideoRecordData GetVideoByVideoUrl(String videoUrl) {
        // Placeholder record with type 0 and empty strings, returned as is when
        // getReadableDatabase yields null.
        VideoRecordData videoData = new VideoManager.VideoRecordData(0, "", "", "", "", "");
        SQLiteDatabase localDb = dbHelper.getReadableDatabase();
        if (localDb != null) {
            try {
                videoData = InnerGetVideoByVideoUrl(videoUrl, localDb);
            } finally {
                dbHelper.close();
            }
        }
        return videoData;
    }

    /**
     * Takes an already open database and never closes it, so callers holding a connection can
     * reuse it. Returns the same empty placeholder when no row matches.
     */
    public VideoRecordData InnerGetVideoByVideoUrl(String videoUrl, SQLiteDatabase localdb) {
        VideoRecordData videoData = new VideoManager.VideoRecordData(0, "", "", "", "", "");
        // Cursor indexes below follow this projection order: type 0, videoUrl 1, title 2,
        // description 3, previewImageUrl 4, previewImageHash 5.
        Cursor videosCursor = localdb.query("table_video", new String[]{"type", "videoUrl", "title", "description", "previewImageUrl", "previewImageHash"}, "videoUrl=?", new String[]{DatabaseDownloadTask.sqlEscapeString(videoUrl)}, null, null, null, null);
        if (videosCursor != null) {
            // Only the first matching row is read; any further rows with the same URL are ignored.
            if  (videosCursor.moveToFirst() ) {
                videoData = new VideoRecordData(videosCursor.getInt(0), videosCursor.getString(1), videosCursor.getString(2), videosCursor.getString(3), videosCursor.getString(4), videosCursor.getString(5));
                // The translation lookup reuses localdb, so it runs inside this same open
                // connection.
                videoData.title = MainActivity.getInstance().translationDataSource.TryTranslateText(videoData.title, localdb);
                videoData.description = MainActivity.getInstance().translationDataSource.TryTranslateText(videoData.description, localdb);
            }
            videosCursor.close();
        }
        return videoData;
    }

    /**
     * Reports true when at least one row has this videoUrl, judged by the cursor's row count.
     */
    private boolean isVideoAlreadyExist(String videoUrl, SQLiteDatabase localdb) {
        boolean bRes = false;
        Cursor videosCursor = localdb.query("table_video", new String[]{"videoUrl"}, "videoUrl=?", new String[]{DatabaseDownloadTask.sqlEscapeString(videoUrl)}, null, null, null, null);
        if (videosCursor != null) {
            if (videosCursor.getCount() > 0) {
                bRes = true;
            }
            videosCursor.close();
        }
        return bRes;
    }
}
