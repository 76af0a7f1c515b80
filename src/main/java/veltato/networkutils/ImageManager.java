/*
 * Keeps images in the app's private files directory, under a file name derived from each URL, and
 * shows them in ImageViews. AddImageToLibrary downloads an image on the calling thread. It stores
 * the image with a half-size copy under the "small_"-prefixed name and caches its MD5 in
 * ImageHashMap. ApplyImageToImageView and ApplySmallImageToImageView later decode those files,
 * falling back to a predefined drawable. downloadingImageUrlSet is shared between threads and
 * marks URLs being written, so readers keep the current image and a second download of the same
 * URL is skipped.
 */
package veltato.networkutils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.util.Log;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

public class ImageManager {
	/*************** static variables and functions for all project **************/
	
	public static String PreferredEmptyPicture = "R.drawable.transparent";//transparent item
	
	static ImageManager instance = null;
	public static ImageManager getInstance(){
		if(instance == null) 
			instance = new ImageManager();
		return instance;
	}
	
	public HashMap<String, Integer> PredefinedImageId = new HashMap<String, Integer>();//translates strings like 'R.drawable.transparent' to resource id R.drawable.transparent
	public HashMap<String, Bitmap> PredefinedImageIdBitmap = new HashMap<String, Bitmap>();//like previous, but it bitmap not id
	
	/**
	 * Registers only the transparent placeholder; any other "R.drawable." id must be put into
	 * PredefinedImageId before use, or it falls back to transparent.
	 */
	public ImageManager(){
		PredefinedImageId.put("R.drawable.transparent", R.drawable.transparent);
	}
	
	/**
	 * imageId chooses the source: null or empty shows PreferredEmptyPicture, a "R.drawable." id
	 * shows the mapped resource, and any other id is treated as a URL whose local file is decoded.
	 * The old bitmap is read first so TryRecycle gets it after the view has switched.
	 */
	public void ApplyImageToImageView(ImageView imageView, String imageId) {
		
		BitmapDrawable drawable= (BitmapDrawable) imageView.getDrawable();
		Bitmap oldBitmap = null;
		if(drawable!=null)
			oldBitmap = drawable.getBitmap();
		
		if(imageId == null || imageId.length() == 0)
		{
			imageView.setImageResource(GetPredefinedResourceId(PreferredEmptyPicture));
			TryRecycle(imageView, oldBitmap);
			return;
		}
		
		if(imageId.startsWith("R.drawable."))
		{
			imageView.setImageResource(GetPredefinedResourceId(imageId));
			TryRecycle(imageView, oldBitmap);
			return;
		}
		
		String fileName = ImageUrlToFileName(imageId);
		File f = ContextHolder.getContext().getFileStreamPath(fileName);
		// No downloaded file yet, so the placeholder is shown rather than a stale image.
		if(!f.exists())
		{
			imageView.setImageResource(GetPredefinedResourceId(ImageManager.PreferredEmptyPicture));
			TryRecycle(imageView, oldBitmap);
			return;
		}
		
		boolean fileIsBusy;
		// Other threads add and remove entries in AddImageToLibrary, so the set is read under its
		// lock. It holds URLs, so a small copy's id drops its "small_".
		synchronized (downloadingImageUrlSet) {
			fileIsBusy = downloadingImageUrlSet.contains(imageId.replaceFirst("^small_", ""));
		}
		// While a download of the same URL is still writing the file, decoding could read a
		// partial file, so the view keeps what it shows.
		if(!fileIsBusy){
			//file is really ready!
			Bitmap bitmap = BitmapFactory.decodeFile(
					ContextHolder.getContext().getFileStreamPath(fileName).getAbsolutePath());
			imageView.setImageBitmap(bitmap);
			TryRecycle(imageView, oldBitmap);
		}
		//else do nothing, old image already there			
	}
	
