/*
 * Stores and reads channel rows and video-to-channel links through the shared helper. Each public
 * method opens the database, which takes the helper's permit, does its work and closes in a
 * finally block to give the permit back. If the open returns null, the method returns at once
 * without closing. Methods named Inner take an already open database, so the full-data lookup can
 * chain channel, video and translation queries inside one open without a second acquire.
 */
package veltato.bashgid.core.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import veltato.bashgid.MainActivity;
import veltato.bashgid.core.ChannelManager;
import veltato.bashgid.core.DatabaseDownloadTask;

import java.util.ArrayList;

// stores and loads channels in the database
public class ChannelDataSource {
    private BashgidSqliteHelper dbHelper = null;

    public ChannelDataSource(Context context, BashgidSqliteHelper _dbHelper) {
        dbHelper = _dbHelper;
    }

    /**
     * Upsert keyed by name. The existence check and the write run on the same open database, so no
     * other helper user can slip in between them.
     */
    public void CreateNewChannel(ChannelManager.ChannelRecordData data) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if(db == null)
            return;
        try {
            ContentValues values = new ContentValues();
            values.put(BashgidSqliteHelper.COLUMN_NAME, data.name);
            values.put(BashgidSqliteHelper.COLUMN_TITLE, data.title);
            values.put(BashgidSqliteHelper.COLUMN_DESCRIPTION, data.description);
            values.put(BashgidSqliteHelper.COLUMN_HIDDEN, data.hidden);
            // The update matches on name, so if several rows share a name, all of them get the new
            // values.
            if(!innerIsChannelAlreadyExist(data.name, db))
                db.insert(BashgidSqliteHelper.TABLE_CHANNEL, null, values);
            else
                db.update(BashgidSqliteHelper.TABLE_CHANNEL, values, BashgidSqliteHelper.COLUMN_NAME + " = '" + DatabaseDownloadTask.sqlEscapeString_withquotes(data.name) + "'", null);
        } finally {
            dbHelper.close();
        }
    }

    /**
     * Returns false both when no row matches and when the database could not be opened.
     */
    public boolean IsChannelAlreadyExist(String name) {
        boolean result = false;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        if(db == null)
            return result;
        try {
            result = innerIsChannelAlreadyExist(name, db);
        } finally {
            dbHelper.close();
        }
        return result;
    }

    /**
     * Inserts the link only when this exact URL-and-name pair is absent, so repeated calls add no
     * duplicates. It does not check that the channel or the video row exists.
     */
    public void AddVideoToChannel(String videoUrl, String channelName) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if(db == null)
            return;
        try {
            ContentValues values = new ContentValues();
            values.put(BashgidSqliteHelper.COLUMN_VIDEO_URL, videoUrl);
            values.put(BashgidSqliteHelper.COLUMN_NAME, channelName);
            if(!innerVideoChannelRelationAlreadyExist(videoUrl, channelName, db))
                db.insert(BashgidSqliteHelper.TABLE_VIDEO_CHANNEL_RELATION, null, values);
        } finally {
            dbHelper.close();
        }
    }

    public ChannelManager.ChannelFullData GetChannelFullData(String name) {
        // Starts from an empty channel, so a failed open still returns a non-null object.
        ChannelManager.ChannelFullData result = ChannelManager.CreateEmptyChannel();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        if(db == null)
            return result;
        try {
          result = InnerGetChannelFullData(name, db);
        } finally {
            dbHelper.close();
        }
        return result;
    }

    public ChannelManager.ChannelFullData InnerGetChannelFullData(String name, SQLiteDatabase db) {
        ChannelManager.ChannelFullData result = ChannelManager.CreateEmptyChannel();

        // InnerGetChannelByName falls back to a placeholder record (empty strings, hidden 1) when
        // no row matches, so an unknown name yields a channel built from that placeholder with no
        // videos.
        ChannelManager.ChannelRecordData channelData = InnerGetChannelByName(name, db);

        if(channelData == null)
            return result;

        result = new ChannelManager.ChannelFullData(channelData);

        ArrayList<String> videoUrlArr = innerGetVideoUrlArrInChannel(name, db);
        // One video lookup per linked URL, in cursor order, all on the same open database; for
        // example, a channel linked to three URLs makes three lookups and gets three entries.
        for(String videoUrl : videoUrlArr) {
            result.videoRecordArr.add(MainActivity.getInstance().videoDataSource.InnerGetVideoByVideoUrl(videoUrl, db));
        }

        // Translation reuses the open database for the same reason as the video lookups: a fresh
        // open would block on the held permit.
        result.title = MainActivity.getInstance().translationDataSource.TryTranslateText(result.title, db);
        result.description = MainActivity.getInstance().translationDataSource.TryTranslateText(result.description, db);

        return result;
    }

    private boolean innerIsChannelAlreadyExist(String name, SQLiteDatabase db) {
        boolean result = false;
        Cursor cursor = db.query(BashgidSqliteHelper.TABLE_CHANNEL,
                new String[]{BashgidSqliteHelper.COLUMN_NAME},
                BashgidSqliteHelper.COLUMN_NAME + "=?",
                new String[]{DatabaseDownloadTask.sqlEscapeString(name) },
                null, null, null, null);
        if(cursor != null) {
            // Any count above zero counts as existing, so duplicate rows with the same name still
            // give true.
            if(cursor.getCount() > 0)
                result = true;
            cursor.close();
        }
        return result;
    }

    private boolean innerVideoChannelRelationAlreadyExist(String videoUrl, String name, SQLiteDatabase db) {
        boolean result = false;
        Cursor cursor = db.query(BashgidSqliteHelper.TABLE_VIDEO_CHANNEL_RELATION,
                new String[]{BashgidSqliteHelper.COLUMN_VIDEO_URL, BashgidSqliteHelper.COLUMN_NAME},
                BashgidSqliteHelper.COLUMN_VIDEO_URL + "=? AND " + BashgidSqliteHelper.COLUMN_NAME + "=?",
                new String[]{DatabaseDownloadTask.sqlEscapeString(videoUrl), DatabaseDownloadTask.sqlEscapeString(name)},
                null, null, null, null);
        if(cursor != null) {
            if(cursor.getCount() > 0)
                result = true;
            cursor.close();
        }
        return result;
    }

    private ArrayList<String> innerGetVideoUrlArrInChannel(String name, SQLiteDatabase db) {
        ArrayList<String> result = new ArrayList<>();
        Cursor cursor = db.query(BashgidSqliteHelper.TABLE_VIDEO_CHANNEL_RELATION,
                new String[]{BashgidSqliteHelper.COLUMN_VIDEO_URL},
                BashgidSqliteHelper.COLUMN_NAME + "=?",
                new String[]{DatabaseDownloadTask.sqlEscapeString(name) },
                null, null, null, null);
        if(cursor != null) {
            // moveToFirst is false when there are no rows, leaving the list empty rather than
            // null.
            if (cursor.moveToFirst()) {
                do {
                    String videoUrl = cursor.getString(0);
                    result.add(videoUrl);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return result;
    }

    public ChannelManager.ChannelRecordData InnerGetChannelByName(String name, SQLiteDatabase db) {
        // Placeholder returned when no row matches: empty name, title and description, with hidden
        // set to 1.
        ChannelManager.ChannelRecordData result = new ChannelManager.ChannelRecordData("","","", 1);

        Cursor cursor = db.query(BashgidSqliteHelper.TABLE_CHANNEL,
                new String[]{BashgidSqliteHelper.COLUMN_NAME, BashgidSqliteHelper.COLUMN_TITLE, BashgidSqliteHelper.COLUMN_DESCRIPTION, BashgidSqliteHelper.COLUMN_HIDDEN},
                BashgidSqliteHelper.COLUMN_NAME + "=?",
                new String[]{DatabaseDownloadTask.sqlEscapeString(name) },
                null, null, null, null);
        if(cursor != null) {
            // Only the first matching row is read; any further rows with the same name are
            // ignored.
            if (cursor.moveToFirst())
                result = new ChannelManager.ChannelRecordData(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getInt(3));
            cursor.close();
        }
        return result;
    }
}
