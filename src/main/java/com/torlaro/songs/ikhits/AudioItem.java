package com.torlaro.songs.ikhits;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {

    // Track types, as named (in lower case) in the activity's track types array
    public enum Type {
        ASSET,      // file under assets/<assetFolder>
        URL,        // remote file: downloadable and shareable
        STREAM,     // live stream: shareable, never downloaded
        PLAYLIST;   // link to a remote m3u playlist, expanded into its tracks

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    public String title;
    public String description;
    public String uri;
    public String album;
    public String artist;
    public String year;
    public Type type;

    public AudioItem(String title, String description, String uri, Type type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    // An item with empty texts, standing for "no track"
    public static AudioItem empty() {
        // The uri is empty, and isSameItem normalizes it to "", so this matches any item whose uri
        // is null or blank.
        return new AudioItem("", "", "", Type.ASSET);
    }

    // The uri in the form used to compare items: trimmed, without a trailing slash, "" for null
    public static String normalizeUri(String uri) {
        if (uri == null) {
            return "";
        }
        String result = uri.trim();
        // Trimming comes first, so "a/ " also loses its slash. Only one slash goes, so "a//"
        // becomes "a/".
        if (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    // True when both are null, or both name the same uri
    public static boolean isSameItem(AudioItem a, AudioItem b) {
        if ((a == null) || (b == null)) {
            return a == b;
        }
        // Case is ignored across the whole uri, path included.
        return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    public boolean isDownloadable() {
        return type == Type.URL;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean hasShareableUri() {
        return (type == Type.URL) || (type == Type.STREAM);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // equals compares every field, while isSameItem compares only the uri; tracks are matched
        // with isSameItem.
        return ObjectUtils.equal(title, other.title) && ObjectUtils.equal(description, other.description)
            && ObjectUtils.equal(uri, other.uri) && (type == other.type)
            && ObjectUtils.equal(album, other.album) && ObjectUtils.equal(artist, other.artist)
            && ObjectUtils.equal(year, other.year);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields equals compares, so equal items hash alike.
        return Objects.hash(title, description, uri, type, album, artist, year);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(uri);
        // A null type is written as null and read back as null. The write order must match the
        // reads in createFromParcel.
        dest.writeString(type != null ? type.name() : null);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String title = in.readString();
            String description = in.readString();
            String uri = in.readString();
            String typeName = in.readString();
            // valueOf throws on a name that Type no longer has.
            AudioItem item = new AudioItem(title, description, uri, typeName != null ? Type.valueOf(typeName) : null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
