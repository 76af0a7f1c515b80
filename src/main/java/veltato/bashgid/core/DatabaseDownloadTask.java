/*
 * Downloads the full content set from a web server in the background and stores it locally.
 * doInBackground fetches one JSON array per route through getJsonFromUrl and passes it to a
 * matching ParseJson method, which turns each element into a record for a data source on
 * MainActivity's singleton. Entity routes are loaded before the relation routes that link them by
 * name or URL, and cancellation is checked between steps. The photo and video parsers also queue
 * image downloads. Progress and completion reach the UI only as messages sent to MainActivity's
 * main handler.
 */
package veltato.bashgid.core;

import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import veltato.bashgid.MainActivity;
import veltato.networkutils.SimpleAsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Class to download new / updated data from server
 */
public class DatabaseDownloadTask extends SimpleAsyncTask 
{
	/**
	 * Base server path used by every request: each step appends its own query route to it. It is
	 * static and volatile, so a change made on another thread is picked up by the next URL built,
	 * even partway through a run.
	 */
	public static volatile String address = "http://content.example/";

	/**
	 * Runs each fetch-then-parse step in a fixed order, publishing a fraction and checking for
	 * cancellation before the next step. A cancelled run returns 0 at once and keeps whatever
	 * earlier steps already stored. Every path returns 0, so the result says nothing about
	 * success. A failed download or parse only drops that step's data, and the run goes on.
	 */
	@Override
	protected Long doInBackground(Bundle ... params)
	{
		PublishProgress(0.1f);
		
		// Cancellation is only seen at these step boundaries, never inside a fetch or parse, so a
		// cancel waits for the current step to finish.
		if(isCancelled())
		{
			return 0L;
		}
		// When a fetch fails, getJsonFromUrl returns an empty string. The parser then hits a
		// JSONException, logs it and stores nothing for that step, and the next step still runs.
		ParseJsonTranslation(getJsonFromUrl(address + "index.php?r=translation/json"));
		
		PublishProgress(0.2f);
		if(isCancelled())
		{
			return 0L;
		}
		
		ParseJsonPhoto(getJsonFromUrl(address + "index.php?r=photo/json"));
		
		
		PublishProgress(0.25f);
		if(isCancelled())
		{
			return 0L;
		}
		
		ParseJsonAlbum(getJsonFromUrl(address + "index.php?r=album/json"));
		
		PublishProgress(0.3f);
		if(isCancelled())
		{
			return 0L;
		}
		
		// Relations point to photos by imageUrl and to albums by name, the same fields the two
		// previous steps stored.
		ParseJsonPhotoAlbumRelation(getJsonFromUrl(address + "index.php?r=photoAlbumRelation/json")); //call after photos and albums are done
		
		PublishProgress(0.35f);
		if(isCancelled())
		{
			return 0L;
		}
		
		ParseJsonVideo(getJsonFromUrl(address + "index.php?r=video/json"));
		
		PublishProgress(0.4f);
		if(isCancelled())
		{
			return 0L;
		}
		
		ParseJsonChannel(getJsonFromUrl(address + "index.php?r=channel/json"));
		
		PublishProgress(0.5f);
		if(isCancelled())
		{
			return 0L;
		}
		
		// Links use videoUrl and channel name as keys, matching the fields stored by the video and
		// channel steps.
		ParseJsonVideoChannelRelation(getJsonFromUrl(address + "index.php?r=videoChannelRelation/json"));//call after videos and channels are done
		
		PublishProgress(0.6f);
		if(isCancelled())
		{
			return 0L;
		}
		
		ParseJsonArticle(getJsonFromUrl(address + "index.php?r=article/json"));
		
		PublishProgress(0.65f);
		if(isCancelled())
		{
			return 0L;
		}
		
		// Both sides are matched by name: the album name and article name as stored by the album
		// and article steps.
		ParseJsonAlbumArticleRelation(getJsonFromUrl(address + "index.php?r=albumArticleRelation/json")); //call after articles and albums are done
		
		PublishProgress(0.85f);
		if(isCancelled())
		{
			return 0L;
		}
		
		ParseJsonChannelArticleRelation(getJsonFromUrl(address + "index.php?r=channelArticleRelation/json")); //call after articles and channels are done
		
		PublishProgress(0.9f);
		if(isCancelled())
		{
			return 0L;
		}
		
		ParseJsonJournal(getJsonFromUrl(address + "index.php?r=journal/json"));
		
		PublishProgress(0.75f);
		if(isCancelled())
		{
			return 0L;
		}
		
		// Matches articles and journals by the name fields stored in the article and journal
		// steps.
		ParseJsonArticleJournalRelation(getJsonFromUrl(address + "index.php?r=articleJournalRelation/json")); //call after articles and journals are done
		
		PublishProgress(0.95f);
		
		return 0L;
	}

