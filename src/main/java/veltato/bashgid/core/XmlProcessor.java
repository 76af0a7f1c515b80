package veltato.bashgid.core;

import android.util.Log;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * DOM helpers for RssReader.
 */
public class XmlProcessor {

	/**
	 * Returns null when the text does not parse.
	 */
	public static Document getDomElement(String xml) {
		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			return builder.parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			Log.e("XmlProcessor", e.toString());
			return null;
		}
	}

	/**
	 * Text of the element's first descendant with that tag name, "" when there is none.
	 */
	public static String getValue(Element element, String name) {
		Node node = firstDescendant(element, name);
		return node == null ? "" : node.getTextContent();
	}

	/**
	 * The attribute of the element's first descendant with that tag name, "" when either is
	 * missing.
	 */
	public static String getAttributeValue(Element element, String name, String attribute) {
		Node node = firstDescendant(element, name);
		return node == null ? "" : ((Element) node).getAttribute(attribute);
	}

	private static Node firstDescendant(Element element, String name) {
		NodeList nodeList = element.getElementsByTagName(name);
		return nodeList.getLength() == 0 ? null : nodeList.item(0);
	}
}
