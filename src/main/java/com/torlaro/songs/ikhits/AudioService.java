package com.torlaro.songs.ikhits;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer. Bound by the activity for its state, started
 * with the PLAY, PAUSE, STOP, PREVIOUS and NEXT actions, and reporting through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PREFIX = "com.torlaro.songs.ikhits.audio.action.";
    private static final String BROADCAST_PREFIX = "com.torlaro.songs.ikhits.broadcast.";
    private static final String EXTRA_PREFIX = "com.torlaro.songs.ikhits.extra.";
    // Times a track that failed while playing is tried again before the error is reported
    private static final int MAX_RETRIES = 2;
    // The download cache the activity makes active
    private static final String CACHE_FILENAME = "audio_cache.dat";

    // The running service, which the playlist manager hands its playlists to
    private static volatile AudioService instance;

    /**
     * Retries of the current track. startTrack resets it, while the retry in onError keeps it.
     */
    public int retryCount;
    private Handler handler;
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    // The track given to the player
    private AudioItem currentItem;
    private PlaybackState playbackState = PlaybackState.Stopped;
    private boolean prepared;
    private boolean playWhenReady;
    // A download-and-play request waiting for its playlist to be loaded
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private String pendingTitle;

    @Override
    public void onCreate() {
        super.onCreate();
        // This is a main-looper handler. The static hooks post here, so playlist and player are
        // only touched on the main thread.
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The instance is cleared on destroy only if it is still this one, so a newer service is
        // never unset.
        instance = this;
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        // Drops posted playlist hand-overs, so none runs on a destroyed service.
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            onPlay(intent);
        } else if (getPauseAction().equals(action)) {
            // Any action other than PLAY drops a waiting download-and-play request, so a late
            // onPlaylistLoaded then plays nothing.
            pendingPlaylistId = null;
            pause();
        } else if (getStopAction().equals(action)) {
            pendingPlaylistId = null;
            stop();
        } else if (getPreviousAction().equals(action)) {
            pendingPlaylistId = null;
            // A track starts only when the playlist moved its index.
            if ((playlist != null) && (playlist.previous())) {
                startTrack(playlist.getCurrentIndex());
            }
        } else if (getNextAction().equals(action)) {
            pendingPlaylistId = null;
            if ((playlist != null) && (playlist.next(Playlist.AdvanceType.MANUAL))) {
                startTrack(playlist.getCurrentIndex());
            }
        }
        // START only binds
        return START_NOT_STICKY;
    }

    // Hands over a playlist the playlist manager has loaded, on its worker thread
    public static void onPlaylistLoaded(final Playlist loaded) {
        // instance is read once, as the main thread may clear it meanwhile.
        final AudioService service = instance;
        if ((service != null) && (loaded != null)) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Play a download-and-play request that waited for this playlist
                    if ((service.pendingPlaylistId != null) && (service.pendingPlaylistId.equals(loaded.id))) {
                        service.pendingPlaylistId = null;
                        service.setPlaylist(loaded);
                        // The playlist is set before play, as play and findTrack use it. A pending
                        // index of -1 plays its current or first track.
                        service.play(findTrack(loaded, service.pendingTrackIndex, service.pendingTitle));
                    }
                }
            });
        }
    }

    // Hands over a playlist the playlist manager has expanded, on its worker thread
    public static void onPlaylistExpanded(final Playlist expanded) {
        final AudioService service = instance;
        if ((service != null) && (expanded != null)) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    Playlist old = service.playlist;
                    // This applies only to a new object for the playlist now held. A same-object
                    // hand-over keeps its order.
                    if ((old != null) && (old != expanded) && (old.isSamePlaylist(expanded))) {
                        // Keep the modes; setPlaylist keeps the playing track
                        expanded.repeatMode = old.repeatMode;
                        expanded.shuffleMode = old.shuffleMode;
                        if (expanded.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                            // This is shuffled before setPlaylist, so the playing track is looked
                            // up in the final order.
                            expanded.shuffle();
                        }
                        service.setPlaylist(expanded);
                    }
                }
            });
        }
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    // A new version of the playlist without a current track gets the one this service plays
    public void setPlaylist(Playlist playlist) {
        // Only a playlist with no current track and the same identity takes the index. The first
        // track with the same uri wins.
        if ((playlist != null) && (playlist.getCurrentIndex() == -1) && (currentItem != null) && (playlist.isSamePlaylist(this.playlist))) {
            for (int i = 0; i < playlist.size(); i++) {
                if (AudioItem.isSameItem(playlist.getItem(i), currentItem)) {
                    playlist.setCurrentIndex(i);
                    break;
                }
            }
        }
        this.playlist = playlist;
        if (playlist != null) {
            // The playlist mirrors the service's state for whoever reads it.
            playlist.playbackState = playbackState;
        }
    }

    // Whether a track starts once it is prepared
    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    // True when the current track is a live stream
    public boolean isStreaming() {
        return (currentItem != null) && (currentItem.type.isLiveStream());
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return (currentItem != null) && (currentItem.title != null) ? currentItem.title : "";
    }

    // Position in milliseconds, -1 when unknown
    public int getCurrentPosition() {
        // prepared is true only while player is set, as releasePlayer clears both.
        return prepared ? player.getCurrentPosition() : -1;
    }

    // Duration in milliseconds, -1 when unknown
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        if (prepared) {
            player.seekTo(ms);
            // This broadcasts the requested position; MediaPlayer finishes the seek later.
            broadcastManager.sendBroadcast(newBroadcast("POSITION_CHANGED").putExtra(EXTRA_PREFIX + "SEEK_POSITION", ms));
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // A pause while preparing clears playWhenReady, so the track then ends up Paused rather
        // than started.
        if (playWhenReady) {
            mp.start();
            setState(PlaybackState.Playing);
        } else {
            setState(PlaybackState.Paused);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Next track by the repeat mode: the same one, the first after the last, or none
        if ((playlist != null) && (playlist.next(Playlist.AdvanceType.AUTOMATIC))) {
            startTrack(playlist.getCurrentIndex());
        } else {
            // stop() also stops the service.
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // With MAX_RETRIES 2, a failing track is tried three times in all before failed().
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        if ((retryCount < MAX_RETRIES) && (playlist != null) && (playlist.getCurrentIndex() != -1)) {
            retryCount++;
            startItem(playlist.getCurrentIndex());
        } else {
            failed();
        }
        return true;
    }

    private void onPlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
        String title = intent.getStringExtra(EXTRA_PREFIX + "TITLE");
        String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
        // The playlist manager loads the playlist only when both an id and a load intent come and
        // the id is not the current playlist's. Otherwise the current playlist plays.
        if ((playlistId != null) && (loadIntent != null) && ((playlist == null) || (!playlistId.equals(playlist.id)))) {
            // Not our playlist: have the playlist manager load it; onPlaylistLoaded plays it
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            pendingTitle = title;
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // With the intent cancelled the request is dropped, and nothing plays.
                pendingPlaylistId = null;
            }
            return;
        }
        pendingPlaylistId = null;
        if (playlist != null) {
            // With no playlist, PLAY does nothing.
            play(findTrack(playlist, index, title));
        }
    }

    // The track at index, or, when a title is given and that track has another, the track
    // with that title (the playlist may have changed since the request was made)
    private static int findTrack(Playlist p, int index, String title) {
        AudioItem item = p.getItem(index);
        // Example: index 3 now holds "B", but the request's title "A" sits at index 5, so 5 plays.
        // With no match, the index is kept.
        if ((title != null) && ((item == null) || (!title.equals(item.title)))) {
            for (int i = 0; i < p.size(); i++) {
                if (title.equals(p.getItem(i).title)) {
                    return i;
                }
            }
        }
        return index;
    }

    // Plays the track at index, -1 for the current one; resumes it when it is loaded already
    private void play(int index) {
        if ((playlist == null) || (playlist.size() == 0)) {
            return;
        }
        if (index == -1) {
            // -1 means the current track, or the first when there is none.
            index = playlist.getCurrentIndex() != -1 ? playlist.getCurrentIndex() : 0;
        }
        playWhenReady = true;
        // When the same track is loaded already it resumes instead of reloading. A track still
        // preparing starts in onPrepared through playWhenReady.
        if ((player != null) && (AudioItem.isSameItem(currentItem, playlist.getItem(index)))) {
            playlist.setCurrentIndex(index);
            if ((prepared) && (playbackState != PlaybackState.Playing)) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        startItem(index);
    }

    // Starts a new track of the playlist from its beginning
    private void startTrack(int index) {
        retryCount = 0;
        playWhenReady = true;
        startItem(index);
    }

    private void startItem(int index) {
        // Releasing first clears prepared and stops the old player's callbacks before the new
        // track.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        // An index outside the playlist stops without an error broadcast.
        if (currentItem == null) {
            setState(PlaybackState.Stopped);
            return;
        }
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                // Asset uris are relative to the playlist's asset folder when it has one.
                String path = playlist.assetFolder != null ? playlist.assetFolder + "/" + currentItem.uri : currentItem.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // The player duplicates the descriptor, so ours can be closed as soon as
                    // setDataSource returns.
                    afd.close();
                }
            } else {
                player.setDataSource(getSource(currentItem));
            }
            // These broadcasts go out before prepareAsync, so listeners hear Preparing before the
            // state set in onPrepared.
            setState(PlaybackState.Preparing);
            broadcastManager.sendBroadcast(newBroadcast("TRACK_CHANGED"));
            broadcastManager.sendBroadcast(newBroadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText()));
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A missing asset or a bad source fails at once, without the retries onError gives.
            failed();
        }
    }

    // A downloaded file plays from the cache, anything else from its uri
    private String getSource(AudioItem item) {
        // The cache registered under CACHE_FILENAME, which is null until it has been loaded.
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
        // Only URL items are looked up. A cached item without a path falls back to its uri.
        if ((item.isDownloadable()) && (cache != null) && (cache.isCached(item.uri))) {
            String path = cache.getPath(item.uri);
            if ((path != null) && (path.length() > 0)) {
                return path;
            }
        }
        return item.uri;
    }

    private void pause() {
        playWhenReady = false;
        // Before the track is prepared, this only clears playWhenReady.
        if ((prepared) && (playbackState == PlaybackState.Playing)) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        playWhenReady = false;
        releasePlayer();
        setState(PlaybackState.Stopped);
        // stopSelf ends a started service; a service that is still bound lives on until it is
        // unbound.
        stopSelf();
    }

    // Stops after a track could not be played and tells why
    private void failed() {
        // Unlike stop(), this leaves the service running.
        String title = getNowPlayingText();
        playWhenReady = false;
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcastManager.sendBroadcast(newBroadcast("ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.error_playing_track, title)));
    }

    private void releasePlayer() {
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            playlist.playbackState = state;
        }
        // Every state change is broadcast, repeats included.
        broadcastManager.sendBroadcast(newBroadcast("STATE_CHANGED").putExtra(EXTRA_PREFIX + "STATE", state.name()));
    }

    private static Intent newBroadcast(String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