	/**
	 * Forwards only the first progress value, as the message object under the state-update code;
	 * the main handler decides how to show it.
	 */
	@Override
	protected void onProgressUpdate(Integer... progress) 
	{
		Message completeMessage = MainActivity.getInstance().mainHandler.obtainMessage(MainActivity.DATABASE_DOWNLOADER_STATE_UPDATE, progress[0]);
		completeMessage.sendToTarget();
	}
	
	/**
	 * Sends the finished code to the main handler with 100 as the message object; the returned
	 * result is ignored.
	 */
	@Override
	protected void onPostExecute(Long result) 
	{
		Message completeMessage = MainActivity.getInstance().mainHandler.obtainMessage(MainActivity.DATABASE_DOWNLOADER_STATE_FINISHED, 100);
		completeMessage.sendToTarget();
	}
	
	/**
	 * Overrides the base hook with an empty body, so a reload request does nothing in this task.
	 */
	@Override
	public void ReloadDatabaseContent()
	{
	}
	
	/**
	 * POSTs an empty form to the URL, reads the whole response body as UTF-8 text and returns it.
	 * On any failure it returns an empty string, and callers cannot tell that apart from an empty
	 * body.
	 */
	private String getJsonFromUrl(String url_select)
     {
		String result = "";
         // Left empty, so the POST body is an empty URL-encoded form.
         ArrayList<NameValuePair> param = new ArrayList<NameValuePair>();
         InputStream is = null;
         try
         {
             // A fresh client is created for each call, so every endpoint request is made
             // independently.
             HttpClient httpclient = new DefaultHttpClient();
             HttpPost httppost = new HttpPost(url_select);
             httppost.setEntity(new UrlEncodedFormEntity(param));
             // Errors in this block are only logged. In that case is stays null, and the read
             // block below then fails, which leaves the result empty.
             HttpResponse response = httpclient.execute(httppost);
             HttpEntity entity = response.getEntity();
             is = entity.getContent();
         }
         catch(UnsupportedEncodingException ex)
         {
             Log.e("UnsupportedEncodingException", ex.toString());
             ex.printStackTrace();
         }
         catch(ClientProtocolException ex)
         {
             Log.e("ClientProtocolException", ex.toString());
             ex.printStackTrace();
         }
         catch(IllegalStateException ex)
         {
             Log.e("IllegalStateException", ex.toString());
             ex.printStackTrace();
         }
         catch(IOException ex)
         {
             Log.e("IOException", ex.toString());
             ex.printStackTrace();
         }
         try
         {
             // Decodes with an 8-character buffer. readLine strips line breaks, so one newline is
             // added back after each line. Example: a body of "[1,\n2]" comes back as "[1,\n2]\n".
             BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf-8"), 8);
             StringBuilder sb = new StringBuilder();
             String line = null;
             while ((line = reader.readLine()) != null)
             {
                 sb.append(line + "\n");
             }
             is.close();
             result = sb.toString();
         }
         catch(Exception ex)
         {
             // Also catches the NullPointerException raised when the first block left is null, so
             // result stays the empty string.
             Log.e("StringBuilding & BufferedReader", "Error converting result "+ex.toString());
         }
         finally
         {
             // Closes the stream when reading threw before it reached the close call above.
             try
             {
                 if (is != null)
                     is.close();
             }
             catch(IOException ex)
             {
                 Log.e("IOException", ex.toString());
             }
         }
         return result;
     }
	
