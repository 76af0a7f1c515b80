/*
 * Mirrors a lesson list from the server into local text files. DownloadHtmlFiles starts
 * InThreadAction on a new thread under the action name "TextFileDownloadManager" and returns null
 * if that name is already running. InThreadAction fetches lessons/list.xml and parses it with
 * getListFromXmlString. It then downloads each listed path that passes staysInsideBase to the same
 * relative local path, and writes list.xml itself last.
 */
package veltato.networkutils;

import android.os.Bundle;

import veltato.networkutils.interfaces.NetworkActionInterface;
import veltato.networkutils.interfaces.RemoveCallbackInterface;
import veltato.networkutils.interfaces.UpdateAndFinishCallbackInterface;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

public class TextFileDownloadManager implements NetworkActionInterface {
	/**
	 * Base URL every request path is appended to; volatile so a change made on one thread is seen
	 * by the download thread.
	 */
	public static volatile String address = "http://lessons-host.example/";
	
	private static TextFileDownloadManager instance = null;
	
	public static TextFileDownloadManager getInstance()
	{
		if(instance == null)
		{
			instance = new TextFileDownloadManager();			
		}		
		return instance;
	}
	
	public static RemoveCallbackInterface DownloadHtmlFiles(UpdateAndFinishCallbackInterface callback)
	{
		return UniversalActionWithCallback.PerformActionIfNotPerforming(getInstance(), null, callback, "TextFileDownloadManager");
	}
	

	@Override
	public void InThreadAction(Bundle query, UpdateCallbackHolder callbackHolder) {
		String urlListFile = DownloadFunctions.getXmlFromUrl(address + "lessons/list.xml", null);
		
		
		
		// A null list means nothing is written, so the local files stay as they were.
		if(urlListFile != null)
		{
			ArrayList<TextFileRecord> htmlUrlList = getListFromXmlString(urlListFile);
			//downloading all lessons
			if(htmlUrlList.size() > 0)			
				for(int i=0; i<htmlUrlList.size(); i++)
				{
					if(!staysInsideBase(htmlUrlList.get(i).path))
						continue;
					String fileContent = DownloadFunctions.getXmlFromUrl(address + htmlUrlList.get(i).path, null);
					FileFunctions.WriteTextToFile(htmlUrlList.get(i).path, fileContent);
				}
			// Written after the lesson loop, so the local list changes only once every listed file
			// has been tried.
			FileFunctions.WriteTextToFile("lessons/list.xml", urlListFile);
		}
	}
	
	private static boolean staysInsideBase(String path)
	{
		// Rejects empty, rooted and absolute paths and any ".." segment, splitting on either
		// slash: "lessons/a.html" passes, while "lessons/../x" and "/etc/x" do not.
		if(path == null || path.length() == 0 || path.startsWith("/") || path.startsWith("\\") || new File(path).isAbsolute())
			return false;
		for(String part : path.split("[/\\\\]"))
			if(part.equals(".."))
				return false;
		return true;
	}
	
	
	public static class TextFileRecord
	{
		public String path;
		public boolean isLesson;
		public String title;
		public TextFileRecord(String path, boolean isLesson, String title) {
			super();
			this.path = path;
			this.isLesson = isLesson;
			this.title = title;
		}
		
		
	}
	
	
	/**
	 * Expects a top element named list whose children each have path and title children and
	 * optionally isLesson; isLesson is true only for the exact text "true". Unparseable input or a
	 * missing list element gives an empty list.
	 */
	public static ArrayList<TextFileRecord> getListFromXmlString(String xmlString) {
		
		ArrayList<TextFileRecord> htmlUrlList = new ArrayList<TextFileRecord>();
		InputStream in = null;
		try {
			byte[] xmlByteArray = xmlString.getBytes("UTF-8");
			in = new ByteArrayInputStream(xmlByteArray);
		} catch (UnsupportedEncodingException e1) {}
		
		SimplePropertyTree pTree = null;
		
		try {
			pTree = SimplePropertyTree.parse(in);
		} catch (XmlPullParserException e) {
		} catch (IOException e) {
		}
		
		if (pTree == null)
			return htmlUrlList;
		
		SimplePropertyTree listNode = pTree.GetNode("list");
		if (listNode == null)
			return htmlUrlList;
		for(int i=0; i<listNode.SubNodes.size(); i++)
		{
			String path = listNode.SubNodes.get(i).Get("path");
			SimplePropertyTree isLessonNode = listNode.SubNodes.get(i).GetNode("isLesson");
			boolean isLesson = isLessonNode != null && "true".equals(isLessonNode.Content);			
			String title = listNode.SubNodes.get(i).Get("title");
			htmlUrlList.add(new TextFileRecord(path, isLesson, title));
		}
		return htmlUrlList;
	}
	
	

}
