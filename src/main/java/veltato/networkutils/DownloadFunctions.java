/*
 * Static helpers for network and URL text handling. getXmlFromUrl reads a URL's whole response
 * body as one string, checking an optional task for cancellation after each line. MimeTypeIsImage
 * and GetUrlFolder are independent string checks.
 */
package veltato.networkutils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.client.ClientProtocolException;

public class DownloadFunctions {

	/**
	 * Returns null on cancellation or on any caught exception. Line breaks are dropped because
	 * readLine strips them and lines are appended back to back. Bytes are decoded with the
	 * platform default charset.
	 */
	public static String getXmlFromUrl(String urlToGetXmlFrom, SimpleAsyncTask simpleAsyncTask) {
		  String xml = null;
		  BufferedReader in = null;
	      try {
	            URL url = new URL(urlToGetXmlFrom);
	            URLConnection ucon = url.openConnection();
	            in = new BufferedReader(new InputStreamReader(ucon.getInputStream()));
	            String inputLine;
	            StringBuilder sb = new StringBuilder();
	            while ((inputLine = in.readLine()) != null)            {
	                sb.append(inputLine);
	                // Cancellation is checked only between lines. The early return still runs the
	                // finally block, so the reader is closed.
	                if (simpleAsyncTask != null && simpleAsyncTask.isCancelled())
	                	return null;
	            }
	            xml = sb.toString();

	        } catch (UnsupportedEncodingException e) {
	            e.printStackTrace();
	        } catch (ClientProtocolException e) {
	            e.printStackTrace();
	        } catch (IOException e) {
	            e.printStackTrace();
	        } finally {
	            if (in != null) {
	                try {
	                    in.close();
	                } catch (IOException e) {
	                    e.printStackTrace();
	                }
	            }
	        }
	        // return XML 
	        return xml;


	}

	/**
	 * Exact, case-sensitive match against four image types; a null argument throws
	 * NullPointerException.
	 */
	public static boolean MimeTypeIsImage(String mimeType) {
	    return mimeType.equals("image/bmp") || mimeType.equals("image/gif") || mimeType.equals("image/jpeg") || mimeType.equals("image/png");
	}		
	
	public static String GetUrlFolder(String url) {
	    int last_slash_pos = url.lastIndexOf("/");
	    String final_url = "";
	    if (last_slash_pos == -1) {
	        final_url = "";
	        Log.e("Error", "GetUrlFolder got incorrect agrument");
	    }
	    else
	        final_url = url.substring(0, last_slash_pos);
	    return final_url;
	}		
	
}
