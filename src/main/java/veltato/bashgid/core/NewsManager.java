/*
 * Downloads RSS feeds and stores each item as a news article in the "news" journal, saving the
 * title and the description as translation records as well. LoadNewsFromRss fetches, strips a byte
 * order mark, parses and stores, and checks cancellation through the optional task after the
 * download and after each item. The static helpers collect image URLs from enclosures and from img
 * tags, make relative URLs absolute, and rewrite quoted URLs in descriptions to local file names.
 */
package veltato.bashgid.core;

import veltato.bashgid.MainActivity;
import veltato.bashgid.R;
import veltato.networkutils.DownloadFunctions;
import veltato.networkutils.ImageManager;
import veltato.networkutils.SimpleAsyncTask;

import java.util.ArrayList;
import java.util.Locale;

public class NewsManager {

	public static final String urlArr[] = {"https://news.yandex.ru/Ufa/index.rss"};
	
	
	public static ArrayList<String> ExtractEnclosureImageUrl(ArrayList<RssReader.Rss2Item> rss2ItemArr)
	{
		ArrayList<String> imageToDownloadList = new ArrayList<String>();
		
		for (RssReader.Rss2Item rss2Item : rss2ItemArr)
		{
			if (rss2Item.rss2Enclosure != null && DownloadFunctions.MimeTypeIsImage(rss2Item.rss2Enclosure.mimeType))
			{
				imageToDownloadList.add(rss2Item.rss2Enclosure.url);
			}
		}
		return imageToDownloadList;		
	}
	
	public static ArrayList<String> ExtractDescriptionImageUrl(ArrayList<RssReader.Rss2Item> rss2ItemArr)
	{
		ArrayList<String> imageToDownloadList = new ArrayList<String>();
		
		for (RssReader.Rss2Item rss2Item : rss2ItemArr)
		{
			// Each pass finds the next "<img" and then the next src=" after it, and the loop
			// resumes its search from that attribute. For <img src="a.png"> it adds a.png. If no
			// src follows, the scan of that description ends.
			for (int i = rss2Item.description.indexOf("<img"); i != -1; i = rss2Item.description.indexOf("<img", i))
			{
					i =  rss2Item.description.indexOf("src=\"", i);
					if (i != -1)
					{
						int beginOfUrlIndex = i + "src=\"".length();
						int endOfUrlIndex = rss2Item.description.indexOf("\"", beginOfUrlIndex);
						String imageUrl = rss2Item.description.substring(beginOfUrlIndex, endOfUrlIndex);
						imageToDownloadList.add(imageUrl);
					}
					else
					{
						// no more src attributes in this description
						break;
					}
			}			
		}
		return imageToDownloadList;		
		
	}
	
	public static ArrayList<String> ConvertRelativeToAbsoluteImageUrlList(ArrayList<String> relativeImageUrlList, String url) 
	{
		ArrayList<String> absoluteImageUrlList = new ArrayList<String>();
		for (String relativeImageUrl : relativeImageUrlList)
		{
			// A URL without an http or https prefix gets the feed URL's folder from GetUrlFolder
			// prepended. The output keeps the input order, so indexes match the input list.
			if (!relativeImageUrl.startsWith("http://") && !relativeImageUrl.startsWith("https://"))
			{
				String homeFolder = DownloadFunctions.GetUrlFolder(url);
				relativeImageUrl = homeFolder + relativeImageUrl;
			}
			absoluteImageUrlList.add(relativeImageUrl);
		}
		return absoluteImageUrlList;
	}
	
	static void ReplaceRemoteUrlToLocalUrl(ArrayList<RssReader.Rss2Item> rss2ItemArr, 
			ArrayList<String> relativeImageUrlList, ArrayList<String> absoluteImageUrlList)
	{
		for (RssReader.Rss2Item rss2Item : rss2ItemArr)
		{
			// The lists are paired by index, so absoluteImageUrlList needs an entry for each
			// relative URL. Only double-quoted occurrences are replaced, which matches src
			// attribute values.
			for (int i = 0; i < relativeImageUrlList.size(); i++)
			{
				String fileName = ImageManager.GetImageLocalUrl(absoluteImageUrlList.get(i));
				String enclosedRelativeImageUrl = "\"" + relativeImageUrlList.get(i) + "\"";
				String enclosedFileUrl = "\"" + fileName + "\"";
				rss2Item.description = rss2Item.description.replace(enclosedRelativeImageUrl, enclosedFileUrl);
			}			
		}		
	}	
	
	
	
	static void LoadNewsFromRss(String url, SimpleAsyncTask task)
	{
		String xmlCode = DownloadFunctions.getXmlFromUrl(url, task);		
		//delete BOM
		if (xmlCode != null)
		{
			
			// A leading U+FEFF byte order mark is dropped, so the parser sees the XML text first.
			if (xmlCode.length() > 0 && xmlCode.startsWith("\ufeff"))
				xmlCode = xmlCode.substring(1);			
			//read
			if (task != null)
			{
				if (task.isCancelled())
					return;
				task.PublishMoreProgress();							
			}
			RssReader rssReader = new RssReader();
			rssReader.ReadRss(xmlCode);
			
			for (int i = 0; i < rssReader.rss2ItemArr.size(); i++)
			{	
				RssReader.Rss2Item  rss2Item = rssReader.rss2ItemArr.get(i);									
				String title = rss2Item.title;
				String description = rss2Item.description;
				// The upper-cased copies use Russian locale rules and fill the upper-case slots.
				// The plain text fills the name and all three language slots.
				String titleUp = title.toUpperCase(new Locale("ru"));
				String descriptionUp = description.toUpperCase(new Locale("ru"));					
				
				AlbumManager.AddNewArticleToJournal(new ArticleManager.ArticleRecordData(
						title, ArticleManager.ARTICLE_TYPE_NEWS, title, description, 0.0, 0.0, "", "",
						rss2Item.link,MainActivity.getInstance().getResources().
															getString(R.string.dialog_open),  
						rss2Item.pubDate, 0), "news");
				MainActivity.getInstance().translationDataSource.CreateNewTranslation(new TranslationManager.TranslationRecordData(
						title, title, title, 
							title, titleUp, titleUp, titleUp));
				MainActivity.getInstance().translationDataSource.CreateNewTranslation(new TranslationManager.TranslationRecordData(
						description, description, description, 
							description, descriptionUp, descriptionUp, descriptionUp));
				
				if (task != null)
				{
					if (task.isCancelled())
						return ;				
					// Reports the item's index over the count. With 4 items, the last item reports
					// 0.75, and onPostExecute later sends 100.
					task.PublishProgress((float)i/((float)rssReader.rss2ItemArr.size()));
					task.ReloadDatabaseContent();
				}										
			}
		}
	}

}