	/**
	 * Stores each photo object through AddOrReplacePhoto, then asks MainActivity to download its
	 * image by URL and hash. A missing field or input that is not an array raises a JSONException,
	 * which ends the loop. Photos handled before that point stay stored.
	 */
	private void ParseJsonPhoto(String json_code)
	{
		try 
		{
			JSONArray jArray = new JSONArray(json_code);
			for(int i=0;i<jArray.length();i++)
			{
				JSONObject json_data = jArray.getJSONObject(i);
				String title = DatabaseDownloadTask.sqlEscapeString(json_data.getString("title"));
				String description = DatabaseDownloadTask.sqlEscapeString(json_data.getString("description"));
				String imageUrl = DatabaseDownloadTask.sqlEscapeString(json_data.getString("imageUrl"));
				String imageHash = DatabaseDownloadTask.sqlEscapeString(json_data.getString("imageHash"));
				// getDouble accepts numbers or numeric strings and throws if the key is missing.
				double geoLat = json_data.getDouble("geoLat");
				double geoLon = json_data.getDouble("geoLon");
				
				MainActivity.getInstance().photoDataSource.AddOrReplacePhoto(new PhotoManager.PhotoRecordData(title, description, imageUrl, imageHash, geoLat, geoLon));
				
				// Issued once per photo, after its record is stored, with the same URL and hash
				// given to the record.
				MainActivity.getInstance().DownloadImage(imageUrl, imageHash);
				
			}
		}
		catch(JSONException e)
		{
			Log.e("JSONException", "Error: " + e.toString());
		}
	}
	
	/**
	 * Creates one album per element through CreateNewAlbum, with hidden read as an int. The first
	 * bad element stops the rest of the array.
	 */
	private void ParseJsonAlbum(String json_code)
	{
		try 
		{
			JSONArray jArray = new JSONArray(json_code);
			for(int i=0;i<jArray.length();i++)
			{
				JSONObject json_data = jArray.getJSONObject(i);
				String name = DatabaseDownloadTask.sqlEscapeString(json_data.getString("name"));
				String title = DatabaseDownloadTask.sqlEscapeString(json_data.getString("title"));
				String description = DatabaseDownloadTask.sqlEscapeString(json_data.getString("description"));
				int hidden = json_data.getInt("hidden");
				
				MainActivity.getInstance().albumDataSource.CreateNewAlbum(new AlbumManager.AlbumRecordData(name, title, description, hidden));
			}
		}
		catch(JSONException e)
		{
			Log.e("JSONException", "Error: " + e.toString());
		}
	}
	
	/**
	 * Links each photo, identified by its imageUrl, to an album identified by name. A
	 * JSONException on any element skips the remaining links.
	 */
	private void ParseJsonPhotoAlbumRelation(String json_code)
	{
		try 
		{
			JSONArray jArray = new JSONArray(json_code);
			for(int i=0;i<jArray.length();i++)
			{
				JSONObject json_getData = jArray.getJSONObject(i);
				String imageUrl = DatabaseDownloadTask.sqlEscapeString(json_getData.getString("imageUrl"));
				String name = DatabaseDownloadTask.sqlEscapeString(json_getData.getString("name"));
				
				MainActivity.getInstance().albumDataSource.AddPhotoToAlbum(imageUrl, name);
				
			}
		}
		catch(JSONException e)
		{
			Log.e("JSONException", "Error: " + e.toString());
		}
	}

	/**
	 * Stores each video through AddOrReplaceVideo and queues a download of its preview image by
	 * URL and hash. Items after a malformed one are skipped.
	 */
	private void ParseJsonVideo(String json_code)
	{
		try 
		{
			JSONArray jArray = new JSONArray(json_code);
			for(int i=0;i<jArray.length();i++)
			{
				JSONObject json_data = jArray.getJSONObject(i);
				int type = json_data.getInt("type");
				String videoUrl = DatabaseDownloadTask.sqlEscapeString(json_data.getString("videoUrl"));
				String title = DatabaseDownloadTask.sqlEscapeString(json_data.getString("title"));
				String description = DatabaseDownloadTask.sqlEscapeString(json_data.getString("description"));
				String previewImageUrl = DatabaseDownloadTask.sqlEscapeString(json_data.getString("previewImageUrl"));
				String previewImageHash = DatabaseDownloadTask.sqlEscapeString(json_data.getString("previewImageHash"));
				
				MainActivity.getInstance().videoDataSource.AddOrReplaceVideo(new VideoManager.VideoRecordData(type, videoUrl, title, description, previewImageUrl, previewImageHash));
				MainActivity.getInstance().DownloadImage(previewImageUrl, previewImageHash);
			}
		}
		catch(JSONException e)
		{
			Log.e("JSONException", "Error: " + e.toString());
		}
	}
	
