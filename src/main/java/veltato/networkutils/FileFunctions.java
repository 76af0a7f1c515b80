/*
 * Reads and writes whole text files, mostly under the app's internal files directory. That
 * directory is taken from ContextHolder, so a Context must have been set first. WriteTextToFile
 * first creates missing parent folders through MakeDirForFileIfNeeded and then overwrites the
 * file. WriteTextToExternalFile writes to the given path as is and creates no folders. Every
 * method prints exceptions and carries on rather than throwing.
 */
package veltato.networkutils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileFunctions {

	/**
	 * localFileName is relative to the files directory and may contain "/" subfolders. Any
	 * existing file is replaced, with text encoded in the platform default charset.
	 */
	public static void WriteTextToFile(String localFileName, String text) {

	    // Must come before opening the stream, since FileOutputStream does not create missing
	    // directories and would throw FileNotFoundException.
	    MakeDirForFileIfNeeded(localFileName);
	    File localFileNameFile = new File(ContextHolder.getContext().getFilesDir().getAbsolutePath()+"/"+localFileName);		

	    FileOutputStream os = null;
	    try {
	        os = new FileOutputStream(localFileNameFile);
	        os.write(text.getBytes());
	    } catch (FileNotFoundException e) {
	        e.printStackTrace();
	    } catch (IOException e) {
	        e.printStackTrace();  
	    }  finally {
	        if (os!=null)
	            try {
	                os.close();
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
	    }



	}

	/**
	 * The path is used unchanged, so its parent directory must already exist or the write fails
	 * and is only logged.
	 */
	public static void WriteTextToExternalFile(String localFileName, String text) {

	    File localFileNameFile = new File(localFileName);		

	    FileOutputStream os = null;
	    try {
	        os = new FileOutputStream(localFileNameFile);
	        os.write(text.getBytes());
	    } catch (FileNotFoundException e) {
	        e.printStackTrace();
	    } catch (IOException e) {
	        e.printStackTrace();  
	    }  finally {
	        if (os!=null)
	            try {
	                os.close();
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
	    }



	}	
	
	/**
	 * Line breaks are not kept, so a file holding "a\nb" reads back as "ab". A missing or
	 * unreadable file yields "".
	 */
	public static String ReadTextFromFile(String localFileName) {
	    String res = "";
	    File localFileNameFile = new File(ContextHolder.getContext().getFilesDir().getAbsolutePath()+"/"+localFileName);		
	    FileInputStream os = null;
	    BufferedReader reader = null;
	    try {
	          os = new FileInputStream(localFileNameFile);
	          reader = new BufferedReader(new InputStreamReader(os));
	          StringBuilder sb = new StringBuilder();
	          String line = null;
	          while ((line = reader.readLine()) != null) {
	            sb.append(line);
	          }
	          res = sb.toString();	    	
	    } catch (FileNotFoundException e) {
	        e.printStackTrace();
	    } catch (IOException e) {
	        e.printStackTrace();  
	    }  finally {
	        if (reader!=null)
	            try {
	                reader.close();
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
	        // The reader's close already closes this stream, so this second close has no further
	        // effect.
	        if (os!=null)
	            try {
	                os.close();
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
	    }
	    return res;
	}	

	/**
	 * Builds each parent folder one level at a time under the files directory. For example,
	 * "cache/img/x.txt" splits into three parts, and the loop creates "cache" and then
	 * "cache/img".
	 */
	private static void MakeDirForFileIfNeeded(String localFileName) {
		List<String> dirs_to_create = new ArrayList<String>(Arrays.asList(localFileName.split("/")));
		String current_folder = ContextHolder.getContext().getFilesDir().getAbsolutePath()+"/";
		// Stopping at size()-1 skips the last part, which is the file name. A name with no slash
		// gives one part, so no folder is created.
		for (int i=0;i<dirs_to_create.size()-1;++i) {
		    File temp_file = new File(current_folder, dirs_to_create.get(i));

		    if (!temp_file.exists())
		        temp_file.mkdir();

		    current_folder+=dirs_to_create.get(i);
		    current_folder+="/"; 

		}
	}		
	
	
	
}
