/*
 * Defines the schema of the app's local SQLite database as column-name constants and create-table
 * statements, builds all twelve tables when the database is first created, and drops and rebuilds
 * them on a version change. Access is serialised by a single-permit semaphore. Each call to
 * getWritableDatabase or getReadableDatabase takes that permit and keeps it after returning the
 * database, and close gives it back, so every successful get must be paired with exactly one
 * close. When the open itself fails, the permit is released at once and null is returned, so
 * callers skip close on null.
 */
package veltato.bashgid.core.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.concurrent.Semaphore;

public class BashgidSqliteHelper extends SQLiteOpenHelper {
    public static final String TABLE_ALBUM = "table_album";
    /**
     * COLUMN_ID, COLUMN_NAME, COLUMN_TITLE, COLUMN_DESCRIPTION and COLUMN_HIDDEN are reused by
     * several create statements and by the data sources' queries, so renaming one changes every
     * table and query that uses it.
     */
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_DESCRIPTION = "description";
    public static final String COLUMN_HIDDEN = "hidden";

    public static final String TABLE_PHOTO_ALBUM_RELATION = "table_photo_album_relation";
    public static final String COLUMN_IMAGE_URL = "imageUrl";
    public static final String COLUMN_NAME = "name";
    /**
     * Links photos to albums by text values rather than numeric ids: imageUrl identifies the photo
     * and name holds the album name. There are no foreign keys, so a changed album name or photo
     * URL is not carried into these rows.
     */
    private static final String TABLE_PHOTO_ALBUM_RELATION_CREATE =
            "create table "
                    + TABLE_PHOTO_ALBUM_RELATION
                    + "("
                    + COLUMN_ID + " integer primary key autoincrement, "
                    + COLUMN_IMAGE_URL + " text not null, "
                    + COLUMN_NAME + " text not null"
                    + ");";

    public static final String TABLE_CHANNEL = "table_channel"; // the same structure as TABLE_ALBUM

    public static final String TABLE_CHANNEL_ARTICLE_RELATION = "table_channel_article_relation"; // similar to TABLE_PHOTO_ALBUM_RELATION
    public static final String COLUMN_CHANNEL_NAME = "channelName";
    public static final String COLUMN_ARTICLE_NAME = "articleName";
    /**
     * Joins channels and articles by their name strings, with one row per pair and an
     * autoincrement id of its own.
     */
    private static final String TABLE_CHANNEL_ARTICLE_RELATION_CREATE =
            "create table "
                    + TABLE_CHANNEL_ARTICLE_RELATION
                    + "("
                    + COLUMN_ID + " integer primary key autoincrement, "
                    + COLUMN_CHANNEL_NAME + " text not null, "
                    + COLUMN_ARTICLE_NAME + " text not null"
                    + ");";

    public static final String TABLE_PHOTO = "table_photo";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_IMAGE_HASH = "imageHash";
    public static final String COLUMN_GEOLAT = "geoLat";
    public static final String COLUMN_GEOLON = "geoLon";
    /**
     * Every column is not null, so a photo row must carry both coordinates as reals and an image
     * hash alongside its URL, or SQLite rejects the insert.
     */
    private static final String TABLE_PHOTO_CREATE =
            "create table "
                    + TABLE_PHOTO
                    + "("
                    + COLUMN_ID + " integer primary key autoincrement, "
                    + COLUMN_TITLE + " text not null, "
                    + COLUMN_DESCRIPTION + " text not null, "
                    + COLUMN_IMAGE_URL + " text not null, "
                    + COLUMN_IMAGE_HASH + " text not null, "
                    + COLUMN_GEOLAT + " real not null, "
                    + COLUMN_GEOLON + " real not null"
                    + ");";

    /**
     * hidden is stored as an integer because SQLite has no boolean type; all four data columns are
     * not null, so inserts must supply each of them.
     */
    private static final String TABLE_ALBUM_CREATE =
            "create table "
                    + TABLE_ALBUM
                    + "("
                    + COLUMN_ID + " integer primary key autoincrement, "
                    + COLUMN_NAME + " text not null, "
                    + COLUMN_TITLE + " text not null, "
                    + COLUMN_DESCRIPTION + " text not null, "
                    + COLUMN_HIDDEN + " integer not null"
                    + ");";

    /**
     * Same columns as the album table; ChannelDataSource writes name, title, description and
     * hidden, and reads them back in that order.
     */
    private static final String TABLE_CHANNEL_CREATE =
            "create table "
                    + TABLE_CHANNEL
                    + "("
                    + COLUMN_ID + " integer primary key autoincrement, "
                    + COLUMN_NAME + " text not null, "
                    + COLUMN_TITLE + " text not null, "
                    + COLUMN_DESCRIPTION + " text not null, "
                    + COLUMN_HIDDEN + " integer not null"
                    + ");";


