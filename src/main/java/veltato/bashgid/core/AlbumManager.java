/*
 * Defines album record types and static helpers that store photos, videos and articles through
 * MainActivity's data sources and attach them by name to an album, channel or journal. Each
 * combined helper first stores the item, downloading its image where it has one, and then links
 * it. A missing container is created on demand, with its name as title, an empty description and
 * hidden set to 1. Every helper reaches the databases through MainActivity.getInstance().
 */
package veltato.bashgid.core;

import veltato.bashgid.MainActivity;

import java.util.ArrayList;

public class AlbumManager {

    // main structs
    public static class AlbumRecordData {
        public String name;
        public String title;
        public String description;
        public int hidden;

        public AlbumRecordData(String _name, String _title, String _description, int _hidden) {
            name = _name;
            title = _title;
            description = _description;
            hidden = _hidden;
        }

        public AlbumRecordData(AlbumRecordData copyFrom) {
            name = copyFrom.name;
            title = copyFrom.title;
            description = copyFrom.description;
            hidden = copyFrom.hidden;
        }
    }

    /**
     * List summary of an album. It holds the base fields plus a cover image URL and a photo count,
     * which start as empty and 0 until set by whoever builds it.
     */
    public static class AlbumShortData extends AlbumRecordData {
        public String firstImageUrl = "";
        public int photoCount = 0;

        public AlbumShortData(AlbumRecordData copyFrom) {
            super(copyFrom);
        }
    }

    /**
     * Album together with its photos. The list starts empty, and the copy constructor fills only
     * the base fields.
     */
    public static class AlbumFullData extends AlbumRecordData {
        public ArrayList<PhotoManager.PhotoRecordData> photoRecordArr = new ArrayList<>();

        public AlbumFullData(AlbumRecordData copyFrom) {
            super(copyFrom);
        }
    }


    /**
     * An empty name marks that no album is loaded, and hidden is 1.
     */
    public static AlbumFullData CreateEmptyAlbum() {
        return new AlbumFullData(new AlbumRecordData("", "","", 1));
    }

    public static void DownloadAndAddPhoto(PhotoManager.PhotoRecordData photoRecordData) {
        // The image is requested under its URL and hash before the photo record is added or
        // replaced.
        MainActivity.getInstance().DownloadImage(photoRecordData.imageUrl, photoRecordData.imageHash);
        MainActivity.getInstance().photoDataSource.AddOrReplacePhoto(photoRecordData);
    }

    public static void AddExistingPhotoToAlbum(String photoUrl, String albumName) {
        // Checked first so an existing album keeps its title and description; only a missing album
        // is created.
        if (!MainActivity.getInstance().albumDataSource.IsAlbumAlreadyExist(albumName)) {
            MainActivity.getInstance().albumDataSource.CreateNewAlbum(new AlbumRecordData(albumName, albumName, "", 1));
        }

        MainActivity.getInstance().albumDataSource.AddPhotoToAlbum(photoUrl, albumName);
    }

    public static void DownloadAndAddPhotoToAlbum(PhotoManager.PhotoRecordData photoRecordData, String albumName) {
        DownloadAndAddPhoto(photoRecordData);
        // Links the photo by imageUrl, the key it was stored under just above.
        AddExistingPhotoToAlbum(photoRecordData.imageUrl, albumName);
    }


    public static void AddNewVideo(VideoManager.VideoRecordData videoRecordData) {
        MainActivity.getInstance().DownloadImage(videoRecordData.previewImageUrl, videoRecordData.previewImageHash);
        MainActivity.getInstance().videoDataSource.AddOrReplaceVideo(videoRecordData);
    }

    public static void AddExistingVideoToChannel(String videoUrl, String channelName) {
        if (!MainActivity.getInstance().channelDataSource.IsChannelAlreadyExist(channelName)) {
            // Same create-if-missing rule as for albums, applied to a channel record.
            MainActivity.getInstance().channelDataSource.CreateNewChannel(new ChannelManager.ChannelRecordData(channelName, channelName, "", 1));
        }

        MainActivity.getInstance().channelDataSource.AddVideoToChannel(videoUrl, channelName);
    }

    public static void AddNewVideoToChannel(VideoManager.VideoRecordData videoRecordData, String channelName) {
        AddNewVideo(videoRecordData);
        // Links the video by videoUrl after AddNewVideo has stored the record and requested its
        // preview image.
        AddExistingVideoToChannel(videoRecordData.videoUrl, channelName);
    }

    public static void AddNewArticle(ArticleManager.ArticleRecordData articleRecordData) {
        MainActivity.getInstance().articleDataSource.CreateNewArticle(articleRecordData);
    }

    public static void AddExistingArticleToJournal(String articleName, String journalName) {
        if (!MainActivity.getInstance().journalDataSource.IsJournalAlreadyExist(journalName)) {
            // A new journal takes its name as title, an empty description and hidden 1.
            MainActivity.getInstance().journalDataSource.CreateNewJournal(new JournalManager.JournalRecordData(journalName,
                    journalName, "", 1, 0,0));
        }

        MainActivity.getInstance().journalDataSource.AddArticleToJournal(articleName, journalName);
    }

    public static void AddNewArticleToJournal(ArticleManager.ArticleRecordData articleRecordData, String journalName) {
        AddNewArticle(articleRecordData);
        // Articles are linked by name, whereas photos and videos are linked by URL.
        AddExistingArticleToJournal(articleRecordData.name, journalName);
    }
}
