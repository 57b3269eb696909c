package com.SE.droid.Viki.Salamor.Cinta.Beda.Agama;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. An asset track's url is relative to its playlist's folder in the
 * assets; other tracks have a full URL.
 */
public class AudioItem implements Parcelable {
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public final String url;
    public final String title;
    public final String description;
    public final TrackType trackType;
    public String artist;
    public String album;
    public String year;

    public AudioItem(String url, String title, String description, TrackType trackType) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /**
     * The shared "no item" value; no track of a playlist is the same as it.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /**
     * Only files on a server can be downloaded; assets are bundled and live streams never end.
     */
    public boolean isDownloadable() {
        return trackType == TrackType.URL;
    }

    /**
     * A live stream is a station, whose address is worth sharing.
     */
    public boolean isStation() {
        return trackType.isLive();
    }

    /**
     * Same address, title and type. Null is not the same as any item.
     */
    public boolean isSameAs(AudioItem other) {
        return (other != null) && ((other == this)
                || (equal(url, other.url) && equal(title, other.title) && (trackType == other.trackType)));
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return (a != null) && a.isSameAs(b);
    }

    private static boolean equal(String a, String b) {
        return (a == null) ? (b == null) : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(trackType.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