	/**
	 * Unknown keys are logged and mapped to R.drawable.transparent, so callers always receive a
	 * usable id.
	 */
	private int GetPredefinedResourceId(String resourceIdStr)
	{
		Integer resourceId = PredefinedImageId.get(resourceIdStr);
		if(resourceId == null)
		{
			Log.e("Error: ", "Image not added to PredefinedImageId: " + resourceIdStr);
			resourceId = R.drawable.transparent;
		}
		return resourceId;
	}
	
	private void TryRecycle(ImageView newImageView, Bitmap oldBitmap)
	{
	}
	
	/**
	 * Prefixes "small_" only to URL ids, so "a.png" resolves to the file DownloadImageFromUrl
	 * saved as ImageUrlToFileName("small_a.png"); empty ids and resource ids pass through
	 * unchanged.
	 */
	public void ApplySmallImageToImageView(ImageView imageView, String imageId)
	{
		String smallImageId = imageId;
		if(imageId != null && imageId.length() != 0 && !imageId.startsWith("R.drawable.")) 
			smallImageId = "small_" + smallImageId;
		ApplyImageToImageView(imageView, smallImageId);
	}
	
	/**
	 * URLs whose download is in progress; every read and write is done inside synchronized on this
	 * set.
	 */
	private volatile HashSet<String> downloadingImageUrlSet = new HashSet<String>();
	///////////////////////////////////////////////////////////////////////////////////////////
	/////////////////////////INNER LOGIC BELOW////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////////////////////////
	
	public boolean alwaysUpdateImagesWithoutHash = true; //used if server not support images hash
	
	/**
	 * imageUrl must contain a '.', otherwise substring(0, -1) throws. The part before the last dot
	 * is Base64-encoded with line breaks removed and '/' turned into '_', and the extension is kept.
	 * Example: "a.png" becomes "YQ==.png".
	 */
	public static String ImageUrlToFileName(String imageUrl)
	{
		String beforeExtension = imageUrl.substring(0, imageUrl.lastIndexOf("."));
		String extension = imageUrl.substring(imageUrl.lastIndexOf("."));
		//android can't handle too long filenames
		String result = Base64.encodeToString(beforeExtension.getBytes(), Base64.DEFAULT).replace("\n", "").replace("/", "_") + extension;
		// Encoded names longer than 127 characters are replaced by a short persisted alias, e.g.
		// the first such ".png" name becomes "pic0.png" while the preferences file is empty.
		if(result.length() > 127)
			result = GenerateImageShortUrl(result);
		return result;
	}
	
	
	private boolean ImageExists(String imageUrl)
	{
		String fileName = ImageUrlToFileName(imageUrl);
		File f = ContextHolder.getContext().getFileStreamPath(fileName);
		return f.exists();
	}
	
	public void AddImageToLibrary(String imageUrl) {
		AddImageToLibrary(imageUrl, "");
	}
	
	/**
	 * URL to lower-case hex MD5 of the stored bytes, filled by DownloadImageFromUrl or lazily from
	 * the file; a synchronized map because downloads run on several threads.
	 */
	Map<String, String> ImageHashMap = Collections.synchronizedMap(new HashMap<String, String>());

	
	public void AddImageToLibrary(String imageUrl, String imageHash) {
		
		if(imageUrl == null || imageUrl.length() == 0)
			return;
		
		// The hash comparison runs only when alwaysUpdateImagesWithoutHash is false; with its
		// default true, every call downloads again. The one-argument overload passes "", which
		// equals only an empty stored hash.
		if (ImageExists(imageUrl) && !alwaysUpdateImagesWithoutHash) {
			
			//calculate current image hash if itis not ready yet
			if(ImageHashMap.get(imageUrl) == null || ImageHashMap.get(imageUrl).equals(""))
				ImageHashMap.put(imageUrl, CalculateImageHash(imageUrl));
			String currentImageHash = ImageHashMap.get(imageUrl);
			
			if (currentImageHash.equals(imageHash)){
				return;
			}	
		}
		
		// The URL is claimed under the lock so two threads can't both download it; a caller that
		// finds it claimed returns at once without waiting for the file.
		boolean fileIsBusy = false;
		synchronized (downloadingImageUrlSet) {
			if(downloadingImageUrlSet.contains(imageUrl))
				fileIsBusy = true;
			else
				downloadingImageUrlSet.add(imageUrl);
		}
		
		if(!fileIsBusy){
			DownloadImageFromUrl(imageUrl);
			// DownloadImageFromUrl catches Exceptions itself, so the claim is released even after
			// a failed download.
			synchronized (downloadingImageUrlSet) {
				downloadingImageUrlSet.remove(imageUrl);
			}
		}
	}
	
