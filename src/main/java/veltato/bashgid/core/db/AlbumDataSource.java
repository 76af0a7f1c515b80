/*
 * Reads and writes albums in table_album and their photo links in table_photo_album_relation
 * through the shared SQLite helper. Public methods open a database, delegate to private or inner
 * helpers that take the already-open SQLiteDatabase, and close the helper in a finally block. Full
 * and short album views are assembled from the album row plus its linked image URLs. Their title
 * and description are passed through the translation data source on that same connection. Photo
 * records and translations are reached through MainActivity's instance, so that instance must
 * exist before these reads run.
 */
package veltato.bashgid.core.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import veltato.bashgid.MainActivity;
import veltato.bashgid.core.AlbumManager;
import veltato.bashgid.core.DatabaseDownloadTask;

import java.util.ArrayList;

public class AlbumDataSource {

    /**
     * Opens every database handle used here; each public method closes it when done.
     */
    private BashgidSqliteHelper dbHelper = null;

    /**
     * The context argument is not stored; only the helper is kept.
     */
    public AlbumDataSource(Context context, BashgidSqliteHelper helper){
        dbHelper = helper;
    }


    /**
     * Insert-or-update keyed by album name. Existence is checked on the same writable handle
     * before choosing insert or update, so calling twice with the same name leaves one row holding
     * the latest title, description and hidden values.
     */
    public void CreateNewAlbum(AlbumManager.AlbumRecordData inAlbum)
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // If no writable database is obtained, the album is not saved and nothing signals it.
        if (db==null){
            return;
        }

