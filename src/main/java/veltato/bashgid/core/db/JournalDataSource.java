/*
 * Stores journals and the article-to-journal links in SQLite and reads them back as records or as
 * journals holding short article data. Writes are upserts keyed on the journal name, and links are
 * only added when the pair is not already stored. The read methods query table_journal and
 * table_article_journal_relation, then pass the same open database to the article and translation
 * data sources reached through MainActivity.getInstance(), so hidden checks, article lookups and
 * title and description translation all happen before the helper is closed. Each public method
 * opens a database from the shared helper and closes the helper in its finally block.
 */
package veltato.bashgid.core.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import veltato.bashgid.MainActivity;
import veltato.bashgid.core.ArticleManager;
import veltato.bashgid.core.DatabaseDownloadTask;
import veltato.bashgid.core.JournalManager;

import java.util.ArrayList;
import java.util.Collections;

public class JournalDataSource {

    // Database fields
    private BashgidSqliteHelper dbHelper=null;

    /**
     * The context argument is not stored; only the helper is kept.
     */
    public JournalDataSource(Context context,BashgidSqliteHelper mdbHelper) {
        dbHelper = mdbHelper;
    }

    /**
     * Inserts the journal if no row has this name and otherwise overwrites all six columns of the
     * matching row, so calling it twice with the same name leaves one row. Nothing happens if the
     * helper returns no database.
     */
    public void CreateNewJournal(JournalManager.JournalRecordData journalRecord)  {

        SQLiteDatabase db=dbHelper.getWritableDatabase();
        if (db!=null){
            try
            {
                ContentValues values = new ContentValues();
                values.put("name", journalRecord.name);
                values.put("title", journalRecord.title);
                values.put("description", journalRecord.description);
                values.put("hidden", journalRecord.hidden);
                values.put("geoCategory", journalRecord.geoCategory);
                values.put("main", journalRecord.main);

                // The existence check runs on the same writable database before the insert or
                // update, inside the try, so the helper is closed only after both steps.
                boolean bJournalAlreadyExist=innerIsJournalAlreadyExist(journalRecord.name, db);

                // The lookup binds the name through a ? parameter after sqlEscapeString, while the
                // update builds its WHERE clause as a quoted literal from
                // sqlEscapeString_withquotes. A change to either escaping helper affects which row
                // each step matches.
                if (!bJournalAlreadyExist)
                    db.insert("table_journal", null, values);
                else
                    db.update(
                            "table_journal",
                            values,
                            "name" + " = " + '\'' + DatabaseDownloadTask.sqlEscapeString_withquotes(journalRecord.name) + '\'',
                            null);

            } finally {
                dbHelper.close();
            }
        }
    }

    /**
     * Returns false both when no row matches and when the helper returns no database.
     */
    public boolean IsJournalAlreadyExist(String name)  {

        boolean bJournalAlreadyExist=false;
        SQLiteDatabase db=dbHelper.getReadableDatabase();
        if (db!=null){
            try
            {
                bJournalAlreadyExist=innerIsJournalAlreadyExist(name, db);

            } finally {
                dbHelper.close();
            }
        }
        return bJournalAlreadyExist;
    }

    /**
     * Adds one link row per article and journal pair. A pair that is already stored is left as is,
     * so repeated calls do not create duplicates.
     */
    public void AddArticleToJournal(String articleName, String journalName){
        SQLiteDatabase db=dbHelper.getWritableDatabase();
        if (db!=null){
            try
            {
                ContentValues values = new ContentValues();
                values.put("articleName", articleName);
                values.put("journalName", journalName);

                boolean bRelationAlreadyExist=InnerArticleJournalRelationAlreadyExist(articleName, journalName,db);

                if (!bRelationAlreadyExist)
                    db.insert("table_article_journal_relation", null, values);

            } finally {
                dbHelper.close();
            }
        }
    }

    /**
     * No start name and a limit of 0 means every linked article is returned.
     */
    public JournalManager.JournalSemiFullData GetJournalSemiFullData(String name){
        return GetJournalSemiFullData(name, null, 0);
    }

    /**
     * Returns at most limit articles from the start of the time-sorted list, or every article when
     * limit is 0.
     */
    public JournalManager.JournalSemiFullData GetJournalSemiFullData(String name, int limit){
        return GetJournalSemiFullData(name, null, limit);
    }


