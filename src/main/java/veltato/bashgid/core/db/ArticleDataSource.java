/*
 * Reads and writes articles, and their links to albums and channels, in the local SQLite database,
 * and builds them into the full and short views used elsewhere. Each public method opens a
 * database handle through the shared helper, passes it to an inner method and closes the helper in
 * a finally block. The inner methods in this class neither open nor close the handle, so several
 * of them can run in one session. Sibling data sources reached through MainActivity.getInstance()
 * receive the same open handle when a view pulls in album, channel, journal or translation data.
 * Articles are keyed by name in table_article, which the two relation tables also use to point at
 * them.
 */
package veltato.bashgid.core.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.Html;
import android.util.Log;

import veltato.bashgid.MainActivity;
import veltato.bashgid.core.AlbumManager;
import veltato.bashgid.core.ArticleManager;
import veltato.bashgid.core.ArticleManager.ArticleFullData;
import veltato.bashgid.core.ArticleManager.ArticleRecordData;
import veltato.bashgid.core.ArticleManager.ArticleShortData;
import veltato.bashgid.core.ChannelManager;
import veltato.bashgid.core.DatabaseDownloadTask;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;

public class ArticleDataSource {
    /**
     * Supplies the database handles; every public method closes it when finished, so no handle
     * from one call should be kept for a later one.
     */
    private BashgidSqliteHelper dbHelper = null;

    /**
     * The context argument is not stored; only the helper is kept.
     */
    public ArticleDataSource(Context context, BashgidSqliteHelper bashgidSqliteHelper) {
        dbHelper = bashgidSqliteHelper;
    }