	/**
	 * Builds a file: URI pointing at the same file that ApplyImageToImageView decodes for this
	 * URL.
	 */
	public static String GetImageLocalUrl(String imageUrl){
		return "file://" + ContextHolder.getContext().getFilesDir().getAbsolutePath() + "/" + ImageUrlToFileName(imageUrl);
	}
	
	/**
	 * Reads the whole stored file and hashes it with CalcMd5; returns "" if the file is missing or
	 * reading fails.
	 */
	private String CalculateImageHash(String imageUrl)
	{
		String result = "";
		
		String fileName = ImageUrlToFileName(imageUrl);
		File f = ContextHolder.getContext().getFileStreamPath(fileName);
		InputStream is = null;
		
		if(f.exists())
		{
			try {
				is = new FileInputStream(f);
				byte[] buffer = new byte[1024];
				ByteArrayOutputStream outStream = new ByteArrayOutputStream(1024);
				int count;
				while ((count = is.read(buffer))!=-1) {
					outStream.write(buffer, 0, count);
				}
				ByteBuffer byteData = ByteBuffer.wrap(outStream.toByteArray());
				result = CalcMd5(byteData);
				
				is.close();
				is=null;
				outStream.close();				
			} catch (FileNotFoundException e) {
				if(is!=null) try {
					is.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				e.printStackTrace();
			}
			catch (IOException e) {
				if(is!=null) try {
					is.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				e.printStackTrace();
			}
		}
		
		return result;
	}
	
	/**
	 * Downloads, hashes and stores the full image, then writes a half-size copy; the full file is
	 * written before the small copy is attempted.
	 */
	private void DownloadImageFromUrl(String imageUrl) {
		
		if(imageUrl == null || imageUrl.length() == 0)
			return;
		
		String fileName = ImageUrlToFileName(imageUrl);
		FileOutputStream out = null;
		InputStream is = null;
		try {
			String fullImageUrl = imageUrl;
			if (!fullImageUrl.startsWith("http://") && !fullImageUrl.startsWith("https://"))
				fullImageUrl = "http://" + fullImageUrl;
			
			URL url = new URL(fullImageUrl);
			is = url.openConnection().getInputStream();			
			
			byte[] buffer = new byte[1024];
			ByteArrayOutputStream outStream = new ByteArrayOutputStream(1024);
			int count;
			while ((count = is.read(buffer))!=-1) {
				outStream.write(buffer, 0, count);
			}
			
			ByteBuffer byteData = ByteBuffer.wrap(outStream.toByteArray());
			
			String imageHash = CalcMd5(byteData);
			ImageHashMap.put(imageUrl, imageHash);
			
			out = ContextHolder.getContext().openFileOutput(fileName, Context.MODE_PRIVATE);
			out.write(byteData.array());
			out.close();
			out=null;
			
			//make small image version
			
			ByteArrayInputStream inputStream = new ByteArrayInputStream(byteData.array());			
			// If the bytes can't be decoded, decodeStream returns null and the next call throws
			// into the catch below, leaving the full file without a small copy.
			Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
			// Half size by integer division: 201x100 becomes 100x50.
			bitmap = getResizedBitmap(bitmap, bitmap.getWidth()/2, bitmap.getHeight()/2);			
			String smallFileName = ImageUrlToFileName("small_" + imageUrl);
			
			// Only .jpg, .jpeg and .png names get a small copy; fileName keeps the extension even
			// when shortened to an alias, so the check still works.
			if(fileName.toLowerCase(Locale.ENGLISH).endsWith(".jpg") || fileName.toLowerCase(Locale.ENGLISH).endsWith(".jpeg"))
				saveBitmapJpg(bitmap, smallFileName);
			if(fileName.toLowerCase(Locale.ENGLISH).endsWith(".png"))
				saveBitmapPng(bitmap, smallFileName);
			
			inputStream.close();
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			 if (out != null) {
				 try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}					
			}			
			 if (is != null) {
				 try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}	
	}
	
	/**
	 * md.update consumes the buffer from its position to its limit, so callers read the bytes
	 * later through array(), not the buffer. Each byte becomes (b & 0xFF) | 0x100, which has three
	 * hex digits, and substring(1,3) keeps the low two, so 0x0A gives "10a" then "0a". Returns
	 * null if MD5 is unavailable.
	 */
	public String CalcMd5(ByteBuffer byteBuffer)
	{
		try 
		{
			MessageDigest md = MessageDigest.getInstance("MD5");
			//Calc MD5
			md.update(byteBuffer);
			
			// Get Binary
			byte[] array = md.digest();
			
			// Binary to text
			StringBuffer sb = new StringBuffer();
			for(int i=0; i<array.length; ++i) {
		        sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1,3));
		    }
			
			return sb.toString();
			
		} catch (NoSuchAlgorithmException e) {
		}
		
		return null;
	}
	