    public static final String TABLE_ARTICLE = "table_article";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_CONTENT = "content";
    public static final String COLUMN_GEOCATEGORY = "geoCategory";
    public static final String COLUMN_ADDRESS = "address";
    public static final String COLUMN_PHONE = "phone";
    public static final String COLUMN_EXTERNAL_LINK = "externalLink";
    public static final String COLUMN_EXTERNAL_LINK_TEXT = "externalLinkText";
    public static final String COLUMN_DATE_TIME = "dateTime";
    /**
     * type and hidden are integers and dateTime is kept as text, so any ordering by date depends
     * on the string format stored; every column is required on insert.
     */
    private static final String TABLE_ARTICLE_CREATE =
            "create table "
                    + TABLE_ARTICLE
                    + "("
                    + COLUMN_ID + " integer primary key autoincrement, "
                    + COLUMN_NAME + " text not null, "
                    + COLUMN_TYPE + " integer not null, "
                    + COLUMN_TITLE + " text not null, "
                    + COLUMN_CONTENT + " text not null, "
                    + COLUMN_GEOLAT + " real not null, "
                    + COLUMN_GEOLON + " real not null, "
                    + COLUMN_ADDRESS + " text not null, "
                    + COLUMN_PHONE + " text not null, "
                    + COLUMN_EXTERNAL_LINK + " text not null, "
                    + COLUMN_EXTERNAL_LINK_TEXT + " text not null, "
                    + COLUMN_DATE_TIME + " text not null, "
                    + COLUMN_HIDDEN + " integer not null"
                    + ");";

    public static final String TABLE_ALBUM_ARTICLE_RELATION = "table_album_article_relation"; // similar to TABLE_PHOTO_ALBUM_RELATION
    public static final String COLUMN_ALBUM_NAME = "albumName";
    /**
     * Pairs an album name with an article name, matched by value, with no uniqueness constraint on
     * the pair.
     */
    private static final String TABLE_ALBUM_ARTICLE_RELATION_CREATE =
            "create table "
                    + TABLE_ALBUM_ARTICLE_RELATION
                    + "("
                    + COLUMN_ID + " integer primary key autoincrement, "
                    + COLUMN_ALBUM_NAME + " text not null, "
                    + COLUMN_ARTICLE_NAME + " text not null"
                    + ");";

    public static final String TABLE_VIDEO = "table_video";
    public static final String COLUMN_VIDEO_URL = "videoUrl";
    public static final String COLUMN_PREVIEW_IMAGE_URL = "previewImageUrl";
    public static final String COLUMN_PREVIEW_IMAGE_HASH = "previewImageHash";
    /**
     * videoUrl is the value the video-channel relation and ChannelDataSource use to find a video
     * row, so it acts as the lookup key even though id is the primary key.
     */
    private static final String TABLE_VIDEO_CREATE =
            "create table "
                    + TABLE_VIDEO
                    + "("
                    + COLUMN_ID + " integer primary key autoincrement, "
                    + COLUMN_TYPE + " integer not null, "
                    + COLUMN_VIDEO_URL + " text not null, "
                    + COLUMN_TITLE + " text not null, "
                    + COLUMN_DESCRIPTION + " text not null, "
                    + COLUMN_PREVIEW_IMAGE_URL + " text not null, "
                    + COLUMN_PREVIEW_IMAGE_HASH + " text not null"
                    + ");";

    public static final String TABLE_VIDEO_CHANNEL_RELATION = "table_video_channel_relation"; // similar to TABLE_PHOTO_ALBUM_RELATION
    /**
     * Here name holds the channel name. ChannelDataSource lists a channel's videos by name and
     * checks both columns together before inserting, to avoid duplicate pairs.
     */
    private static final String TABLE_VIDEO_CHANNEL_RELATION_CREATE =
            "create table "
                    + TABLE_VIDEO_CHANNEL_RELATION
                    + "("
                    + COLUMN_ID + " integer primary key autoincrement, "
                    + COLUMN_VIDEO_URL + " text not null, "
                    + COLUMN_NAME + " text not null"
                    + ");";

     public static final String TABLE_JOURNAL = "table_journal"; // the same structure as TABLE_ALBUM plus some additional fields (see below)
     public static final String COLUMN_MAIN = "main";
     /**
      * geoCategory and main are required integers in addition to the album-style columns, so a
      * journal insert needs six values.
      */
     private static final String TABLE_JOURNAL_CREATE =
            "create table "
                    + TABLE_JOURNAL
                    + "("
                    + COLUMN_ID + " integer primary key autoincrement, "
                    + COLUMN_NAME + " text not null, "
                    + COLUMN_TITLE + " text not null, "
                    + COLUMN_DESCRIPTION + " text not null, "
                    + COLUMN_HIDDEN + " integer not null, "
                    + COLUMN_GEOCATEGORY + " integer not null, "
                    + COLUMN_MAIN + " integer not null"
                    + ");";

    public static final String TABLE_ARTICLE_JOURNAL_RELATION = "table_article_journal_relation";
    public static final String COLUMN_JOURNAL_NAME = "journalName";
    /**
     * Pairs an article name with a journal name, matched by value, with no constraint against
     * repeated pairs.
     */
    private static final String TABLE_ARTICLE_JOURNAL_RELATION_CREATE =
            "create table "
                    + TABLE_ARTICLE_JOURNAL_RELATION
                    + "("
                    + COLUMN_ID + " integer primary key autoincrement, "
                    + COLUMN_ARTICLE_NAME + " text not null, "
                    + COLUMN_JOURNAL_NAME + " text not null"
                    + ");";

