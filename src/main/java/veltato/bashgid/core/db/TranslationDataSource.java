/*
 * Stores multilingual text rows in table_translation, keyed on name, and resolves or searches
 * them. TryTranslateText treats the given text as a row name and returns the text for the default
 * locale, or the input unchanged when no row exists. Other data sources call it with their own
 * open database. The search methods return the names of rows whose textRuUp, textEnUp or textZhUp
 * column contains the given part. The public wrappers open a readable database, call the matching
 * inner method, and close the helper.
 */
package veltato.bashgid.core.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import veltato.bashgid.core.DatabaseDownloadTask;
import veltato.bashgid.core.TranslationManager;

import java.util.ArrayList;
import java.util.Locale;

public class TranslationDataSource {

    // Database fields
    private BashgidSqliteHelper dbHelper=null;

    public TranslationDataSource(Context context,BashgidSqliteHelper mdbHelper) {
        dbHelper = mdbHelper;
    }

    /**
     * Upserts by name: inserts a new row, or overwrites all seven columns of the row with that
     * name.
     */
    public void CreateNewTranslation(TranslationManager.TranslationRecordData translationData) {

        SQLiteDatabase db=dbHelper.getWritableDatabase();

        if (db!=null){
            try
            {
                ContentValues values = new ContentValues();
                values.put("name", translationData.name);
                values.put("textEn", translationData.textEn);
                values.put("textRu", translationData.textRu);
                values.put("textZh", translationData.textZh);
                values.put("textEnUp", translationData.textEnUp);
                values.put("textRuUp", translationData.textRuUp);
                values.put("textZhUp", translationData.textZhUp);

                boolean bTranslationAlreadyExist=innerIsTranslationAlreadyExist(translationData.name,db);

                if (!bTranslationAlreadyExist)
                    db.insert("table_translation", null, values);
                else
                    db.update(
                            "table_translation",
                            values,
                            "name" + " = " + '\'' + DatabaseDownloadTask.sqlEscapeString_withquotes(translationData.name) + '\'',
                            null);
            } finally {
                dbHelper.close();
            }
        }
    }

    /**
     * Makes two queries on the caller's database, an existence check and then the fetch, and does
     * not close it. For example, a title with no row of that name is returned as is.
     */
    public String TryTranslateText(String source, SQLiteDatabase db){
        String text=source;

        if (innerIsTranslationAlreadyExist(source, db)){
            TranslationManager.TranslationRecordData tran=innerGetTranslationByName(source,db);

            // Any Russian default locale, with or without a country, picks Russian. Chinese is
            // picked only for zh_CN. Every other locale gets English.
            if (Locale.getDefault().getLanguage().equals("ru"))
            {
                text=tran.textRu;
            }
            else if (Locale.getDefault().equals(Locale.CHINA))
                text=tran.textZh;
            else
                text=tran.textEn;
        }

        return text;


    }

    /**
     * Returns an empty list when the helper gives no database, otherwise the names from
     * innerGetTranslationNameByPartString_Russian.
     */
    public ArrayList<String> SearchRussian(String searchString){

        ArrayList<String> retArr=new ArrayList<String>();
        SQLiteDatabase db=dbHelper.getReadableDatabase();

        if (db!=null){
            try
            {
                retArr=innerGetTranslationNameByPartString_Russian(searchString, db);
            } finally {
                dbHelper.close();
            }
        }

        return retArr;
    }

    public ArrayList<String> SearchEnglish(String searchString){

        ArrayList<String> retArr=new ArrayList<String>();
        SQLiteDatabase db=dbHelper.getReadableDatabase();

        if (db!=null){
            try
            {
                retArr=innerGetTranslationNameByPartString_English(searchString, db);
            } finally {
                dbHelper.close();
            }
        }

        return retArr;
    }

    public ArrayList<String> SearchChinese(String searchString){

        ArrayList<String> retArr=new ArrayList<String>();
        SQLiteDatabase db=dbHelper.getReadableDatabase();

        if (db!=null){
            try
            {
                retArr=innerGetTranslationNameByPartString_Chinese(searchString,db);
            } finally {
                dbHelper.close();
            }
        }

        return retArr;
    }

