/*
 * Photo record types: PhotoRecordData holds a title, a description, an image URL and hash, and
 * coordinates, and PhotoRecord adds an id. getInstance lazily creates one shared PhotoManager.
 */
package veltato.bashgid.core;

public class PhotoManager {
	static PhotoManager instance = null;
	
	public static PhotoManager getInstance()
	{
		// The instance is created on the first call and returned on every later call.
		if (instance == null)
		{
			instance = new PhotoManager();			
		}
		return instance;
	}

	public static class PhotoRecordData
	{
		public String title;
		public String description;
		public String imageUrl; 
		public String imageHash;
		public double geoLat;
		public double geoLon;
		public PhotoRecordData(String title, String description, String imageUrl, 
				String imageHash, double geoLat, double geoLon) {
			super();
			this.title = title;
			this.description = description;
			this.imageUrl = imageUrl;
			this.imageHash = imageHash;
			this.geoLat = geoLat;
			this.geoLon = geoLon;			
		}
		
		
		public PhotoRecordData(PhotoRecordData copyFrom) {
			this.title = copyFrom.title;
			this.description = copyFrom.description;
			this.imageUrl = copyFrom.imageUrl;
			this.imageHash = copyFrom.imageHash;
			this.geoLat = copyFrom.geoLat;
			this.geoLon = copyFrom.geoLon;			
		}

	}
	
	public static class PhotoRecord extends PhotoRecordData
	{
		public int id;
		/**
		 * Package-private, so only code in this package builds PhotoRecords. It copies the fields
		 * of data and adds the id.
		 */
		PhotoRecord(int id, PhotoRecordData data)
		{
			super(data);
			this.id = id;
		}
	}
}
