package net.mivorio.dev622020.app613952;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One playlist entry: a live stream, an audio file packaged in the assets or a remote file. It
 * travels in intents and saved state as a Parcelable.
 */
public class AudioItem implements Parcelable {

    /** Kind of an entry, written in lower case in a screen's track-types array. */
    public enum SourceType {
        STREAM,
        ASSET,
        REMOTE,
        /** A remote playlist file that the expander resolves into its tracks. */
        PLAYLIST;

        /** A live stream: it cannot be cached or become a ringtone; its info is a status page. */
        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** The kind named by a track-types entry ("stream", "asset", "remote", "playlist"). */
        static SourceType of(String trackType) {
            return valueOf(trackType.trim().toUpperCase(Locale.US));
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, null, null, null);

    public String title;
    public String description;
    /** Asset file name under the playlist's folder, or the http address; also the cache key. */
    public String uri;
    /** File name part of the address. */
    public String name;
    public String artist;
    public String album;
    public String year;
    public SourceType source;

    public AudioItem(String uri, String title, String description, SourceType source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
        this.name = uri == null ? null : Uri.parse(uri).getLastPathSegment();
    }

    /** Placeholder that matches no item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** Null-safe {@link #matches(AudioItem)}. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.matches(b);
    }

    /** The audio is packaged in the assets, under the playlist's folder. */
    public boolean isAsset() {
        return source == SourceType.ASSET;
    }

    /** The audio comes from the network: a live stream or a remote file. */
    public boolean isRemote() {
        return source == SourceType.STREAM || source == SourceType.REMOTE;
    }

    /** A remote file, which may be downloaded to the cache. */
    public boolean isCacheable() {
        return source == SourceType.REMOTE;
    }

    /** The address is worth sharing with the title: a live stream's. */
    public boolean showsUrl() {
        return source == SourceType.STREAM;
    }

    /** The same track: same address, kind and title. */
    public boolean matches(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri) && source == other.source
                && TextUtils.equals(title, other.title);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(source == null ? null : source.name());
        dest.writeString(name);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String uri = in.readString();
            String title = in.readString();
            String description = in.readString();
            String source = in.readString();
            AudioItem item = new AudioItem(uri, title, description, source == null ? null : SourceType.valueOf(source));
            item.name = in.readString();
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