    /**
     * Returns the record from CreateEmptyTranslation when the helper gives no database or no row
     * matches.
     */
    public TranslationManager.TranslationRecordData GetTranslationRecordData(String name){
        TranslationManager.TranslationRecordData translationData=TranslationManager.CreateEmptyTranslation();
        SQLiteDatabase db=dbHelper.getReadableDatabase();
        if (db!=null){
            try
            {
                translationData=innerGetTranslationByName(name, db);

            } finally {
                dbHelper.close();
            }
        }
        return translationData;
    }

    /**
     * True when at least one row has this name. It uses the caller's open database.
     */
    private boolean innerIsTranslationAlreadyExist(String name, SQLiteDatabase db){
        boolean bTranslationAlreadyExist=false;
        Cursor cursor = db.query("table_translation",
                new String[] { "name"},
                "name" + "=?",
                new String[]{ DatabaseDownloadTask.sqlEscapeString(name) }, null, null, null, null);
        if (cursor!=null) {
            if (cursor.getCount()>0)//row exists
                bTranslationAlreadyExist=true;

            cursor.close();
        }

        return bTranslationAlreadyExist;
    }


    /**
     * Reads the first row with this name into a record, in column order name, textEn, textRu,
     * textZh, then the three Up columns. If there is no row it returns CreateEmptyTranslation.
     */
    public TranslationManager.TranslationRecordData innerGetTranslationByName(String name, SQLiteDatabase db){
        TranslationManager.TranslationRecordData tranData=TranslationManager.CreateEmptyTranslation();
        Cursor cursor = db.query("table_translation",
                new String[] { "name", "textEn",
                        "textRu",
                        "textZh",
                        "textEnUp",
                        "textRuUp",
                        "textZhUp" },
                "name" + "=?",
                new String[]{ DatabaseDownloadTask.sqlEscapeString(name) }, null, null, null, null);
        if (cursor!=null) {
            if (cursor.moveToFirst()){

                tranData=
                        new TranslationManager.TranslationRecordData(cursor.getString(0),
                                cursor.getString(1),
                                cursor.getString(2),
                                cursor.getString(3),
                                cursor.getString(4),
                                cursor.getString(5),
                                cursor.getString(6));

            }
            cursor.close();
        }

        return tranData;
    }

    /**
     * Substring match on textRuUp. The part is passed through sqlEscapeString and wrapped in % on
     * both sides, so "ab" becomes the pattern %ab% after escaping. The matched row names are
     * returned in cursor order.
     */
    public ArrayList<String> innerGetTranslationNameByPartString_Russian(String part, SQLiteDatabase db){
        ArrayList<String> tranNames=new ArrayList<String>();
        Cursor cursor = db.query("table_translation",
                new String[] { "name"},
                "textRuUp" + " LIKE ?",
                new String[]{ "%"+DatabaseDownloadTask.sqlEscapeString(part)+"%" }, null, null, null, null);
        if (cursor!=null) {
            if (cursor.moveToFirst()){
                do {

                    tranNames.add(cursor.getString(0));

                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return tranNames;
    }

    /**
     * Same substring match as the Russian search, applied to the textEnUp column.
     */
    public ArrayList<String> innerGetTranslationNameByPartString_English(String part, SQLiteDatabase db){
        ArrayList<String> tranNames=new ArrayList<String>();
        Cursor cursor = db.query("table_translation",
                new String[] { "name"},
                "textEnUp" + " LIKE ?",
                new String[]{ "%"+DatabaseDownloadTask.sqlEscapeString(part)+"%" }, null, null, null, null);
        if (cursor!=null) {
            if (cursor.moveToFirst()){
                do {

                    tranNames.add(cursor.getString(0));

                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return tranNames;
    }

    /**
     * Same substring match as the Russian search, applied to the textZhUp column.
     */
    public ArrayList<String> innerGetTranslationNameByPartString_Chinese(String part, SQLiteDatabase db){
        ArrayList<String> tranNames=new ArrayList<String>();
        Cursor cursor = db.query("table_translation",
                new String[] { "name"},
                "textZhUp" + " LIKE ?",
                new String[]{ "%"+DatabaseDownloadTask.sqlEscapeString(part)+"%" }, null, null, null, null);
        if (cursor!=null) {
            if (cursor.moveToFirst()){
                do {

                    tranNames.add(cursor.getString(0));

                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return tranNames;
    }

}