    /**
     * Inserts the article, or overwrites every column of the existing row with the same name.
     * Calling it twice with one name therefore leaves a single row holding the second call's data.
     * Returns silently when no writable database is available.
     */
    public void CreateNewArticle(ArticleRecordData record) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db == null)
            return;

        try {
            ContentValues values = new ContentValues();
            values.put("name", record.name);
            values.put("type", record.type);
            values.put("title",  record.title);
            values.put("content",  record.content);
            values.put("geoLat", record.geoLat);
            values.put("geoLon", record.geoLon);
            values.put("address", record.address);
            values.put("phone",  record.phone);
            values.put("externalLink", record.externalLink);
            values.put("externalLinkText", record.externalLinkText);
            // The date is stored as text using iso8601Format, and innerGetArticleByName parses it
            // back with the same formatter, so both sides depend on one shared pattern.
            values.put("dateTime", ArticleManager.iso8601Format.format(record.dateTime));
            values.put("hidden", record.hidden);

            // The existence check runs on this same writable handle before the helper is closed.
            if ( ! innerIsArticleAlreadyExist(record.name, db)) {
                db.insert("table_article", null, values);
            } else {
                // The update finds the row by a name literal written into the where clause with
                // the with-quotes escape helper, whereas the lookup above binds the name as a
                // query argument.
                db.update("table_article", values, "name = '" + DatabaseDownloadTask.sqlEscapeString_withquotes(record.name) + "'", null);
            }
        }
        finally {
            // Closing in finally releases the handle even when the insert or update throws.
            dbHelper.close();
        }
    }

    /**
     * Returns false both when no row has this name and when no database could be opened.
     */
    public boolean IsArticleAlreadyExist(String name) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        if (db == null)
            return false;

        boolean result = false;

        try {
            result = innerIsArticleAlreadyExist(name, db);
        }
        finally {
            dbHelper.close();
        }

        return result;
    }

    /**
     * Counts the rows whose name matches, and any count above zero means the article exists. The
     * caller keeps ownership of the handle.
     */
    private boolean innerIsArticleAlreadyExist(String name, SQLiteDatabase db) {
        boolean result = false;

        Cursor cursor = db.query("table_article", new String[] { "name" },
                "name=?",
                new String[] { DatabaseDownloadTask.sqlEscapeString(name) }, null, null, null, null);

        if (cursor != null) {
            if (cursor.getCount() > 0)
                result = true;
            cursor.close();
        }

        return result;
    }

    /**
     * Stores the album–article pair only if it is not already there, so repeating the call adds no
     * duplicate row.
     */
    public void AddAlbumToArticle(String albumName, String articleName) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db == null)
            return;

        try {
            ContentValues values = new ContentValues();
            values.put("albumName", albumName);
            values.put("articleName", articleName);

            if ( ! innerAlbumArticleRelationAlreadyExist(albumName, articleName, db)) {
                db.insert("table_album_article_relation", null, values);
            }
        }
        finally {
            dbHelper.close();
        }
    }

    /**
     * Same rule as AddAlbumToArticle: a channel–article pair that already exists is left alone.
     */
    public void AddChannelToArticle(String channelName, String articleName) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db == null)
            return;

        try {
            ContentValues values = new ContentValues();
            values.put("channelName", channelName);
            values.put("articleName", articleName);

            if ( ! innerChannelArticleRelationAlreadyExist(channelName, articleName, db)) {
                db.insert("table_channel_article_relation", null, values);
            }
        }
        finally {
            dbHelper.close();
        }
    }

    /**
     * Returns null when no readable database is available, whereas GetArticleShortData returns an
     * empty short view in that case.
     */
    public ArticleFullData GetArticleFullData(String articleName) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        if (db == null)
            return null;

        ArticleFullData result = null;

        try {
            result = InnerGetArticleFullData(articleName, db);
        }
        finally {
            dbHelper.close();
        }

        return result;
    }

    /**
     * Builds the full view on the caller's handle in this order: the article row, every linked
     * album and channel in full, translation, then HTML stripping for news. If
     * innerGetArticleByName yields null, the view wrapping CreateEmptyArticle() comes back with no
     * albums or channels.
     */
    public ArticleFullData InnerGetArticleFullData(String name, SQLiteDatabase db) {
        ArticleFullData result = new ArticleFullData(ArticleManager.CreateEmptyArticle());

        ArticleRecordData articleRecord = innerGetArticleByName(name, db);
        if ( articleRecord == null )
            return result;

        result = new ArticleFullData(articleRecord);

        // Albums are added in the order the relation query returns them. Each one is loaded in
        // full through the album data source using the same handle.
        ArrayList<String> albumNameArr = innerGetAlbumNameArrInArticle(name, db);
        for (String entry : albumNameArr) {
            result.albumArr.add(MainActivity.getInstance().albumDataSource.InnerGetAlbumFullData(entry, db));
        }

        ArrayList<String> channelNameArr = innerGetChannelNameArrInArticle(name, db);
        for (String entry : channelNameArr) {
            result.channelArr.add(MainActivity.getInstance().channelDataSource.InnerGetChannelFullData(entry, db));
        }

        // Translation runs before the news HTML stripping below, so any markup in translated text
        // is reduced as well. Name and phone are never passed through translation.
        result.title = MainActivity.getInstance().translationDataSource.TryTranslateText(result.title, db);
        result.content = MainActivity.getInstance().translationDataSource.TryTranslateText(result.content, db);
        result.address = MainActivity.getInstance().translationDataSource.TryTranslateText(result.address, db);
        result.externalLink = MainActivity.getInstance().translationDataSource.TryTranslateText(result.externalLink, db);
        result.externalLinkText = MainActivity.getInstance().translationDataSource.TryTranslateText(result.externalLinkText, db);


        // News articles hold HTML in title and content; only those are reduced to plain text.
        if ( result.type == ArticleManager.ARTICLE_TYPE_NEWS ) {
            result.title = Html.fromHtml(result.title).toString();
            result.content = Html.fromHtml(result.content).toString();
        }

        return result;
    }

    public ArticleShortData GetArticleShortData(String articleName) {
        ArticleShortData result = new ArticleShortData(ArticleManager.CreateEmptyArticle());

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        if (db == null)
            return result;

        try {
            result = InnerGetArticleShortData(articleName, db);
        }
        finally {
            dbHelper.close();
        }

        return result;
    }

    /**
     * Finds articles whose title or content equals the query exactly and returns their short
     * views, each translated and given a preview image. The list is empty if nothing matches or no
     * database opens.
     */
    public ArrayList<ArticleShortData> SearchArticleByTitleOrText( String query ) {
        ArrayList<ArticleShortData> result = new ArrayList<>();

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        if (db == null)
            return result;

        try {
            ArrayList<String> articleNameArr = InnerSearchArticleByTitleOrText(query, db);
            for (String articleName : articleNameArr) {
                result.add(InnerGetArticleShortData(articleName, db));
            }
        }
        finally {
            dbHelper.close();
        }

        return result;
    }

    /**
     * Runs the same exact-match search, then keeps only the articles the journal data source
     * reports as related to journalName. The journal check runs once per article on the same
     * handle.
     */
    public ArrayList<ArticleShortData> SearchArticleByTitleOrTextInJournal( String query, String journalName ) {
        ArrayList<ArticleShortData> result = new ArrayList<>();

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        if (db == null)
            return result;

        try {
            ArrayList<String> articleNameArr = InnerSearchArticleByTitleOrText(query, db);
            for (String articleName : articleNameArr) {
                if ( MainActivity.getInstance().journalDataSource.InnerArticleJournalRelationAlreadyExist(articleName, journalName, db) ) {
                    result.add(InnerGetArticleShortData(articleName, db));
                }
            }
        }
        finally {
            dbHelper.close();
        }

        return result;
    }

    /**
     * Substring search on titles only; the results are short views with preview images but without
     * translation.
     */
    public ArrayList<ArticleShortData> SearchArticleByQuery(String query) {
        ArrayList<ArticleShortData> result = new ArrayList<>();

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        if (db == null)
            return result;

        try {
            result = InnerSearchArticleByQuery(query, db);
        }
        finally {
            dbHelper.close();
        }

        return result;
    }

    /**
     * The full title search runs first and filtering comes afterwards, so every match is read and
     * its preview resolved even if the journal check then drops it.
     */
    public ArrayList<ArticleShortData> SearchArticleByQueryAndJournal(String query, String journalName) {
        ArrayList<ArticleShortData> result = new ArrayList<>();

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        if (db == null)
            return result;

        try {
            ArrayList<ArticleShortData> res = InnerSearchArticleByQuery(query, db);

            for ( ArticleShortData entry : res ) {
                if ( MainActivity.getInstance().journalDataSource.InnerArticleJournalRelationAlreadyExist(entry.name, journalName, db)) {
                    result.add(entry);
                }
            }

        }
        finally {
            dbHelper.close();
        }

        return result;
    }

    /**
     * Wraps each record from the title substring search in a short view and attaches its preview
     * URL. Unlike InnerGetArticleShortData, it applies no translation and no HTML stripping, so
     * news titles come back exactly as stored.
     */
    public ArrayList<ArticleShortData> InnerSearchArticleByQuery( String query, SQLiteDatabase db ) {
        ArrayList<ArticleShortData> result = new ArrayList<>();

        ArrayList<ArticleRecordData> recordDataArr = innerGetArticlesByQuery(query, db);

        for (int i = 0; i < recordDataArr.size(); i++) {
            ArticleShortData sh = new ArticleShortData(recordDataArr.get(i));
            sh.previewImageUrl = getPreviewImageUrlForArticle(recordDataArr.get(i).name, db);
            result.add(sh);
        }


        return result;
    }

    /**
     * True only when a row with this name has hidden set to 1; a missing article reads as not
     * hidden.
     */
    public boolean InnerArticleIsHidden(String articleName, SQLiteDatabase db){
        boolean result = false;

        Cursor cursor = db.query("table_article", new String[] {"name"},
                "name=? AND hidden=1",
                new String[] {DatabaseDownloadTask.sqlEscapeString(articleName)}, null, null, null, null);

        if (cursor != null) {
            if (cursor.getCount() > 0)
                result = true;
            cursor.close();
        }

        return result;
    }

    /**
     * Follows the full-view steps without the album and channel lists: record, preview URL,
     * translation, then HTML stripping for news. Address is not translated here, while the full
     * view does translate it.
     */
    public ArticleShortData InnerGetArticleShortData(String name, SQLiteDatabase db) {
        ArticleShortData result = new ArticleShortData(ArticleManager.CreateEmptyArticle());

        ArticleRecordData articleRecord = innerGetArticleByName(name, db);
        if ( articleRecord == null )
            return result;

        result = new ArticleShortData(articleRecord);

        result.previewImageUrl = getPreviewImageUrlForArticle(name, db);

        result.title = MainActivity.getInstance().translationDataSource.TryTranslateText(result.title, db);
        result.content = MainActivity.getInstance().translationDataSource.TryTranslateText(result.content, db);
        result.externalLink = MainActivity.getInstance().translationDataSource.TryTranslateText(result.externalLink, db);
        result.externalLinkText = MainActivity.getInstance().translationDataSource.TryTranslateText(result.externalLinkText, db);


        if ( result.type == ArticleManager.ARTICLE_TYPE_NEWS ) {
            result.title = Html.fromHtml(result.title).toString();
            result.content = Html.fromHtml(result.content).toString();
        }

        return result;
    }

    /**
     * Chooses a preview image: the first photo of the first linked album, otherwise the first
     * video preview of the first linked channel, otherwise the placeholder string. Example: an
     * article whose album holds no photos, and whose channel's first video has preview P, yields
     * P.
     */
    private String getPreviewImageUrlForArticle( String name, SQLiteDatabase db ) {
        // This placeholder text is also the marker tested below to decide whether the channel
        // lookup is needed.
        String result = "R.drawable.no_picture";

        ArrayList<String> albumNameArr = innerGetAlbumNameArrInArticle(name, db);
        if ( albumNameArr.size() > 0 ) {
            // Only the first linked album is consulted, and it is loaded in full just to read its
            // first photo.
            AlbumManager.AlbumFullData af = MainActivity.getInstance().albumDataSource.InnerGetAlbumFullData(albumNameArr.get(0), db);
            if ( af.photoRecordArr.size() > 0 ) {
                result = af.photoRecordArr.get(0).imageUrl;
            }
        }

        if ( result.equals("R.drawable.no_picture") ) {
            ArrayList<String> channelNameArr = innerGetChannelNameArrInArticle(name, db);
            if ( channelNameArr.size() > 0 ) {
                ChannelManager.ChannelFullData cfd = MainActivity.getInstance().channelDataSource.InnerGetChannelFullData(channelNameArr.get(0), db);
                if ( cfd.videoRecordArr.size() > 0 ) {
                    result = cfd.videoRecordArr.get(0).previewImageUrl;
                }
            }
        }

        return result;
    }

    /**
     * Both names are bound as query arguments, and any matching row means the link already exists.
     */
    private boolean innerAlbumArticleRelationAlreadyExist(String albumName, String articleName, SQLiteDatabase db) {
        boolean result = false;

        Cursor cursor = db.query("table_album_article_relation", new String[] { "albumName", "articleName" },
                "albumName=? AND articleName=?",
                new String[] { DatabaseDownloadTask.sqlEscapeString(albumName), DatabaseDownloadTask.sqlEscapeString(articleName)  }, null, null, null, null);

        if (cursor != null) {
            if (cursor.getCount() > 0)
                result = true;
            cursor.close();
        }

        return result;
    }

    /**
     * Same check as the album variant, applied to the channel relation table.
     */
    private boolean innerChannelArticleRelationAlreadyExist(String channelName, String articleName, SQLiteDatabase db) {
        boolean result = false;

        Cursor cursor = db.query("table_channel_article_relation", new String[] { "channelName", "articleName" },
                "channelName=? AND articleName=?",
                new String[] { DatabaseDownloadTask.sqlEscapeString(channelName), DatabaseDownloadTask.sqlEscapeString(articleName)  }, null, null, null, null);

        if (cursor != null) {
            if (cursor.getCount() > 0)
                result = true;
            cursor.close();
        }

        return result;
    }

    /**
     * Reads one article by name into a record, or returns the record from CreateEmptyArticle()
     * when no row matches. Cursor indices follow the projection order, so index 10 is dateTime and
     * 11 is hidden.
     */
    private ArticleRecordData innerGetArticleByName(String name, SQLiteDatabase db) {
        ArticleRecordData result = ArticleManager.CreateEmptyArticle();

        Cursor cursor = db.query("table_article",
                new String[] {"name", "type", "title", "content", "geoLat", "geoLon", "address", "phone", "externalLink", "externalLinkText", "dateTime", "hidden"},
                "name=?",
                new String[] {DatabaseDownloadTask.sqlEscapeString(name)}, null, null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // If the stored date fails to parse, the record keeps the current time instead and
                // the error is only logged.
                Date modelDate = new Date();
                try {
                    modelDate = ArticleManager.iso8601Format.parse(cursor.getString(10));
                }
                catch (ParseException ex){
                    Log.e("aaa", "aaa!!!!!");
                }
                result = new ArticleRecordData(cursor.getString(0), cursor.getInt(1), cursor.getString(2), cursor.getString(3),
                        cursor.getDouble(4), cursor.getDouble(5), cursor.getString(6),  cursor.getString(7), cursor.getString(8),
                        cursor.getString(9), modelDate, cursor.getInt(11));
            }
            cursor.close();
        }

        return result;
    }

    /**
     * Returns every article whose title contains the query anywhere, using LIKE with % on both
     * sides. SQLite's default LIKE ignores ASCII case, so "park" matches "Central Park". With no
     * ORDER BY, rows come back in whatever order SQLite returns them, and DateSortComparator can
     * sort them afterwards.
     */
    private ArrayList<ArticleRecordData> innerGetArticlesByQuery(String query, SQLiteDatabase db) {
        ArrayList<ArticleRecordData> result = new ArrayList<>();

        Cursor cursor = db.query("table_article",
                new String[] {"name", "type", "title", "content", "geoLat", "geoLon", "address", "phone", "externalLink", "externalLinkText", "dateTime", "hidden"},
                "title LIKE ?",
                new String[] {"%" + DatabaseDownloadTask.sqlEscapeString(query) + "%"}, null, null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {

                do {
                    Date modelDate = new Date();
                    try {
                        modelDate = ArticleManager.iso8601Format.parse(cursor.getString(10));
                    }
                    catch (ParseException ex){
                        Log.e("aaa", "aaa!!!!!");
                    }

                    result.add( new ArticleRecordData(cursor.getString(0), cursor.getInt(1), cursor.getString(2), cursor.getString(3),
                            cursor.getDouble(4), cursor.getDouble(5), cursor.getString(6),  cursor.getString(7), cursor.getString(8),
                            cursor.getString(9), modelDate, cursor.getInt(11)) );

                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return result;
    }

    /**
     * Unlike the LIKE search, this requires the title or the content to equal the query in full,
     * so "park" does not match "Central Park". Only names are returned, and callers load each
     * article separately.
     */
    private ArrayList<String> InnerSearchArticleByTitleOrText(String query, SQLiteDatabase db) {
        ArrayList<String> result = new ArrayList<>();

        Cursor cursor = db.query("table_article", new String[] {"name"},
                "title = ? OR content = ?",
                new String[] {DatabaseDownloadTask.sqlEscapeString(query), DatabaseDownloadTask.sqlEscapeString(query)}, null, null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {

                do {
                    result.add( cursor.getString(0) );
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return result;
    }

    /**
     * Public so that other code can list an article's album names on its own open handle. An
     * article with no album links yields an empty list.
     */
    public ArrayList<String> innerGetAlbumNameArrInArticle(String name, SQLiteDatabase db) {
        ArrayList<String> result = new ArrayList<>();

        Cursor cursor = db.query("table_album_article_relation", new String[] {"albumName"},
                "articleName=?",
                new String[] {DatabaseDownloadTask.sqlEscapeString(name)}, null, null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {

                do {
                    result.add( cursor.getString(0) );
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return result;
    }

    /**
     * Lists the names of channels linked to the article, in relation-table order; empty when there
     * are none.
     */
    private ArrayList<String> innerGetChannelNameArrInArticle(String name, SQLiteDatabase db) {
        ArrayList<String> result = new ArrayList<>();

        Cursor cursor = db.query("table_channel_article_relation", new String[] {"channelName"},
                "articleName=?",
                new String[] {DatabaseDownloadTask.sqlEscapeString(name)}, null, null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {

                do {
                    result.add( cursor.getString(0) );
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return result;
    }

    // Sorts newest articles first
    public static class DateSortComparator implements Comparator<ArticleRecordData>
    {
        @Override
        public int compare(ArticleRecordData record1, ArticleRecordData record2)
        {
            // Swapping the operands reverses the natural Date order: if record1 is later,
            // record2.compareTo(record1) is negative, so record1 sorts ahead.
            return record2.dateTime.compareTo(record1.dateTime);
        }
    }
}