	/**
	 * Creates one channel per element, reading the same name, title, description and hidden fields
	 * as albums.
	 */
	private void ParseJsonChannel(String json_code)
	{
		try 
		{
			JSONArray jArray = new JSONArray(json_code);
			for(int i=0;i<jArray.length();i++)
			{
				JSONObject json_data = jArray.getJSONObject(i);
				String name = DatabaseDownloadTask.sqlEscapeString(json_data.getString("name"));
				String title = DatabaseDownloadTask.sqlEscapeString(json_data.getString("title"));
				String description = DatabaseDownloadTask.sqlEscapeString(json_data.getString("description"));
				int hidden = json_data.getInt("hidden");
				
				MainActivity.getInstance().channelDataSource.CreateNewChannel(new ChannelManager.ChannelRecordData(name, title, description, hidden));
			}
		}
		catch(JSONException e)
		{
			Log.e("JSONException", "Error: " + e.toString());
		}
	}
	
	/**
	 * Links each video, identified by its videoUrl, to a channel identified by name.
	 */
	private void ParseJsonVideoChannelRelation(String json_code)
	{
		try 
		{
			JSONArray jArray = new JSONArray(json_code);
			for(int i=0;i<jArray.length();i++)
			{
				JSONObject json_getData = jArray.getJSONObject(i);
				String videoUrl = DatabaseDownloadTask.sqlEscapeString(json_getData.getString("videoUrl"));
				String name = DatabaseDownloadTask.sqlEscapeString(json_getData.getString("name"));
				
				MainActivity.getInstance().channelDataSource.AddVideoToChannel(videoUrl, name);
			}
		}
		catch(JSONException e)
		{
			Log.e("JSONException", "Error: " + e.toString());
		}
	}
	
	/**
	 * Unlike the other parsers, each element has its own try block, so a date that fails to parse
	 * skips only that article. A JSONException still ends the whole loop.
	 */
	private void ParseJsonArticle(String json_code)
	{
		try 
		{
			JSONArray jArray = new JSONArray(json_code);
			for(int i=0;i<jArray.length();i++)
			{
				try
				{
					JSONObject json_data = jArray.getJSONObject(i);
					String name = DatabaseDownloadTask.sqlEscapeString(json_data.getString("name"));
					int type = json_data.getInt("type");
					String title = DatabaseDownloadTask.sqlEscapeString(json_data.getString("title"));
					String content = DatabaseDownloadTask.sqlEscapeString(json_data.getString("content"));
					double geoLat = json_data.getDouble("geoLat");
					double geoLon = json_data.getDouble("geoLon");
					// This local shadows the static server address inside the loop, so address
					// here is the article's own field.
					String address = DatabaseDownloadTask.sqlEscapeString(json_data.getString("address"));
					String phone = DatabaseDownloadTask.sqlEscapeString(json_data.getString("phone"));
					String externalLink = DatabaseDownloadTask.sqlEscapeString(json_data.getString("externalLink"));
					String externalLinkText = DatabaseDownloadTask.sqlEscapeString(json_data.getString("externalLinkText"));
					// Parses with a clone of the shared ArticleManager format, because
					// SimpleDateFormat is not thread-safe and this code runs on a background
					// thread.
					Date dateTime = ((SimpleDateFormat) ArticleManager.iso8601Format.clone()).parse(json_data.getString("dateTime"));
					int hidden = json_data.getInt("hidden");
					
					MainActivity.getInstance().articleDataSource.CreateNewArticle(new ArticleManager.ArticleRecordData(name, type, title, content, geoLat, geoLon, address, phone, externalLink, externalLinkText, dateTime, hidden));
				}
				catch(ParseException e)
				{
					e.printStackTrace(); //Skip failed item of array
				}
			}
		}
		catch(JSONException e)
		{
			Log.e("JSONException", "Error: " + e.toString());
		}
	}

	/**
	 * Creates one journal per element. Besides hidden, it reads the geoCategory and main integers,
	 * which the journal queries can later filter on.
	 */
	private void ParseJsonJournal(String json_code)
	{
		try 
		{
			JSONArray jArray = new JSONArray(json_code);
			for(int i=0;i<jArray.length();i++)
			{
				JSONObject json_data = jArray.getJSONObject(i);
				String name = DatabaseDownloadTask.sqlEscapeString(json_data.getString("name"));
				String title = DatabaseDownloadTask.sqlEscapeString(json_data.getString("title"));
				String description = DatabaseDownloadTask.sqlEscapeString(json_data.getString("description"));
				int hidden = json_data.getInt("hidden");
				int geoCategory = json_data.getInt("geoCategory");
				int main = json_data.getInt("main");
				MainActivity.getInstance().journalDataSource.CreateNewJournal(new JournalManager.JournalRecordData(name, title, description, hidden, geoCategory, main));
			}
		}
		catch(JSONException e)
		{
			Log.e("JSONException", "Error: " + e.toString());
		}
	}
	