	/**
	 * Scales by newWidth/width and newHeight/height through a Matrix, with filtering off.
	 */
	private Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
	    int width = bm.getWidth();
	    int height = bm.getHeight();
	    float scaleWidth = ((float) newWidth) / width;
	    float scaleHeight = ((float) newHeight) / height;
	    
	    Matrix matrix = new Matrix();
	    matrix.postScale(scaleWidth, scaleHeight);
	    
	    return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
	}
	
	/**
	 * Writes bm as JPEG at quality 95 to a private file; errors are printed and the stream is
	 * closed in finally.
	 */
	private void saveBitmapJpg(Bitmap bm, String fileName)
	{
		FileOutputStream out = null;
		try {			
			out = ContextHolder.getContext().openFileOutput(fileName, Context.MODE_PRIVATE);			
			bm.compress(Bitmap.CompressFormat.JPEG, 95, out);
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			 if (out != null) {
				 try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}					
			}			
		}	
	}
	
	/**
	 * Same steps as saveBitmapJpg, writing PNG instead.
	 */
	private void saveBitmapPng(Bitmap bm, String fileName) {
		FileOutputStream out = null;
		try {			
			out = ContextHolder.getContext().openFileOutput(fileName, Context.MODE_PRIVATE);			
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			 if (out != null) {
				 try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}					
			}			
		}	
	}
	
	private static final String PREFS_IMAGE_MANAGER = "PREFS_IMAGE_MANAGER";
	
	/**
	 * Looks up longUrl in the PREFS_IMAGE_MANAGER preferences. If it is absent, the alias is "pic"
	 * plus the current entry count plus the extension, and the mapping is committed, so later
	 * calls for the same name return the same alias. static synchronized keeps the count-and-store
	 * step from interleaving between threads.
	 */
	private static synchronized String GenerateImageShortUrl(String longUrl) //used to bypass android restriction on filename length
	{
		SharedPreferences settings = ContextHolder.getContext().getSharedPreferences(PREFS_IMAGE_MANAGER, Context.MODE_PRIVATE);
		//existing long url check
		String shortUrl = settings.getString(longUrl, null);
		if(shortUrl == null)
		{
			String extension = longUrl.substring(longUrl.lastIndexOf("."));
			int size = settings.getAll().size();
			shortUrl = "pic"+Integer.toString(size)+extension;
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(longUrl, shortUrl);
			editor.commit();
			return shortUrl;
		}
		else
			return shortUrl;
	}
}
