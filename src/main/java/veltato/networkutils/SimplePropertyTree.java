/*
 * Builds a tree of named nodes from an XML stream and reads it by dotted paths. parse returns an
 * unnamed root whose SubNodes hold the top element. readFeed recurses once per start tag, and
 * GetNode walks one child per dot-separated segment.
 */
package veltato.networkutils;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SimplePropertyTree {
	
	public String Name;
	public String Content;//text content for this node if exists
	
	public ArrayList<SimplePropertyTree> SubNodes;
	
	public SimplePropertyTree()
	{
		Name = null;
		Content = null;
		SubNodes = new ArrayList<SimplePropertyTree>();
	}
	
	public static SimplePropertyTree parse(InputStream in) throws XmlPullParserException, IOException {            
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);            
        parser.setInput(in, null);

        SimplePropertyTree startNode= new SimplePropertyTree();
        readFeed(parser, startNode);
        return startNode;
    }
	
	/**
	 * Each call consumes events up to and including its own element's end tag, so the caller
	 * resumes after the child; a text event sets Content, and a later text event in the same
	 * element overwrites it.
	 */
	private static void readFeed(XmlPullParser parser, SimplePropertyTree parentNode)
        throws XmlPullParserException, IOException {

        for (int parserNext = parser.next(); ; parserNext = parser.next())
        {
            if (parserNext == XmlPullParser.END_TAG)
                break;
            if (parserNext == XmlPullParser.END_DOCUMENT){
                  break; //should be an error...
            }
            
            int parserEventType = parser.getEventType();
            
            if (parserEventType == XmlPullParser.START_TAG) {
                SimplePropertyTree currentNode = new SimplePropertyTree();
                currentNode.Name = parser.getName();
                readFeed(parser, currentNode);
                parentNode.SubNodes.add(currentNode);
            }
            else if (parserEventType == XmlPullParser.TEXT){
            	parentNode.Content = parser.getText();
            }
            
        }  

	}	
	
	//////////Functions for simple reading the tree
	
	protected SimplePropertyTree GetSubNodeWithName(String name)
	{
		// Returns the first child with that name, so later children with the same name can't be
		// reached by name.
		for(int i=0;i<SubNodes.size(); i++)
			if(SubNodes.get(i).Name.equals(name))
				return SubNodes.get(i);
		return null;
	}
	
	//returns null if there is no such node
	public SimplePropertyTree GetNode(String path)
	{	
		// Example: "list.path" finds child "list", then calls GetNode("path") on it; any missing
		// segment gives null.
		int dotPos = path.indexOf('.');

		if(dotPos == -1)
			//no more child nodes, let's return something
			return GetSubNodeWithName(path);
		
		String name = path.substring(0, dotPos);
		String lastPart = path.substring(dotPos + 1);
		return GetSubNodeWithName(name) == null ? null :  GetSubNodeWithName(name).GetNode(lastPart);
	}
	
	public String Get(String path)
	{		
		// Precondition: path must name an existing node, since the result of GetNode is
		// dereferenced directly.
		return GetNode(path).Content;
	}

	
}
