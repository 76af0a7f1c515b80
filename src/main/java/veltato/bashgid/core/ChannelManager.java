/*
 * Defines the channel record, a full variant that carries its videos, and an empty default.
 */
package veltato.bashgid.core;

import java.util.ArrayList;

public class ChannelManager {

    // main structs
    public static class ChannelRecordData {
        public String name;
        public String title;
        public String description;
        public int hidden;

        public ChannelRecordData(String _name, String _title, String _description,int _hidden) {
            name = _name;
            title = _title;
            description = _description;
            hidden = _hidden;
        }

        public ChannelRecordData(ChannelRecordData copyFrom) {
            name = copyFrom.name;
            title = copyFrom.title;
            description = copyFrom.description;
            hidden = copyFrom.hidden;
        }
    }

    public static class ChannelFullData extends ChannelRecordData {
        /**
         * Starts empty; the copy constructor fills only the base fields.
         */
        public ArrayList<VideoManager.VideoRecordData> videoRecordArr = new ArrayList<>();

        public ChannelFullData(ChannelRecordData copyFrom) {
            super(copyFrom);
        }
    }


    public static ChannelFullData CreateEmptyChannel() {
        // Unlike the empty album and the empty article, the empty channel has hidden set to 0.
        return new ChannelFullData(new ChannelRecordData("", "","", 0));
    }
}
