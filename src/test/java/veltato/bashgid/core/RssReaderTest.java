/*
 * Checks RssReader.ReadRss, which fills rss2ItemArr from RSS text, and two NewsManager helpers
 * that work on image addresses or on read items. The cases cover a full item with link, date and
 * enclosure, and an item with neither link nor enclosure. They also cover text that fails to parse
 * or has its items outside a channel, a date that does not parse, missing enclosure sizes, and
 * relative picture paths resolved against the feed's folder.
 */
package veltato.bashgid.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RssReaderTest {

	@Test
	public void readsItemsThroughXmlProcessor() {
		RssReader reader = new RssReader();
		reader.ReadRss("<rss><channel><item><title>Bridge</title><link>http://n.example/1</link>"
				+ "<description>Open</description><pubDate>Tue, 02 Jan 2024 10:00:00 +0000</pubDate>"
				+ "<enclosure url=\"http://n.example/a.png\" length=\"12\" type=\"image/png\"/></item>"
				+ "<item><title>Fair</title><description>Square</description></item></channel></rss>");
		assertEquals(2, reader.rss2ItemArr.size());
		RssReader.Rss2Item first = reader.rss2ItemArr.get(0);
		assertEquals("Bridge", first.title);
		assertEquals("http://n.example/1", first.link);
		assertEquals("Open", first.description);
		// The expected value is the pubDate as milliseconds since the epoch, so the +0000 offset
		// is honoured whatever the host's time zone.
		assertEquals(1704189600000L, first.pubDate.getTime());
		assertEquals("http://n.example/a.png", first.rss2Enclosure.url);
		assertEquals(12, first.rss2Enclosure.length);
		assertEquals("image/png", first.rss2Enclosure.mimeType);
		// A missing link reads as an empty string, while a missing enclosure stays null.
		assertEquals("", reader.rss2ItemArr.get(1).link);
		assertNull(reader.rss2ItemArr.get(1).rss2Enclosure);
	}

	@Test
	public void textThatDoesNotParseOrHasNoChannelLeavesTheListEmpty() {
		RssReader reader = new RssReader();
		// Unclosed tags make the parse fail, and the list stays empty instead of holding part of
		// an item.
		reader.ReadRss("<rss><channel><item>");
		assertTrue(reader.rss2ItemArr.isEmpty());
		// Items placed directly under rss, with no channel around them, are not read.
		reader.ReadRss("<rss version=\"2.0\"><item><title>Stray</title></item></rss>");
		assertTrue(reader.rss2ItemArr.isEmpty());
	}

	@Test
	public void descriptionPicturesWithAFullAddressKeepItAndOthersGetTheFeedsFolder() {
		assertEquals(List.of("https://n.example/a.png", "http://n.example/news/b.png"),
				NewsManager.ConvertRelativeToAbsoluteImageUrlList(
						new ArrayList<>(List.of("https://n.example/a.png", "/b.png")), "http://n.example/news/rss.xml"));
	}

	@Test
	public void aBadDateKeepsTheReadingTimeAndMissingSizesReadAsZero() {
		long before = new Date().getTime();
		RssReader reader = new RssReader();
		reader.ReadRss("<rss><channel><item><title>A</title><pubDate>yesterday</pubDate>"
				+ "<enclosure url=\"http://n.example/v.mp4\" type=\"video/mp4\"/></item></channel></rss>");
		RssReader.Rss2Item item = reader.rss2ItemArr.get(0);
		// A pubDate that does not parse falls back to the time of reading, so the result is at or
		// after the time taken just before.
		assertTrue(item.pubDate.getTime() >= before);
		// An enclosure without length or width attributes reads both as 0.
		assertEquals(0, item.rss2Enclosure.length);
		assertEquals(0, item.rss2Enclosure.width);
		// The only enclosure has type video/mp4, and no image address is taken from it.
		assertTrue(NewsManager.ExtractEnclosureImageUrl(reader.rss2ItemArr).isEmpty());
	}
}
