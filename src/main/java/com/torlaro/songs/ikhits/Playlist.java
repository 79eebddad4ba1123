package com.torlaro.songs.ikhits;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * A list of tracks with its current track, play order and modes. Built by PlaylistBuilder,
 * saved and loaded through FileStore.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    // Remote playlist entries are expanded into their tracks automatically
    public enum ExpansionMode { AUTOMATIC }

    // MANUAL: the user asked for the next track; AUTOMATIC: the current track has ended
    public enum AdvanceType { MANUAL, AUTOMATIC }

    /**
     * Shared by all playlists and created lazily. shuffle calls ensureInitialized first, so it is
     * never null there.
     */
    private static Random random;

    public String id;
    public String name;
    public String description;
    public String type;
    public PlaylistBuilder.BuilderSourceFlag source;
    public int flags;
    public List<AudioItem> items = new ArrayList<>();
    // Play order in shuffle mode: item indices
    public List<Integer> shuffleOrder = new ArrayList<>();
    // Folder of the asset tracks under assets/, null for the assets root
    public String assetFolder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
    public PlaylistBuilder.BuilderSourceFlag sourceFlag;
    public String ownerClassName;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /**
     * Either -1 (no track selected) or an index that was valid when it was set.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    // Builds the playlist a FileStore has loaded
    public Playlist(FileStore fileStore, Context context) {
        JSONObject json = fileStore.json;
        id = optString(json, "id");
        name = optString(json, "name");
        description = optString(json, "description");
        type = optString(json, "type");
        String value = optString(json, "source");
        // A name that isn't a BuilderSourceFlag throws IllegalArgumentException out of the
        // constructor.
        source = value != null ? PlaylistBuilder.BuilderSourceFlag.valueOf(value) : null;
        // 0 when the file has no flags.
        flags = json.optInt("flags");
        assetFolder = optString(json, "assetFolder");
        // A missing key falls back to the default, but an unknown name still throws
        // IllegalArgumentException.
        shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
        expansionMode = ExpansionMode.valueOf(json.optString("expansionMode", ExpansionMode.AUTOMATIC.name()));
        value = optString(json, "sourceFlag");
        sourceFlag = value != null ? PlaylistBuilder.BuilderSourceFlag.valueOf(value) : null;
        ownerClassName = optString(json, "ownerClassName");
        JSONArray array = json.optJSONArray("items");
        // A file without "items" gives an empty playlist.
        for (int i = 0; (array != null) && (i < array.length()); i++) {
            JSONObject o = array.optJSONObject(i);
            // type has no default: a missing or unknown type throws IllegalArgumentException.
            AudioItem item = new AudioItem(optString(o, "title"), optString(o, "description"), optString(o, "uri"), AudioItem.Type.valueOf(o.optString("type")));
            item.album = optString(o, "album");
            item.artist = optString(o, "artist");
            item.year = optString(o, "year");
            items.add(item);
        }
        array = json.optJSONArray("shuffleOrder");
        for (int i = 0; (array != null) && (i < array.length()); i++) {
            shuffleOrder.add(array.optInt(i));
        }
        // A saved order that is missing or of another length is replaced by the list order 0..n-1.
        if (shuffleOrder.size() != items.size()) {
            resetOrder();
        }
        // Must come after the items are loaded, because the index is checked against size(). A
        // saved index past the end becomes -1.
        setCurrentIndex(json.optInt("currentIndex", -1));
    }

    // Sets up the shared state of playlists; safe to call any number of times
    public static synchronized void ensureInitialized() {
        // synchronized so two threads can't each create a Random.
        if (random == null) {
            random = new Random();
        }
    }

    // True when the activity's track list holds a remote playlist to expand
    public static boolean isExpandable(Context context) {
        // Entries are trimmed and compared ignoring case, so " Playlist " counts.
        for (String trackType : context.getResources().getStringArray(R.array.Audio573050_track_types)) {
            if ("playlist".equalsIgnoreCase(trackType.trim())) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        // items is public and may be set to null, which counts as empty.
        return items == null ? 0 : items.size();
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < size());
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    // -1, or any index outside the list, selects no track
    public void setCurrentIndex(int index) {
        // For example, with 3 items setCurrentIndex(5) selects nothing (-1).
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // -1 is never current, even while no track is selected.
        return (index != -1) && (index == currentIndex);
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public boolean isSamePlaylist(Playlist other) {
        // A playlist without an id matches none, not even itself.
        return (other != null) && (id != null) && id.equals(other.id);
    }

    // Makes a new random play order for shuffle mode
    public void shuffle() {
        // Rebuilds the order first, so the shuffle covers every current item even after the list
        // changed.
        ensureInitialized();
        resetOrder();
        Collections.shuffle(shuffleOrder, random);
    }

    // Moves to the next track in play order. Returns false, staying put, when there is none.
    public boolean next(AdvanceType advanceType) {
        int count = size();
        if (count == 0) {
            return false;
        }
        // ONE_TRACK repeats only when a track ends. A MANUAL next moves on, and at the last track
        // returns false, as in OFF.
        if ((advanceType == AdvanceType.AUTOMATIC) && (repeatMode == RepeatMode.ONE_TRACK) && (currentIndex != -1)) {
            // Play the ended track again
            return true;
        }
        // With no track selected, orderPosition(-1) is -1, so the first track in play order is
        // chosen.
        int position = orderPosition(currentIndex) + 1;
        // For example, 3 tracks at position 2 give 3: the call stops there unless ALL_TRACKS wraps
        // it to position 0.
        if (position >= count) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = orderIndex(position);
        return true;
    }

    // Moves to the previous track in play order. Returns false, staying put, when there is none.
    public boolean previous() {
        int count = size();
        if (count == 0) {
            return false;
        }
        // With no track selected, previous goes to the first track in play order, not the last.
        int position = currentIndex == -1 ? 0 : orderPosition(currentIndex) - 1;
        // At the first track the position is -1. Only ALL_TRACKS wraps it to the last track.
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = count - 1;
        }
        currentIndex = orderIndex(position);
        return true;
    }

    // The shuffle order is used only in shuffle mode and while it matches the list
    private boolean isShuffled() {
        // When the order's length differs from the list, list order is used, so orderIndex never
        // reads past the order.
        return (shuffleMode == ShuffleMode.SHUFFLE) && (shuffleOrder != null) && (shuffleOrder.size() == size());
    }

    private int orderPosition(int index) {
        // A linear search of the order for each step.
        return isShuffled() ? shuffleOrder.indexOf(index) : index;
    }

    private int orderIndex(int position) {
        return isShuffled() ? shuffleOrder.get(position) : position;
    }

    private void resetOrder() {
        // The list order, for example [0, 1, 2] for 3 items.
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            shuffleOrder.add(i);
        }
    }

    private static String optString(JSONObject json, String key) {
        // A missing key or a JSON null both read as Java null, not as text.
        return json.isNull(key) ? null : json.optString(key);
    }

    /**
     * Makes a playlist from the activity's track arrays: setTracks maps entries one to one,
     * addTracks expands remote playlist entries into their tracks.
     */
    public static class PlaylistBuilder {

        // PENDING, RUNNING and CANCELLED tell how a build goes; RESOURCE_ARRAYS and EXPANDED
        // where the tracks of a built playlist came from
        public enum BuilderSourceFlag { PENDING, RUNNING, RESOURCE_ARRAYS, EXPANDED, CANCELLED }

        public String name;
        public String description;
        public String type;
        public BuilderSourceFlag source;
        public int flags;
        public ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public volatile BuilderSourceFlag sourceFlag = BuilderSourceFlag.PENDING;
        private final String id;
        private final String packageName;
        private final List<AudioItem> items = new ArrayList<>();
        private boolean expanded;
        private volatile boolean cancelled;

        // A new playlist, whose id comes from its name
        public PlaylistBuilder(Context context) {
            // With no id, build derives one from the package name and the name.
            this.id = null;
            this.packageName = context.getPackageName();
        }

        // A new version of the playlist with this id
        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
            // build uses the id given here, so packageName is never read.
            this.packageName = null;
        }

        // One track per entry
        public PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The four arrays are parallel: the others must be at least as long as files, or an
            // ArrayIndexOutOfBoundsException is thrown.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(titles[i], descriptions[i], files[i], toType(types[i])));
            }
            return this;
        }

        // One track per entry, except remote playlists, which give their tracks (or none when
        // they can't be fetched). Runs on a worker thread: it uses the network.
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // volatile, so other threads can see that the build is under way.
            sourceFlag = BuilderSourceFlag.RUNNING;
            // The result is marked EXPANDED even when no entry was a playlist.
            expanded = true;
            // A cancel stops before the next entry. Tracks gathered so far are kept.
            for (int i = 0; (i < files.length) && (!cancelled); i++) {
                AudioItem.Type trackType = toType(types[i]);
                if (trackType == AudioItem.Type.PLAYLIST) {
                    // A playlist that can't be fetched adds nothing.
                    items.addAll(fetchPlaylist(files[i], titles[i]));
                } else {
                    items.add(new AudioItem(titles[i], descriptions[i], files[i], trackType));
                }
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            if (id != null) {
                playlist.id = id;
            } else {
                // For example, package p and name "Rock" give "p/Rock". Without a name the id is
                // "p/playlist_" plus a per-process number, so it isn't stable across restarts.
                playlist.id = packageName + "/" + (name != null ? name : "playlist_" + IdGenerator.nextId());
            }
            playlist.name = name;
            playlist.description = description;
            playlist.type = type;
            playlist.source = source;
            playlist.flags = flags;
            playlist.expansionMode = expansionMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            // Copied, so later builder calls don't change the built playlist.
            playlist.items = new ArrayList<>(items);
            // In both branches the order matches the items.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            } else {
                playlist.resetOrder();
            }
            // A cancelled build still returns the tracks gathered so far, marked CANCELLED.
            if (cancelled) {
                sourceFlag = BuilderSourceFlag.CANCELLED;
            } else {
                sourceFlag = expanded ? BuilderSourceFlag.EXPANDED : BuilderSourceFlag.RESOURCE_ARRAYS;
            }
            playlist.sourceFlag = sourceFlag;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        private static AudioItem.Type toType(String name) {
            // Trimmed and upper-cased in Locale.US so " url " maps to URL in any locale. An
            // unknown name throws IllegalArgumentException.
            return AudioItem.Type.valueOf(name.trim().toUpperCase(Locale.US));
        }

        // The tracks of a remote m3u playlist: each line that is not a comment is a track uri
        // (relative to the playlist), titled by the #EXTINF line before it
        private List<AudioItem> fetchPlaylist(String address, String playlistTitle) {
            List<AudioItem> tracks = new ArrayList<>();
            HttpURLConnection connection = null;
            try {
                URL url = new URL(address);
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(15000);
                // 15 s each. A timeout is an IOException, which leaves this playlist out.
                connection.setReadTimeout(15000);
                // Any code other than 200 gives no tracks, without an error.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return tracks;
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                try {
                    String line;
                    String title = null;
                    // A cancel is checked at each line. Tracks read so far are returned.
                    while ((!cancelled) && ((line = reader.readLine()) != null)) {
                        line = line.trim();
                        if (line.startsWith("#EXTINF")) {
                            // #EXTINF:<seconds>,<title>
                            int comma = line.indexOf(',');
                            // For example, "#EXTINF:123,Artist - Song" gives "Artist - Song". A
                            // line without a comma clears the title.
                            title = comma != -1 ? line.substring(comma + 1).trim() : null;
                        } else if ((line.length() > 0) && (!line.startsWith("#"))) {
                            String uri = new URL(url, line).toString();
                            // Without a title the uri is used as the title. The playlist title
                            // becomes the description.
                            tracks.add(new AudioItem((title != null) && (title.length() > 0) ? title : uri, playlistTitle, uri, AudioItem.Type.URL));
                            // A title applies only to the next uri line.
                            title = null;
                        }
                    }
                } finally {
                    reader.close();
                }
            } catch (IOException e) {
                // Left out of the playlist
                tracks.clear();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return tracks;
        }
    }

    /**
     * Saves a playlist to, and loads one from, a JSON file in the app's files directory.
     */
    public static class FileStore {

        public enum State { STARTED, RUNNING, CANCELLED, FAILED, COMPLETED }

        // Set to CANCELLED from another thread to stop a load
        public volatile State state = State.STARTED;
        // When the loaded file was saved, in milliseconds since the epoch
        public long timestamp;
        private Playlist playlist;
        private JSONObject json;

        public FileStore() {
        }

        public FileStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        // Reads the file; FileNotFoundException when there is none. Ends in state COMPLETED,
        // FAILED (not a playlist file) or CANCELLED.
        public void load(Context context, String filename) throws IOException {
            // A store cancelled before the load starts reads nothing and stays CANCELLED.
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;
            StringBuilder text = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8));
            try {
                String line;
                while ((!isCancelled()) && ((line = reader.readLine()) != null)) {
                    text.append(line).append('\n');
                }
            } finally {
                reader.close();
            }
            if (isCancelled()) {
                return;
            }
            try {
                json = new JSONObject(text.toString());
                // A file without a numeric timestamp is FAILED, even when the rest parses.
                timestamp = json.getLong("timestamp");
                state = State.COMPLETED;
            } catch (JSONException e) {
                state = State.FAILED;
            }
        }

        // Writes the playlist given to the constructor, stamped with the time of saving
        public void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            String text;
            try {
                // The JSON is built before the file is opened, so a failure leaves the old file
                // untouched.
                text = toJson(playlist).toString();
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces the file's earlier content.
            FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            } finally {
                out.close();
            }
            state = State.COMPLETED;
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject json = new JSONObject();
            // load requires this key.
            json.put("timestamp", System.currentTimeMillis());
            // Putting a null value leaves the key out, and load reads a missing key as null.
            json.put("id", p.id);
            json.put("name", p.name);
            json.put("description", p.description);
            json.put("type", p.type);
            json.put("source", p.source != null ? p.source.name() : null);
            json.put("flags", p.flags);
            json.put("assetFolder", p.assetFolder);
            json.put("shuffleMode", p.shuffleMode.name());
            json.put("repeatMode", p.repeatMode.name());
            json.put("expansionMode", p.expansionMode.name());
            json.put("sourceFlag", p.sourceFlag != null ? p.sourceFlag.name() : null);
            json.put("ownerClassName", p.ownerClassName);
            // Saved even when it is -1. The Playlist constructor checks it again against the
            // items.
            json.put("currentIndex", p.currentIndex);
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                JSONObject o = new JSONObject();
                o.put("title", item.title);
                o.put("description", item.description);
                o.put("uri", item.uri);
                o.put("type", item.type.name());
                o.put("album", item.album);
                o.put("artist", item.artist);
                o.put("year", item.year);
                items.put(o);
            }
            json.put("items", items);
            json.put("shuffleOrder", new JSONArray(p.shuffleOrder));
            return json;
        }
    }
}
