/*
 * Defines article records, their list and full-page variants, two sort orders and an empty
 * default. ArticleShortData adds a preview image URL for lists, while ArticleFullData adds the
 * albums and channels shown with the article. Both variants copy the base fields from a plain
 * record.
 */
package veltato.bashgid.core;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class ArticleManager {

    /**
     * The fixed US locale keeps the formatted text the same whatever the device language is.
     */
    public static final SimpleDateFormat iso8601Format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    public static final int ARTICLE_TYPE_NORMAL = 0;
    public static final int ARTICLE_TYPE_NEWS = 1;


    public static class ArticleRecordData {
        public String name;
        public int type;
        public String title;
        public String content;
        public double geoLat;
        public double geoLon;
        public String address;
        public String phone;
        public String externalLink;
        public String externalLinkText;
        public Date dateTime;
        public int hidden;

        public ArticleRecordData(String _name, int _type, String _title, String _content, double _geoLat, double _geoLon,
                                 String _address, String _phone, String _externalLink, String _externalLinkText, Date _dateTime,  int _hidden) {
            name = _name;
            type = _type;
            title = _title;
            content = _content;
            geoLat = _geoLat;
            geoLon = _geoLon;
            address = _address;
            phone = _phone;
            externalLink = _externalLink;
            externalLinkText = _externalLinkText;
            dateTime = _dateTime;
            hidden = _hidden;
        }

        /**
         * Copies field by field. Strings are immutable, but dateTime refers to the same Date
         * object as the source.
         */
        public ArticleRecordData(ArticleRecordData copyFrom) {
            name = copyFrom.name;
            type = copyFrom.type;
            title = copyFrom.title;
            content = copyFrom.content;
            geoLat = copyFrom.geoLat;
            geoLon = copyFrom.geoLon;
            address = copyFrom.address;
            phone = copyFrom.phone;
            externalLink = copyFrom.externalLink;
            externalLinkText = copyFrom.externalLinkText;
            dateTime = copyFrom.dateTime;
            hidden = copyFrom.hidden;
        }
    }

    public static class ArticleShortData extends ArticleRecordData {
        public String previewImageUrl = "";

        public ArticleShortData(ArticleRecordData copyFrom) {
            super(copyFrom);
        }

    }

    public static class ArticleFullData extends ArticleRecordData {

        public ArrayList<AlbumManager.AlbumFullData> albumArr = new ArrayList<>();
        public ArrayList<ChannelManager.ChannelFullData> channelArr = new ArrayList<>();

        public ArticleFullData(ArticleRecordData copyFrom) {
            super(copyFrom);
        }
    }

    public static class ArticleShortDataSortComparator implements Comparator<ArticleShortData> {
        @Override
        public int compare(ArticleShortData left, ArticleShortData right) {
            // The arguments are swapped to give descending order. With names "a" and "b",
            // compare(a, b) returns "b".compareTo("a") > 0, so b comes first.
            return  (right.name).compareTo(left.name);
        }
    }

    public static class ArticleShortDataTimeSortComparator implements Comparator<ArticleShortData> {
        @Override
        public int compare(ArticleShortData left, ArticleShortData right) {
            // Newest first, by the same swap. A null dateTime in either record throws
            // NullPointerException.
            return  (right.dateTime).compareTo(left.dateTime);
        }
    }


    public static ArticleRecordData CreateEmptyArticle() {
        // Empty name, normal type, zero coordinates, the current time and hidden 1.
        return new ArticleRecordData("", ARTICLE_TYPE_NORMAL, "", "", 0, 0, "",
                "","","", new Date(), 1);
    }

}
