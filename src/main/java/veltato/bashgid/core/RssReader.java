/*
 * Parses an RSS 2 XML string into Rss2Item objects collected in rss2ItemArr. ReadRss takes the
 * first channel element and, for each item element in it, reads the title, link, description,
 * publication date and an optional enclosure, appending one Rss2Item per item. Callers in this
 * package read the package-private list and fields directly after ReadRss.
 */
package veltato.bashgid.core;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RssReader  {

	public static class Rss2Item
	{
		public static class Rss2Enclosure
		{
			String url;
			int length;
			String mimeType;

			int width;
			int height;

			/**
			 * Default state: null url and mimeType, and zero length, width and height.
			 */
			Rss2Enclosure()
			{
				 url = null;
				 length = 0;
				 mimeType = null;
				 width = 0;
				 height = 0;
			}

			Rss2Enclosure(String url, int length,
					String mimeType, int width, int height) {
				this.url = url;
				this.length = length;
				this.mimeType = mimeType;
				this.width = width;
				this.height = height;
			}		
		}

		String title;
		String link;
		String description;
		Date pubDate;
		Rss2Enclosure rss2Enclosure;

		Rss2Item(String title, String link, String description,
				Rss2Enclosure rss2Enclosure, Date pubDate) {
			super();
			this.title = title;
			this.link = link;
			this.description = description;
			this.rss2Enclosure = rss2Enclosure;
			this.pubDate = pubDate;			
		}
	}

	ArrayList<Rss2Item> rss2ItemArr;
	
	public RssReader() {
		rss2ItemArr = new ArrayList<Rss2Item>();
	}

	void Clear()
	{
		rss2ItemArr.clear();
	}
	
	/**
	 * Appends to rss2ItemArr without clearing it; call Clear before reusing the reader. If parsing
	 * fails or the document has no channel, only a log entry is written and the list is left
	 * unchanged.
	 */
	void ReadRss(String xmlCode)
	{
		Document xmlDoc = XmlProcessor.getDomElement(xmlCode);
		
		if(xmlDoc == null || xmlDoc.getElementsByTagName("channel").getLength() == 0)
		{
			Log.e("Error XML parsing", "Error XML parsing in ReadRss");
		}
		else
		{
			Element channel = (Element)xmlDoc.getElementsByTagName("channel").item(0) ;
			// getElementsByTagName searches all descendants, so items nested anywhere under the
			// first channel are included, while any further channels are ignored.
			NodeList nl = channel.getElementsByTagName("item");

	        // looping through all item nodes <item>
			for (int i = 0; i < nl.getLength(); i++) {
	            Element e = (Element) nl.item(i);                     
	            String title = XmlProcessor.getValue(e, "title");
	            String link = XmlProcessor.getValue(e, "link");
	            						
				String description = XmlProcessor.getValue(e, "description");

	            // The pattern reads day name, day, month name, year, time and zone offset, with
	            // the US locale so that English names match. If parsing fails, the item keeps the
	            // current time from new Date().
	            SimpleDateFormat formatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z",Locale.US);
	            Date pubDate = new Date();
	            try {
	            	pubDate = formatter.parse(XmlProcessor.getValue(e, "pubDate"));	
				} catch (ParseException e1) {
					e1.printStackTrace();
				}

	            Rss2Item.Rss2Enclosure rss2Enclosure = null; 

	            // Items without an enclosure element keep a null rss2Enclosure, which
	            // ExtractEnclosureImageUrl skips.
	            if (e.getElementsByTagName("enclosure").getLength() != 0)
	            {
					String url = XmlProcessor.getAttributeValue(e, "enclosure", "url");
					String lengthStr = XmlProcessor.getAttributeValue(e, "enclosure", "length");
					// An empty value is read as 0. A non-numeric value would make Integer.valueOf
					// throw a NumberFormatException. The same applies to width and height.
					if (lengthStr.equals(""))
						lengthStr = "0";
					int length = Integer.valueOf(lengthStr);
					String mimeType = XmlProcessor.getAttributeValue(e, "enclosure", "type");
					String widthStr = XmlProcessor.getAttributeValue(e, "enclosure", "width");
					if (widthStr.equals(""))
						widthStr = "0";
					int width = Integer.valueOf(widthStr);
					String heightStr = XmlProcessor.getAttributeValue(e, "enclosure", "height");
					if (heightStr.equals(""))
						heightStr = "0";
					int height = Integer.valueOf(heightStr);
					rss2Enclosure = new Rss2Item.Rss2Enclosure(url, length, mimeType, width, height);       
	            }
	            Rss2Item rss2Item = new Rss2Item(title, link, description, rss2Enclosure, pubDate);

	            rss2ItemArr.add(rss2Item);
			}
		}
	}	
}