	/**
	 * Adds an album to an article, matching both by name.
	 */
	private void ParseJsonAlbumArticleRelation(String json_code)
	{
		try 
		{
			JSONArray jArray = new JSONArray(json_code);
			for(int i=0;i<jArray.length();i++)
			{
				JSONObject json_getData = jArray.getJSONObject(i);
				String albumName = DatabaseDownloadTask.sqlEscapeString(json_getData.getString("albumName"));
				String articleName = DatabaseDownloadTask.sqlEscapeString(json_getData.getString("articleName"));
				
				MainActivity.getInstance().articleDataSource.AddAlbumToArticle(albumName, articleName);
			}
		}
		catch(JSONException e)
		{
			Log.e("JSONException", "Error: " + e.toString());
		}
	}
	
	/**
	 * Adds a channel to an article, matching both by name.
	 */
	private void ParseJsonChannelArticleRelation(String json_code)
	{
		try 
		{
			JSONArray jArray = new JSONArray(json_code);
			for(int i=0;i<jArray.length();i++)
			{
				JSONObject json_getData = jArray.getJSONObject(i);
				String channelName = DatabaseDownloadTask.sqlEscapeString(json_getData.getString("channelName"));
				String articleName = DatabaseDownloadTask.sqlEscapeString(json_getData.getString("articleName"));
				
				MainActivity.getInstance().articleDataSource.AddChannelToArticle(channelName, articleName);
			}
		}
		catch(JSONException e)
		{
			Log.e("JSONException", "Error: " + e.toString());
		}
	}
	
	/**
	 * Adds an article to a journal, matching both by name.
	 */
	private void ParseJsonArticleJournalRelation(String json_code)
	{
		try 
		{
			JSONArray jArray = new JSONArray(json_code);
			for(int i=0;i<jArray.length();i++)
			{
				JSONObject json_getData = jArray.getJSONObject(i);
				String articleName = DatabaseDownloadTask.sqlEscapeString(json_getData.getString("articleName"));
				String journalName = DatabaseDownloadTask.sqlEscapeString(json_getData.getString("journalName"));
				
				MainActivity.getInstance().journalDataSource.AddArticleToJournal(articleName, journalName);
			}
		}
		catch(JSONException e)
		{
			Log.e("JSONException", "Error: " + e.toString());
		}
	}
	
	/**
	 * Stores one translation per element: each name carries English, Russian and Chinese text plus
	 * an upper-case form of each.
	 */
	private void ParseJsonTranslation(String json_code)
	{
		try 
		{
			JSONArray jArray = new JSONArray(json_code);
			for(int i=0;i<jArray.length();i++)
			{
				JSONObject json_data = jArray.getJSONObject(i);
				String name = DatabaseDownloadTask.sqlEscapeString(json_data.getString("name"));
				String textEn = DatabaseDownloadTask.sqlEscapeString(json_data.getString("textEn"));
				String textRu = DatabaseDownloadTask.sqlEscapeString(json_data.getString("textRu"));
				String textZh = DatabaseDownloadTask.sqlEscapeString(json_data.getString("textZh"));
				String textEnUp = DatabaseDownloadTask.sqlEscapeString(json_data.getString("textEnUp"));
				String textRuUp = DatabaseDownloadTask.sqlEscapeString(json_data.getString("textRuUp"));
				String textZhUp = DatabaseDownloadTask.sqlEscapeString(json_data.getString("textZhUp"));
				MainActivity.getInstance().translationDataSource.CreateNewTranslation(new TranslationManager.TranslationRecordData(name, textEn, textRu, textZh, textEnUp, textRuUp, textZhUp));

			}
		}
		catch(JSONException e)
		{
			Log.e("JSONException", "Error: " + e.toString());
		}
	}
	
	/*
	 * sqlite escape string without enclosing quotes
	 */
	public static String sqlEscapeString_withquotes(String value)
	{
		// DatabaseUtils.sqlEscapeString wraps the value in single quotes and doubles any quote
		// inside it; the substring then drops the outer pair. Example: O'Neil becomes 'O''Neil'
		// and then O''Neil.
		String res = DatabaseUtils.sqlEscapeString(value);
		return res.substring(1, res.length() - 1);
	}
	/*
	 * values that reach the database as parameters stay as they are
	 */
	public static String sqlEscapeString(String value)
	{
		// Every parser above passes its strings through here, so stored text is exactly what the
		// server sent.
		return value;
	}
}