        try{
            ContentValues values = new ContentValues();
            values.put("name", inAlbum.name);
            values.put("title", inAlbum.title);
            values.put("description", inAlbum.description);
            values.put("hidden", inAlbum.hidden);

            // The existence check binds the name as a parameter, while the update path matches on
            // a quoted, escaped name literal built into the where clause.
            if (innerIsAlbumAlreadyExist(inAlbum.name,db) == false)
            {
                //если альбом еще не создавали
                db.insert("table_album", null, values);
            }
            else{
                //иначе - апдейтим данные
                db.update("table_album", values, "name = '"+ DatabaseDownloadTask.sqlEscapeString_withquotes(inAlbum.name) + "'", null);
            }
        } finally {
            // Closing in finally releases the helper even when insert or update throws.
            dbHelper.close();
        }
    }

    /**
     * Returns false both when no row matches and when no readable database could be opened.
     */
    public boolean IsAlbumAlreadyExist(String albumName)
    {
        boolean bResult = false;
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        if (db==null){
            return false;
        }
        try{
            bResult = innerIsAlbumAlreadyExist(albumName,db);
        }finally{
            dbHelper.close();
        }
        return bResult;
    }


    /**
     * Links a photo URL to an album name. The pair is inserted only when absent, so repeated calls
     * for the same photo and album leave a single relation row. Neither the album nor the photo is
     * checked for existence.
     */
    public void AddPhotoToAlbum(String photoUrl, String albumName)
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        if (db==null){
            return;
        }

        try {
            ContentValues values = new ContentValues();
            values.put("imageUrl", photoUrl);
            values.put("name", albumName);

            if (innerPhotoAlbumRelationAlreadyExist(photoUrl, albumName, db) == false) {
                db.insert("table_photo_album_relation", null, values);
            }
        }
        finally {
            dbHelper.close();
        }


    }



    /**
     * Opens a readable database, delegates to InnerGetAlbumFullData and closes afterwards. If no
     * database is available, it returns the empty album from CreateEmptyAlbum.
     */
    public AlbumManager.AlbumFullData GetAlbumFullData(String albumName)
    {
        AlbumManager.AlbumFullData curAlbumFullData = AlbumManager.CreateEmptyAlbum();

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        if (db==null){
            return curAlbumFullData;
        }

        try {
            curAlbumFullData = InnerGetAlbumFullData(albumName, db);
        } finally {
            dbHelper.close();
        }

        return curAlbumFullData;

    }



    /**
     * Works on a caller-supplied open database and does not close it, so code already holding a
     * connection can call it. Builds the result from the album row, then appends one photo record
     * per linked URL, looked up by the photo data source on the same db. Finally it translates
     * title and description.
     */
    public AlbumManager.AlbumFullData  InnerGetAlbumFullData(String albumName, SQLiteDatabase db)
    {
        AlbumManager.AlbumFullData curAlbumFullData = AlbumManager.CreateEmptyAlbum();

        //1. получаем запись с основными данными альбома
        AlbumManager.AlbumRecordData curAlbumData = innerGetAlbumByName(albumName, db);

        if (curAlbumData==null){
            return curAlbumFullData;
        }

        curAlbumFullData = new AlbumManager.AlbumFullData(curAlbumData);

        //2. получаем массив URL фоток, относящихся к альбому
        ArrayList<String> imageUrlArr = innerGetImageUrlArrInAlbum(albumName, db);

        //3. пробежимся по массиву и добавим в итоговый результат нужные фоточки
        for (String curImageUrl : imageUrlArr) {
            // One entry is added for each relation row, in query order, whatever the lookup
            // returns for that URL.
            curAlbumFullData.photoRecordArr.add(MainActivity.getInstance().photoDataSource.InnerGetPhotoByImageUrl(curImageUrl, db));
        }



        //Translation stuff
        curAlbumFullData.title = MainActivity.getInstance().translationDataSource.TryTranslateText(curAlbumFullData.title, db);
        // Translation runs after the photos are gathered, on the same connection, and replaces the
        // stored texts only in the returned object.
        curAlbumFullData.description = MainActivity.getInstance().translationDataSource.TryTranslateText(curAlbumFullData.description, db);


        return curAlbumFullData;

    }


    public AlbumManager.AlbumShortData GetAlbumShortData(String albumName)
    {
        // Returned unchanged when no database is available: empty name, title and description,
        // with hidden set to 1.
        AlbumManager.AlbumShortData curAlbumShortData = new AlbumManager.AlbumShortData( new AlbumManager.AlbumRecordData("", "", "", 1));

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        if (db==null){
            return curAlbumShortData;
        }

        try {

            //1. получаем запись с основными данными альбома
            AlbumManager.AlbumRecordData curAlbumData = innerGetAlbumByName(albumName, db);

            if (curAlbumData==null){
                return curAlbumShortData;
            }

            curAlbumShortData = new AlbumManager.AlbumShortData(curAlbumData);

            //2. получаем массив URL фоток, относящихся к альбому
            ArrayList<String> imageUrlArr = innerGetImageUrlArrInAlbum(albumName, db);

            //3. количество фоток в альбоме
            curAlbumShortData.photoCount = imageUrlArr.size();

            //4. получим первый попавшийся URL и установим его для показа
            if (imageUrlArr.size() > 0)
            {
                // The query has no ORDER BY, so the first URL is whichever row SQLite returns
                // first.
                curAlbumShortData.firstImageUrl = imageUrlArr.get(0);
            }

            //Translation stuff
            curAlbumShortData.title = MainActivity.getInstance().translationDataSource.TryTranslateText(curAlbumShortData.title, db);
            curAlbumShortData.description = MainActivity.getInstance().translationDataSource.TryTranslateText(curAlbumShortData.description, db);

        } finally {
            // The close also runs on the early return inside try, because it sits in finally.
            dbHelper.close();
        }

        return curAlbumShortData;

    }




    /**
     * Lists albums whose hidden column is 0, each with its photo count, a preview URL and
     * translated texts. Returns an empty list if no database is opened.
     */
    public ArrayList<AlbumManager.AlbumShortData> GetAllAlbumShortDataExceptHidden()
    {

        ArrayList<AlbumManager.AlbumShortData> allalbumdata = new ArrayList<AlbumManager.AlbumShortData>();

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        if (db==null){
            return allalbumdata;
        }

        try {

            // The album cursor stays open while the nested relation and translation queries run on
            // the same db. For that reason the helper is closed only after the loop ends.
            Cursor cursor = db.query("table_album", new String[]{"name", "title", "description", "hidden"}, "hidden=0", null, null, null, null, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        AlbumManager.AlbumShortData curAlbumShortData = new AlbumManager.AlbumShortData(new AlbumManager.AlbumRecordData(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getInt(3)));



                        //2. получаем массив URL фоток, относящихся к альбому
                        ArrayList<String> imageUrlArr = innerGetImageUrlArrInAlbum(curAlbumShortData.name, db);

                        //3. количество фоток в альбоме
                        curAlbumShortData.photoCount = imageUrlArr.size();
                        //4. получим первый попавшийся URL и установим его для показа
                        if (imageUrlArr.size() > 0) {
                            curAlbumShortData.firstImageUrl = imageUrlArr.get(0);
                        } else {
                            // Albums with no linked photos get the literal string
                            // "R.drawable.no_picture" in firstImageUrl instead of a URL. As a
                            // result every listed entry has a non-null firstImageUrl.
                            curAlbumShortData.firstImageUrl = "R.drawable.no_picture";
                        }

                        //Translation stuff
                        curAlbumShortData.title = MainActivity.getInstance().translationDataSource.TryTranslateText(curAlbumShortData.title, db);
                        curAlbumShortData.description = MainActivity.getInstance().translationDataSource.TryTranslateText(curAlbumShortData.description, db);

                        // Albums are appended in cursor order, one entry per non-hidden row.
                        allalbumdata.add(curAlbumShortData);

                    } while (cursor.moveToNext());
                }
                // закрываем курсор
                cursor.close();
            }
        }
        finally {
            dbHelper.close();
        }

        return allalbumdata;
    }




    /**
     * Returns true when at least one table_album row matches the name after it is passed through
     * sqlEscapeString. The cursor is closed before returning.
     */
    private boolean innerIsAlbumAlreadyExist(String albumName,  SQLiteDatabase db) {

        boolean bResult = false;
        Cursor cursor = db.query("table_album", new String[]{"name"}, "name=?", new String[]{DatabaseDownloadTask.sqlEscapeString(albumName)}, null, null, null, null);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                bResult = true;
            }
            // закрываем курсор
            cursor.close();
        }
        return bResult;
    }




    /**
     * Same pattern for the relation table, requiring both imageUrl and name to match.
     */
    private boolean innerPhotoAlbumRelationAlreadyExist(String pictureImageUrl, String albumName,  SQLiteDatabase db)
    {
        boolean bResult = false;
        Cursor cursor = db.query("table_photo_album_relation", new String[]{"imageUrl", "name"}, "imageUrl=? AND name=?", new String[]{DatabaseDownloadTask.sqlEscapeString(pictureImageUrl), DatabaseDownloadTask.sqlEscapeString(albumName)}, null, null, null, null);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                bResult = true;
            }
            cursor.close();
        }

        return bResult;
    }



    /**
     * Collects every imageUrl linked to the album. An unknown album yields an empty list, never
     * null.
     */
    private ArrayList<String> innerGetImageUrlArrInAlbum(String albumName,  SQLiteDatabase db)
    {
        ArrayList<String> imageUrlArr = new ArrayList<String>();

        Cursor cursor = db.query("table_photo_album_relation", new String[]{"imageUrl"}, "name=?", new String[]{DatabaseDownloadTask.sqlEscapeString(albumName)}, null, null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    imageUrlArr.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
            // закрываем курсор
            cursor.close();
        }

        return imageUrlArr;
    }


    /**
     * Returns the first matching album row, or a default record with empty strings and hidden 1
     * when none matches. The caller therefore always receives a non-null object.
     */
    public AlbumManager.AlbumRecordData innerGetAlbumByName(String albumName, SQLiteDatabase db)
    {
        AlbumManager.AlbumRecordData albumrecord = new AlbumManager.AlbumRecordData("","", "", 1);

        Cursor cursor = db.query("table_album", new String[]{"name", "title", "description", "hidden"}, "name=?", new String[]{DatabaseDownloadTask.sqlEscapeString(albumName)}, null, null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                albumrecord = new AlbumManager.AlbumRecordData(cursor.getString(0),  cursor.getString(1), cursor.getString(2), cursor.getInt(3));
            }
            // закрываем курсор
            cursor.close();
        }

        return albumrecord;
    }


}