    /**
     * Returns the journal from CreateEmptyJournalSemiFull when the helper gives no database;
     * otherwise the result comes from InnerGetJournalSemiFullData.
     */
    public JournalManager.JournalSemiFullData GetJournalSemiFullData(String name, String startAfterName, int limit){

        JournalManager.JournalSemiFullData journalFullData=JournalManager.CreateEmptyJournalSemiFull();
        SQLiteDatabase db=dbHelper.getReadableDatabase();
        if (db!=null){
            try
            {
                journalFullData=InnerGetJournalSemiFullData(name, db, startAfterName, limit);


            } finally {
                dbHelper.close();
            }
        }

        return journalFullData;
    }

    /**
     * Builds every journal whose hidden column is 0, each with short data for its linked articles
     * that are not hidden and with a translated title and description. A positive
     * articleCountInJournal caps the article names read per journal; 0 or less reads them all.
     */
    public ArrayList<JournalManager.JournalSemiFullData> GetAllJournalListExceptHidden(int articleCountInJournal){

        ArrayList<JournalManager.JournalSemiFullData> journalArray=new ArrayList<JournalManager.JournalSemiFullData>();
        SQLiteDatabase db=dbHelper.getReadableDatabase();
        if (db!=null){
            try
            {
                Cursor cursor = db.query("table_journal",
                         new String[]{
                                "name", "title",
                                "description", "hidden",
                                "geoCategory", "main"
                                },
                        "hidden"+"=0", null, null, null, null, null);

                if (cursor != null) {
                    if (cursor.moveToFirst()){

                        do {
                            JournalManager.JournalSemiFullData journalFullData =
                                    new JournalManager.JournalSemiFullData(
                                            new JournalManager.JournalRecordData(
                                                    cursor.getString(0),
                                                    cursor.getString(1),
                                                    cursor.getString(2),
                                                    cursor.getInt(3),
                                                    cursor.getInt(4),
                                                    cursor.getInt(5)
                                            )
                                    );

                            ArrayList<String> articleArr;
                            // The cap applies to link rows before hidden articles are removed, so
                            // with a cap of 3 and one hidden article among the first three names,
                            // the journal ends up with 2 articles.
                            if (articleCountInJournal>0)
                                articleArr= innerGetArticleArrInJournal(cursor.getString(0), db, articleCountInJournal);
                            else
                                articleArr= innerGetArticleArrInJournal(cursor.getString(0), db);

                            for (String articleName:articleArr){
                                // The hidden check and the short-data lookup run on this method's
                                // open database, so they must stay inside the try block.
                                if (!MainActivity.getInstance().articleDataSource.InnerArticleIsHidden(articleName, db))
                                    journalFullData.articleArr.add(MainActivity.getInstance().articleDataSource.InnerGetArticleShortData(articleName,db));
                            }

                            // TryTranslateText uses the stored text as a key, which means title
                            // and description are replaced by the locale's text only when a
                            // translation row with that exact name exists.
                            journalFullData.title=MainActivity.getInstance().translationDataSource.TryTranslateText(journalFullData.title, db);
                            journalFullData.description=MainActivity.getInstance().translationDataSource.TryTranslateText(journalFullData.description, db);

                            journalArray.add(journalFullData);

                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }
            } finally {
                dbHelper.close();
            }
        }
        return journalArray;
    }

    /**
     * Same assembly as GetAllJournalListExceptHidden, but selects rows with main equal to 1. The
     * journal's hidden column is not checked, only the hidden state of each article.
     */
    public ArrayList<JournalManager.JournalSemiFullData> GetJournalListMain(int articleCountInJournal){

        ArrayList<JournalManager.JournalSemiFullData> journalArray=new ArrayList<JournalManager.JournalSemiFullData>();
        SQLiteDatabase db=dbHelper.getReadableDatabase();
        if (db!=null){
            try
            {
                Cursor cursor = db.query("table_journal",
                        new String[]{
                                "name", "title",
                                "description", "hidden",
                                "geoCategory", "main"
                        },
                        "main"+ "=1", null, null, null, null, null);

                if (cursor != null) {
                    if (cursor.moveToFirst()){

                        do {
                            JournalManager.JournalSemiFullData journalFullData=new JournalManager.JournalSemiFullData(
                                    new JournalManager.JournalRecordData(
                                            cursor.getString(0),
                                            cursor.getString(1),
                                            cursor.getString(2),
                                            cursor.getInt(3),
                                            cursor.getInt(4),
                                            cursor.getInt(5)
                                    )
                            );

                            ArrayList<String> articleArr;
                            if (articleCountInJournal>0)
                                articleArr= innerGetArticleArrInJournal(cursor.getString(0), db, articleCountInJournal);
                            else
                                articleArr= innerGetArticleArrInJournal(cursor.getString(0), db);

                            for (String articleName:articleArr){
                                if (!MainActivity.getInstance().articleDataSource.InnerArticleIsHidden(articleName, db))
                                    journalFullData.articleArr.add(MainActivity.getInstance().articleDataSource.InnerGetArticleShortData(articleName,db));
                            }

                            journalFullData.title=MainActivity.getInstance().translationDataSource.TryTranslateText(journalFullData.title, db);
                            journalFullData.description=MainActivity.getInstance().translationDataSource.TryTranslateText(journalFullData.description, db);

                            journalArray.add(journalFullData);

                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }
            } finally {
                dbHelper.close();
            }

        }
        return journalArray;
    }

    /**
     * Returns plain records for journals with geoCategory equal to 1, without articles. Only the
     * title is translated; the description is left as stored.
     */
    public ArrayList<JournalManager.JournalRecordData> GetGeoJournalList(){

        ArrayList<JournalManager.JournalRecordData> journalRecDataArray=new ArrayList<JournalManager.JournalRecordData>();
        SQLiteDatabase db=dbHelper.getReadableDatabase();
        if (db!=null){
            try
            {
                Cursor cursor = db.query("table_journal",
                        new String[]{
                                "name", "title",
                                "description", "hidden",
                                "geoCategory", "main"
                        },
                        "geoCategory"+ "=1", null, null, null, null, null);

                if (cursor != null) {
                    if (cursor.moveToFirst()){

                        do {
                            JournalManager.JournalRecordData journalRecData=new JournalManager.JournalRecordData(
                                    cursor.getString(0),
                                    cursor.getString(1),
                                    cursor.getString(2),
                                    cursor.getInt(3),
                                    cursor.getInt(4),
                                    cursor.getInt(5)
                            );

                            journalRecData.title=MainActivity.getInstance().translationDataSource.TryTranslateText(journalRecData.title, db);

                            journalRecDataArray.add(journalRecData);

                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }

            } finally {
                dbHelper.close();
            }
        }

        return journalRecDataArray;
    }


    /**
     * Builds one journal page. The linked articles are sorted with
     * ArticleShortDataTimeSortComparator, and the articles after startAfterName are taken, up to
     * limit, with 0 meaning no limit. For example, with sorted articles A, B, C, D, E,
     * startAfterName B and limit 2 the page is C and D. If startAfterName is not among the
     * articles, the page is empty. Hidden articles are not filtered here.
     */
    public JournalManager.JournalSemiFullData InnerGetJournalSemiFullData(String name, SQLiteDatabase db, String startAfterName, int limit){
        JournalManager.JournalSemiFullData journalFullData=JournalManager.CreateEmptyJournalSemiFull();
        JournalManager.JournalRecordData journalRecData=innerGetJournalByName(name, db);

        if (journalRecData!=null){
            journalFullData=new JournalManager.JournalSemiFullData(journalRecData);
            // All linked names are read without a cap, because the sort and the start position
            // need the full list.
            ArrayList<String> articleArr=innerGetArticleArrInJournal(name,db);

            ArrayList<ArticleManager.ArticleShortData> articleShortDataArr=new ArrayList<ArticleManager.ArticleShortData>();
            for (String articleName:articleArr){
                articleShortDataArr.add(MainActivity.getInstance().articleDataSource.InnerGetArticleShortData(articleName,db));
            }

            // Sorting happens before the start name is searched, so startAfterName refers to a
            // position in the sorted order, not in the table's row order.
            Collections.sort(articleShortDataArr, new ArticleManager.ArticleShortDataTimeSortComparator());

            boolean bIntoReadArticles=false;

            if ((startAfterName==null) || (startAfterName.length()==0) )//start from the beginning (new)
            {
                bIntoReadArticles=true;
            }

            int iCount=0;//reading articles count

            for (ArticleManager.ArticleShortData articleShortData:articleShortDataArr){

                if (bIntoReadArticles){
                    // After the limit is reached the loop keeps running but adds nothing more.
                    if ((limit!=0) && (iCount>=limit))//limit reached, skip the rest
                        continue;

                    journalFullData.articleArr.add(articleShortData);

                    iCount++;
                }
                else{
                    //check to start
                    if (articleShortData.name.equals(startAfterName)){
                        bIntoReadArticles=true;
                        //but not take this article
                    }
                }

            }

            journalFullData.title=MainActivity.getInstance().translationDataSource.TryTranslateText(journalFullData.title, db);
            journalFullData.description=MainActivity.getInstance().translationDataSource.TryTranslateText(journalFullData.description, db);

        }
        return journalFullData;
    }


    /**
     * True when at least one table_journal row has this name. It uses the caller's open database
     * and leaves it open.
     */
    private boolean innerIsJournalAlreadyExist(String name, SQLiteDatabase db){
        boolean bJournalAlreadyExist=false;
        Cursor cursor = db.query("table_journal",
                new String[] { "name"},
                "name" + "=?",
                new String[]{ DatabaseDownloadTask.sqlEscapeString(name) }, null, null, null, null);
        if (cursor!=null) {
                if (cursor.getCount()>0)//row exists
                    bJournalAlreadyExist=true;

            cursor.close();
        }

        return bJournalAlreadyExist;
    }

    /**
     * True when a link row with both names exists. Both values are bound as parameters after
     * sqlEscapeString.
     */
    public boolean InnerArticleJournalRelationAlreadyExist(String articleName, String journalName, SQLiteDatabase db){
        boolean bRelationAlreadyExist=false;
        Cursor cursor = db.query("table_article_journal_relation",
                new String[] { "articleName",
                        "journalName"},
                "articleName" + "=? AND " +
                        "journalName"+"=?",
                new String[]{ DatabaseDownloadTask.sqlEscapeString(articleName) , DatabaseDownloadTask.sqlEscapeString(journalName) }, null, null, null, null);
        if (cursor!=null) {
            if (cursor.getCount()>0)//row exists
                bRelationAlreadyExist=true;

            cursor.close();
        }

        return bRelationAlreadyExist;
    }

    /**
     * Returns the linked article names in the order the cursor yields them, which is empty when
     * the journal has no links.
     */
    private ArrayList<String> innerGetArticleArrInJournal(String journalName, SQLiteDatabase db){
        ArrayList<String> articleArr=new ArrayList<String>();

        Cursor cursor = db.query("table_article_journal_relation",
                new String[] { "articleName" },
                "journalName" + "=?",
                new String[]{ DatabaseDownloadTask.sqlEscapeString(journalName) }, null, null, null, null);
        if (cursor!=null) {
            if (cursor.moveToFirst()) {
                do {

                    articleArr.add(cursor.getString(0));

                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return articleArr;
    }

    /**
     * Reads link names but stops after articleCount rows. For example, with count 3 and 5 link
     * rows, rows one to three are added, then i is 3 and the loop ends.
     */
    private ArrayList<String> innerGetArticleArrInJournal(String journalName, SQLiteDatabase db, int articleCount){
        ArrayList<String> articleArr=new ArrayList<String>();

        Cursor cursor = db.query("table_article_journal_relation",
                new String[] { "articleName" },
                "journalName" + "=?",
                new String[]{ DatabaseDownloadTask.sqlEscapeString(journalName) }, null, null, null, null);
        if (cursor!=null) {
            if (cursor.moveToFirst()) {
                // Because of the do-while, the first row is always added, even when articleCount
                // is 0 or negative. Callers here only pass a positive count.
                int i=0;
                do {

                    articleArr.add(cursor.getString(0));
                    i++;

                } while ((cursor.moveToNext())&&(i<articleCount));
            }
            cursor.close();
        }

        return articleArr;
    }


    /**
     * Returns the record from CreateEmptyJournal when no row matches. If several rows share the
     * name, only the first is used.
     */
    public JournalManager.JournalRecordData innerGetJournalByName(String name, SQLiteDatabase db){
        JournalManager.JournalRecordData journalRecData=JournalManager.CreateEmptyJournal();
        Cursor cursor = db.query("table_journal",
                new String[] { "name", "title",
                        "description", "hidden",
                        "geoCategory", "main"},

                "name" + "=?",
                new String[]{ DatabaseDownloadTask.sqlEscapeString(name) }, null, null, null, null);
        if (cursor!=null) {
            if (cursor.getCount()>0){

                cursor.moveToFirst();

                journalRecData=new JournalManager.JournalRecordData(
                        cursor.getString(0),
                        cursor.getString(1),
                        cursor.getString(2),
                        cursor.getInt(3),
                        cursor.getInt(4),
                        cursor.getInt(5));
            }
            cursor.close();
        }

        return journalRecData;
    }


}
