/*
 * Stores photo records in table_photo keyed on image URL and reads one back with its title and
 * description translated. AddOrReplacePhoto upserts through an existence check on the same
 * writable database. GetPhotoByImageUrl opens a readable database, delegates to
 * InnerGetPhotoByImageUrl, and closes the helper afterwards. InnerGetPhotoByImageUrl can also be
 * called by code that already holds an open database.
 */
package veltato.bashgid.core.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import veltato.bashgid.MainActivity;
import veltato.bashgid.core.DatabaseDownloadTask;
import veltato.bashgid.core.PhotoManager;

public class PhotoDataSource {

    // Database fields
    private BashgidSqliteHelper dbHelper=null;

    public PhotoDataSource(Context context,BashgidSqliteHelper mdbHelper) {
        dbHelper = mdbHelper;
    }

    /**
     * Inserts when no row has this imageUrl and otherwise overwrites all six columns of that row.
     * The lookup binds the URL as a parameter, while the update puts the result of
     * sqlEscapeString_withquotes into a quoted literal.
     */
    public void AddOrReplacePhoto(PhotoManager.PhotoRecordData photoData) {

        SQLiteDatabase db=dbHelper.getWritableDatabase();
        if (db!=null) {

            try {

                ContentValues values = new ContentValues();
                values.put("title", photoData.title);
                values.put("description", photoData.description);
                values.put("imageUrl", photoData.imageUrl);
                values.put("imageHash", photoData.imageHash);
                values.put("geoLat", photoData.geoLat);
                values.put("geoLon", photoData.geoLon);

                boolean bPhotoAlreadyExist = isPhotoAlreadyExist(photoData.imageUrl,db);

                if (!bPhotoAlreadyExist)
                    db.insert("table_photo", null, values);
                else
                    db.update(
                            "table_photo",
                            values,
                            "imageUrl" + " = " + '\'' + DatabaseDownloadTask.sqlEscapeString_withquotes(photoData.imageUrl) + '\'',
                            null);
            }finally {
                dbHelper.close();
            }

        }
    }

    public PhotoManager.PhotoRecordData GetPhotoByImageUrl(String imageUrl){
        // The placeholder record, with empty strings and zero coordinates, is returned when the
        // helper gives no database.
        PhotoManager.PhotoRecordData photoData=new PhotoManager.PhotoRecordData("","","","",0,0);
        SQLiteDatabase db=dbHelper.getReadableDatabase();
        if (db!=null) {

            try{
                photoData=InnerGetPhotoByImageUrl(imageUrl,db);
            }finally {
                dbHelper.close();
            }
        }
        return photoData;
    }

    /**
     * Returns the first matching row, or a record with empty strings and coordinates of 0 when
     * none matches. The caller's database stays open, so translation of title and description can
     * use it.
     */
    public PhotoManager.PhotoRecordData InnerGetPhotoByImageUrl(String imageUrl,SQLiteDatabase db){
        PhotoManager.PhotoRecordData photoData=new PhotoManager.PhotoRecordData("","","","",0,0);
        Cursor cursor = db.query("table_photo",
                new String[] { "title",
                        "description", "imageUrl",
                        "imageHash", "geoLat",
                        "geoLon"},
                "imageUrl" + "=?",
                new String[]{ DatabaseDownloadTask.sqlEscapeString(imageUrl) }, null, null, null, null);

        if (cursor!=null) {
            if (cursor.moveToFirst()){

                photoData=new PhotoManager.PhotoRecordData(
                                cursor.getString(0),
                                cursor.getString(1),
                                cursor.getString(2),
                                cursor.getString(3),
                                cursor.getDouble(4),
                                cursor.getDouble(5));

                photoData.title=MainActivity.getInstance().translationDataSource.TryTranslateText(photoData.title, db);
                photoData.description=MainActivity.getInstance().translationDataSource.TryTranslateText(photoData.description, db);


            }//cursor moveToFirst
            cursor.close();
        }

        return photoData;
    }

    private boolean isPhotoAlreadyExist(String imageUrl, SQLiteDatabase db){
        boolean bPhotoAlreadyExist=false;

        Cursor cursor = db.query("table_photo",
                new String[] { "imageUrl"},
                "imageUrl" + "=?",
                new String[]{ DatabaseDownloadTask.sqlEscapeString(imageUrl) }, null, null, null, null);

        if (cursor!=null) {
            if (cursor.getCount()>0)//row exists
                bPhotoAlreadyExist=true;
            cursor.close();
        }

        return bPhotoAlreadyExist;
    }
}
