/*
 * Video record types: VideoRecordData holds a type, a video URL, a title, a description and a
 * preview image URL and hash. VideoRecord adds an id, and CreateEmptyVideo builds a blank record.
 */
package veltato.bashgid.core;

public class VideoManager {

	/**
	 * Values for the type field. The empty video uses type 0, which matches neither constant.
	 */
	public static final int VIDEO_TYPE_YOUTUBE = 1;
	public static final int VIDEO_TYPE_OTHER = 2;
	
	public static class VideoRecordData
	{
		public int type;
		public String videoUrl;
		public String title;
		public String description;
		public String previewImageUrl;
		public String previewImageHash;
		public VideoRecordData(int type, String videoUrl, String title,
				String description, String previewImageUrl, String previewImageHash) {
			super();
			this.type = type;
			this.videoUrl = videoUrl;
			this.title = title;
			this.description = description;
			this.previewImageUrl = previewImageUrl;
			this.previewImageHash = previewImageHash;						
		}

		public VideoRecordData(VideoRecordData copyFrom) {
			this.type = copyFrom.type;
			this.videoUrl = copyFrom.videoUrl;
			this.title = copyFrom.title;
			this.description = copyFrom.description;
			this.previewImageUrl = copyFrom.previewImageUrl;
			this.previewImageHash = copyFrom.previewImageHash;						
		}		
	}
	
	public static class VideoRecord extends VideoRecordData
	{
		public int id;
	
	
		/**
		 * Copies every field of recordData instead of keeping a reference to it, then sets the id.
		 */
		public VideoRecord(int id, VideoRecordData recordData)
		{
			super(recordData);
			this.id = id;
		}
	}

	public static VideoRecordData CreateEmptyVideo()
	{
		return new VideoRecordData(0, "", "", "", "", "");
	}
	
}