    public static final String TABLE_TRANSLATION = "table_translation";
    public static final String COLUMN_TEXT_EN = "textEn";
    public static final String COLUMN_TEXT_RU = "textRu";
    public static final String COLUMN_TEXT_ZH = "textZh";
    public static final String COLUMN_TEXT_EN_UP = "textEnUp"; // upper case english text
    public static final String COLUMN_TEXT_RU_UP = "textRuUp"; // upper case russian text
    public static final String COLUMN_TEXT_ZH_UP = "textZhUp"; // upper case chinese text
    /**
     * Each row maps one name to texts in three languages plus their upper-case copies, and all
     * seven text columns are required.
     */
    private static final String TABLE_TRANSLATION_CREATE =
            "create table "
                    + TABLE_TRANSLATION
                    + "("
                    + COLUMN_ID + " integer primary key autoincrement, "
                    + COLUMN_NAME + " text not null, "
                    + COLUMN_TEXT_EN + " text not null, "
                    + COLUMN_TEXT_RU + " text not null, "
                    + COLUMN_TEXT_ZH + " text not null, "
                    + COLUMN_TEXT_EN_UP + " text not null, "
                    + COLUMN_TEXT_RU_UP + " text not null, "
                    + COLUMN_TEXT_ZH_UP + " text not null"
                    + ");";

    private static final String DATABASE_NAME = "bashgid.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on devices that already hold the
     * database, which here wipes every table.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * One permit means only one holder at a time, and the fairness flag hands the permit to
     * waiting threads in arrival order. A Semaphore is not reentrant, so a thread that already
     * holds it and calls a get method again blocks forever. ChannelDataSource avoids this by
     * passing its open database to the Inner methods.
     */
    public final Semaphore mutex = new Semaphore(1, true);

    public BashgidSqliteHelper(Context context) {
        // A null CursorFactory makes queries return the default cursor type.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // Runs only when the database file does not yet exist. No table references another, so the
        // creation order carries no dependency.
        database.execSQL(TABLE_PHOTO_CREATE);
        database.execSQL(TABLE_ALBUM_CREATE);
        database.execSQL(TABLE_PHOTO_ALBUM_RELATION_CREATE);
        database.execSQL(TABLE_ARTICLE_CREATE);
        database.execSQL(TABLE_ALBUM_ARTICLE_RELATION_CREATE);
        database.execSQL(TABLE_CHANNEL_ARTICLE_RELATION_CREATE);
        database.execSQL(TABLE_VIDEO_CREATE);
        database.execSQL(TABLE_CHANNEL_CREATE);
        database.execSQL(TABLE_VIDEO_CHANNEL_RELATION_CREATE);
        database.execSQL(TABLE_JOURNAL_CREATE);
        database.execSQL(TABLE_ARTICLE_JOURNAL_RELATION_CREATE);
        database.execSQL(TABLE_TRANSLATION_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Ignores oldVersion and newVersion: all twelve tables are dropped and recreated empty, so
        // every stored row is lost on any version change. IF EXISTS keeps this from failing when a
        // table is already absent.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PHOTO);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ALBUM);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PHOTO_ALBUM_RELATION);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ARTICLE);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ALBUM_ARTICLE_RELATION);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHANNEL_ARTICLE_RELATION);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_VIDEO);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHANNEL);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_VIDEO_CHANNEL_RELATION);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_JOURNAL);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ARTICLE_JOURNAL_RELATION);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TRANSLATION);
        onCreate(db);
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        SQLiteDatabase db = null;
        try {
            // Blocks until the permit is free. On success the permit stays held after return and
            // is released only by close.
            mutex.acquire();
            try {
                db = super.getWritableDatabase();
            } catch(Exception e) {
                Log.e("Error in getWritableDatabase()", e.toString());
                // The caller receives null and, by the callers' pattern, will not call close, so
                // the permit is given back here to keep it from being held forever.
                mutex.release();
            }
        } catch(InterruptedException e) {
            // Interruption happens before the permit is taken, so nothing is released here and
            // null is returned.
            Log.e("Error in getWritableDatabase()", "Error in getWritableDatabase()");
        }
        return db;
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        SQLiteDatabase db = null;
        try {
            // Same handling as getWritableDatabase: the permit is held on success, released on a
            // failed open, and not taken on interruption.
            mutex.acquire();
            try {
                db = super.getReadableDatabase();
            } catch(Exception e) {
                Log.e("Error in getReadableDatabase()", e.toString());
                mutex.release();
            }
        } catch(InterruptedException e) {
            Log.e("Error in getWritableDatabase()", "Error in getWritableDatabase()");
        }
        return db;
    }

    @Override
    public void close() {
        // Releases one permit per call, whether or not a permit is held. A close without a
        // matching successful get would raise the count above one and let two threads in at once.
        super.close();
        mutex.release();
    }
}
