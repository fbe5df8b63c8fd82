package com.mivorio.dev455392.app972920;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: its texts, its location and its kind.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of track: a file bundled in assets, a remote file, a live stream, and a feed whose
     * items become remote files when the playlist is expanded.
     */
    public enum TrackType {
        FILE, REMOTE, STREAM, FEED;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", TrackType.FILE);

    public String title;
    public String artist = "";
    public String album = "";
    public String year = "";
    public String description = "";
    public String shoutcast = "";
    /** An asset path under the playlist's folder, or a URL. */
    public String uri;
    public TrackType type;

    public AudioItem(String uri, String title, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.FILE;
    }

    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isDownloadable() {
        return isRemote() && !type.isLiveStream();
    }

    /**
     * True for the same track; the empty item matches nothing.
     */
    public boolean matches(AudioItem other) {
        return other != null && uri != null && !uri.isEmpty() && uri.equals(other.uri)
                && type == other.type && (title == null ? other.title == null : title.equals(other.title));
    }

    public static boolean itemsMatch(AudioItem a, AudioItem b) {
        return a != null && a.matches(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(description);
        out.writeString(shoutcast);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.description = in.readString();
            item.shoutcast = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
