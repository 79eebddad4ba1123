/*
 * Shows one playlist of audio tracks in a RecyclerView with transport controls, and drives
 * playback through a bound AudioService and downloads through a bound AudioCacheService. The
 * playlist is either built at once from four resource arrays or loaded, expanded and saved by a
 * playlist manager service, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. onStart binds both services and registers three receivers, and onStop
 * saves the playlist, unbinds and unregisters them, so these fields are only live between those
 * two calls. The service connections reconcile the activity's playlist with the one the player
 * service holds, and CacheSyncTask then brings each item's cache state in line with storage and
 * playback. Context menu entries set a track as ringtone, notification or alarm sound after
 * storage and write-settings permission checks, share it, or show a track info dialog filled by
 * asynchronous metadata loaders.
 */
package com.torlaro.songs.ikhits;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Activity that is its own click, item click and context menu listener; updatePlaylistAdapter
 * passes this instance three times into the PlaylistAdapter, so list taps and long presses come
 * back to onItemClick and onCreateItemContextMenu.
 */
public class Audio573050 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    // Context menu groups
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * Group ids pick the action in onContextItemSelected, while each menu entry's item id carries
     * the playlist index of the track, so one group id serves every row. onCreateItemContextMenu
     * adds entries from the track info, ringtone, notification, alarm and share groups.
     */
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_RESUME = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET = 18;
    private static final int MENU_GROUP_DELETE = 19;

    // Dialogs
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed dialog ids: showing DIALOG_GETTING_TRACK_INFO makes onPrepareDialog start a metadata
     * loader for pendingTrackItem, and the loader's result fills the trackInfo strings that
     * DIALOG_TRACK_INFO then displays.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Permission request codes
    private static final int RINGTONE_REQUEST_CODE = 1;
    private static final int NOTIFICATION_SOUND_REQUEST_CODE = 2;
    private static final int ALARM_SOUND_REQUEST_CODE = 3;
    /**
     * The three sound codes serve both as runtime permission request codes and as the sound kind
     * kept in pendingRequestCode; REQUEST_WRITE_SETTINGS is the code the system write-settings
     * screen reports back to onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static boolean enabledByDefault = true;
    /**
     * Shared helper whose only use here is isParentReachable.
     */
    private static AndromoActivity.Helper andromoHelper = new AndromoActivity.Helper();
    // When we show track info
    int trackInfoScrollY;
    /**
     * These strings are filled by showTrackInfo or by the local metadata callback, read by
     * onPrepareDialog and updateTrackInfoViews, and saved and restored under matching keys in
     * onSaveInstanceState and onCreate; a null or empty string hides its section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // The track we're getting info on, if any
    AudioItem pendingTrackItem;
    // Pending loader
    LoaderTask pendingLoader;
    // Last stream address whose metadata could not be read
    volatile String lastBadHtml;
    /**
     * Obtained in onCreate; onStart registers the three receivers on it and onStop unregisters
     * them, so every broadcast handled here is app-local.
     */
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Set by cacheConnectionListener when the cache service connects and cleared on disconnect and
     * in onStop; onStart binds the cache only while this is false.
     */
    private boolean cacheBound;
    /**
     * Last text given to setTrackTitle. Other code compares it with the no_track string to decide
     * whether a stopped player should clear the title, and it is saved as StatusText so the title
     * survives recreation.
     */
    private String statusText;
    /**
     * True when Playlist.isExpandable reports the playlist must come from the playlist manager
     * rather than resource arrays; onStop and onRestart only save, load or expand when it is set.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the player service exist; onCreate
     * clears it, and onServiceConnected and updatePlaylistAdapter clear it after acting on it, so
     * it fires at most once.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * Set when showRefreshAction runs before the options menu has created refreshMenuItem;
     * onCreateOptionsMenu then replays the show, so a refresh that starts early still gets its
     * indicator.
     */
    private boolean startProgressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true for expandable
     * playlists and is saved across recreation.
     */
    private boolean needRefreshAction;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Index of this class in the activity_000_classes array, found in onCreate; stays -1 when no
     * entry matches, and is passed to ActivityTitles.getTitle for the fallback share text.
     */
    int activityIndex = -1;
    /**
     * Together with pendingTrackIndex this remembers a ringtone, notification or alarm request
     * across the permission dialogs; -1 in either field means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Created anew each time the cache service connects and cancelled and dropped in onStop, so a
     * sync never outlives the visible activity.
     */
    private CacheSyncTask cacheSyncTask;
    private PlayerType playerType = PlayerType.STREAM;
    private Playlist playlist;
    private Toast toast = null;
    private AudioCacheApi cacheConnection;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private int toolbarColor;
    /**
     * Overwritten by applyThemeColors, which runs at the end of onCreate and again from
     * onToolbarSwatchReady; the indicators and control tints read these two colours.
     */
    private int activeColor = -0x20000001;
    private int inactiveColor = -0x20000001;
    private boolean serviceBound = false;
    /**
     * serviceBindRequested becomes true as soon as bindService is called and serviceBound only
     * when the connection arrives; onStart binds only when both are false, which keeps a second
     * bind from being issued while the first is still pending.
     */
    private boolean serviceBindRequested = false;
    /**
     * Each flag gates both the adding of its context menu entry and the handling of that entry in
     * onContextItemSelected; shareButtonEnabled instead decides whether the toolbar share button
     * is kept.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuItemEnabled = true;
    private boolean shareButtonEnabled = true;
    /**
     * Phase of the blinking current-time view; each blink tick reads it and then flips it.
     */
    private boolean titleBlinkVisible = false;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    boolean showingTrackInfo;
    /**
     * The options menu's refresh item, or null before the menu exists or when the menu dropped it;
     * showRefreshAction and hideRefreshAction only touch the menu through this field.
     */
    private MenuItem refreshMenuItem;
    /**
     * Created with the activity on the main thread, so runnables posted here from loader callbacks
     * run on the UI thread where dialogs and views may be changed.
     */
    private final Handler handler = new Handler();
    /**
     * The inflated body of the track info dialog, kept so onPrepareDialog, updateTrackInfoViews
     * and onSaveInstanceState can reach its text views and scroll view.
     */
    private View trackInfoView;
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; it takes precedence over
     * autoPlayPending and is reset to -1 once used.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * On connect the service's playlist is reconciled with ours: an empty service gets our
     * playlist, a service holding the same playlist hands us its instance so the list shows its
     * live state, and a service playing some other playlist is left alone. Pending auto play runs
     * only after that.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            // The controls are redrawn before reconciliation, so they first show the service's
            // state as compared with the playlist built in onCreate.
            updatePlayerUi();

            // Blink the time while paused
            if ((audioService != null) && (isPlayingCurrentPlaylist())) {
                // No state broadcast arrives for a pause that happened while unbound, so the
                // paused blink is restarted here from the service's current state.
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    startTitleBlink();
                }
            }

            // Restore the playlist from our service, if it has changed
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // An empty or missing service playlist is filled with ours without starting
                    // playback; retryCount is reset alongside, as everywhere the activity hands a
                    // playlist to the service.
                    if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        audioService.setPlayWhenReady(false);
                    } else if (playlist.isSamePlaylist(servicePlaylist)) {
                        // The service's instance replaces ours so current index and playback state
                        // come from the player, and the adapter is switched to that same instance.
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setPlayWhenReady(false);
                        PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // An explicit track from the intent wins over the generic pending request for
                    // track 0; both are cleared so the auto play happens once.
                    if (autoPlayTrackIndex >= 0) {
                        playTrack(autoPlayTrackIndex);
                        autoPlayTrackIndex = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
            // Indicators are refreshed from getShuffleMode and getRepeatMode, which read the saved
            // preferences before the playlist or service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    /**
     * On connect the cache service is switched to this activity's cache file, an activity-specific
     * cache file is merged in, and a CacheSyncTask is started to align item states with storage.
     */
    private ServiceConnection cacheConnectionListener = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceReference.get();
            cacheBound = true;

            // Activate our desired cache, saving the previous cache
            String cacheFilename = "audio_cache.dat";
            if (cacheFilename.length() > 0) {
                // Three cases: with no cache map the file is activated directly; with a map but no
                // current filename it is activated with true; with a map under another filename,
                // that map is stored under its old name and saved before the new file is
                // activated. A map already on this filename is left alone.
                if (audioCacheService.cacheMap != null) {
                    if (!cacheFilename.equals(audioCacheService.currentFilename)) {
                        if ((audioCacheService.currentFilename == null) || (audioCacheService.currentFilename.length() <= 0)) {
                            audioCacheService.activateCache(cacheFilename, true);
                        } else {
                            AudioCacheService.putCache(audioCacheService.currentFilename, audioCacheService.cacheMap);
                            audioCacheService.saveCache(audioCacheService.currentFilename);
                            audioCacheService.activateCache(cacheFilename, false);
                        }
                    }
                } else {
                    audioCacheService.activateCache(cacheFilename, false);
                }
            }

            // Load and merge any activity-specific cache
            String activityCacheFilename = "Audio573050_cache.dat";
            // The merge runs in AudioCacheLoader with MERGE_AND_DELETE set, and is skipped when
            // the file was marked not found or is already the active cache.
            if ((activityCacheFilename.length() > 0) && (!AudioCacheService.isMarkedNotFound(audioCacheService, activityCacheFilename)) && (!activityCacheFilename.equals(audioCacheService.currentFilename))) {
                Intent loaderIntent = new Intent(audioCacheService, AudioCacheLoader.class);
                loaderIntent.putExtra("com.melodyapps.songs.ikhits.extra.FILENAME", activityCacheFilename);
                loaderIntent.putExtra("com.melodyapps.songs.ikhits.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(loaderIntent);
            }

            // Synchronize the cache state of the playlist items
            cacheSyncTask = new CacheSyncTask();
            // The task reads the activity through this field in doInBackground and onPostExecute,
            // so it must be set before execute.
            cacheSyncTask.activity = Audio573050.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The bound flag is cleared while audioCacheService keeps its last reference; the code
            // that uses the cache checks that field for null, not this flag.
            cacheBound = false;
            cacheConnection = null;
        }
    };

    // Blinks the current time while paused
    private BlinkHelper titleBlinker = new BlinkHelper(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the current-time view; starting with titleBlinkVisible false, the
            // first tick hides the time and the next shows it again. Nothing happens while the
            // view has not been looked up yet.
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    // Updates the playback position once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            SeekBar sb;
            String text;
            if (audioService == null) {
                // Not connected
            } else if ((sb = seekBar) == null) {
                // Can occur as queued progress requests arrive after activity becomes invisible
            } else {
                // Show playback position
                int pos = audioService.getCurrentPosition();
                // A position of -1 shows 0:00; any other value is shown through
                // TimeFormatter.formatTime, and the seek bar takes the same value.
                if (pos != -1) {
                    sb.setProgress(pos);
                    text = TimeFormatter.formatTime(pos);
                    setCurrentTime(text);
                } else {
                    sb.setProgress(pos);
                    text = "0:00";
                    setCurrentTime(text);
                }

                // If playing, queue next position query
                if (audioService.isPlaying()) {
                    // The runnable reposts itself once a second only while the service reports
                    // playing, so pausing or stopping ends the chain without explicit cancelling.
                    sb.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the event name by lowercasing the type and adding a suffix: "Audio" becomes "audio",
     * giving "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player control buttons by view id; every player action goes to the service as an
     * intent built from the service's own action string and class, so it reaches whatever
     * AudioService subclass is bound.
     */
    @Override
    public void onClick(View view) {
        // Null guard on the clicked view.
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // Play hands our playlist to the service and starts it at the playlist's current
            // index, or 0 when there is no playlist; nothing happens until the service is
            // connected.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                service.putExtra("com.torlaro.songs.ikhits.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                service.putExtra("com.torlaro.songs.ikhits.extra.PLAYER_TYPE", 0);
                startService(service);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // Previous and next go to the service only when it plays this playlist; otherwise only
            // the local cursor moves and the list is redrawn so the selected row changes, and with
            // no playlist a toast says so.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                // MANUAL marks this as a user step rather than an automatic advance at track end.
                playlist.next(Playlist.AdvanceType.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on, so a click from such a mode turns
            // shuffle off.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
            // naming the new mode.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    // ItemClickListener implementation
    @Override
    public final void onItemClick(int activeItemIndex) {
        // Negative positions are ignored; any other index goes to playTrack, which checks it
        // against the adapter.
        if (activeItemIndex < 0) {
            return;
        }

        // Play item
        playTrack(activeItemIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    // ContextMenuListener implementation
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int activeItemIndex) {
        // The menu is built only for a valid index of a loaded playlist; a null item still gets
        // the sound and share entries under a generic header, but no track info entry.
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(activeItemIndex)) {
            return;
        }
        AudioItem selectedItem = playlist.getItem(activeItemIndex);
        if (selectedItem == null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        } else {
            menu.setHeaderTitle(selectedItem.title);
            menu.add(MENU_GROUP_TRACK_INFO, activeItemIndex, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        // The ringtone entry also needs hasTelephony, which counts a device without a
        // TelephonyManager as having telephony.
        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(MENU_GROUP_RINGTONE, activeItemIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(MENU_GROUP_NOTIFICATION_SOUND, activeItemIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(MENU_GROUP_ALARM_SOUND, activeItemIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuItemEnabled) {
            menu.add(MENU_GROUP_SHARE, activeItemIndex, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist index written by onCreateItemContextMenu; an id of -1 is
        // passed to the base class.
        final int activeItemIndex = item.getItemId();
        if (activeItemIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch(item.getGroupId()) {
            // The three sound entries share one flow: with write-settings access the storage
            // permission path starts at once, otherwise the user is first sent to the system
            // settings screen and onActivityResult resumes with the remembered request.
            case MENU_GROUP_RINGTONE:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(RINGTONE_REQUEST_CODE, activeItemIndex);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_REQUEST_CODE, activeItemIndex);
                    }
                }
                break;

            case MENU_GROUP_NOTIFICATION_SOUND:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(NOTIFICATION_SOUND_REQUEST_CODE, activeItemIndex);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_SOUND_REQUEST_CODE, activeItemIndex);
                    }
                }
                break;

            case MENU_GROUP_ALARM_SOUND:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(ALARM_SOUND_REQUEST_CODE, activeItemIndex);
                    } else {
                        requestWriteSettingsPermission(ALARM_SOUND_REQUEST_CODE, activeItemIndex);
                    }
                }
                break;

            // pendingTrackItem has to be set before showDialog, because onPrepareDialog reads it
            // to decide which loader to start.
            case MENU_GROUP_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(activeItemIndex);
                    if (selectedItem != null) {
                        pendingTrackItem = selectedItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }

            // Play and resume both restart the chosen track through playTrack.
            case MENU_GROUP_PLAY:
            case MENU_GROUP_RESUME:
                playTrack(activeItemIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the service plays this playlist and the chosen row is
            // the current track; otherwise the entry does nothing.
            case MENU_GROUP_PAUSE: {
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(activeItemIndex)) {
                    audioService.retryCount = 0;
                    audioService.setPlayWhenReady(false);
                    Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(service);
                }
                break;
            }

            case MENU_GROUP_STOP: {
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(activeItemIndex)) {
                    audioService.retryCount = 0;
                    audioService.setPlayWhenReady(false);
                    Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(service);
                }
                break;
            }

            // Reset rewinds the current track in the service and clears its stored progress; for
            // any other row only the stored progress is cleared. The list is redrawn only when one
            // of those happened, so with no cache service and a non-current row nothing changes.
            case MENU_GROUP_RESET: {
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(activeItemIndex)) {
                        audioService.retryCount = 0;
                        audioService.setPlayWhenReady(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(activeItemIndex), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(activeItemIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Download applies only to downloadable items that are not live streams. Without a
            // bound cache service the request goes as an intent that also starts
            // AudioCacheService; with one, the service is called directly.
            case MENU_GROUP_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(activeItemIndex);
                    if (selectedItem != null) {
                        if (selectedItem.isDownloadable()) {
                            if (!selectedItem.type.isLiveStream()) {
                                if (audioCacheService == null) {
                                    Intent pendingIntent = new Intent("com.melodyapps.songs.ikhits.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    pendingIntent.putExtra("com.melodyapps.songs.ikhits.extra.FROM_URI", selectedItem.uri);
                                    pendingIntent.putExtra("com.melodyapps.songs.ikhits.extra.AUTOPLAY", false);
                                    startService(pendingIntent);
                                } else {
                                    audioCacheService.download(selectedItem.uri);
                                }
                            }
                        }
                    }
                }
                break;
            }

            // Cancelling only sends the FileDownloader cancel intent while the item is queued or
            // downloading; the intent carries the URI, the current time and the active cache
            // filename.
            case MENU_GROUP_CANCEL: {
                // Cancel queued or in-progress download
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem selectedItem = playlist.getItem(activeItemIndex);
                    if (selectedItem != null) {
                        AudioCacheService cache = audioCacheService;
                        String uri = selectedItem.uri;
                        if ((cache.cacheMap != null) && (uri != null) && (uri.length() > 0)) {
                            CacheItem.CacheState state = cache.cacheMap.getState(uri);
                            if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING)) {
                                Intent cancelIntent = new Intent("com.melodyapps.songs.ikhits.FileDownloader.action.CANCEL", null, cache.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.melodyapps.songs.ikhits.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.melodyapps.songs.ikhits.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.melodyapps.songs.ikhits.extra.AUDIO_CACHE_FILENAME", cache.currentFilename);
                                cache.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            }

            // Delete follows the same split: an intent when the cache service is not bound, a
            // direct call otherwise.
            case MENU_GROUP_DELETE: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(activeItemIndex);
                    if (selectedItem != null) {
                        if (audioCacheService == null) {
                            Intent pendingIntent = new Intent("com.melodyapps.songs.ikhits.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            pendingIntent.putExtra("com.melodyapps.songs.ikhits.extra.FROM_URI", selectedItem.uri);
                            startService(pendingIntent);
                        } else {
                            audioCacheService.deleteItem(selectedItem.uri);
                        }
                    }
                }
                break;
            }

            // Download-and-play wraps a play intent for this track in a PendingIntent handed to
            // the cache service for use after the download. The play intent carries its own
            // PendingIntent that reloads this playlist, so the player can rebuild it. Each
            // PendingIntent gets a fresh IdGenerator request code so it is not merged with an
            // earlier one for the same target.
            case MENU_GROUP_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(activeItemIndex);
                    if ((selectedItem != null) && (selectedItem.isDownloadable()) && (!selectedItem.type.isLiveStream())) {
                        int intentId = IdGenerator.nextId();

                        // Set up intent for playback once the download is done
                        String title = selectedItem.title;
                        Intent srcPlayIntent = new Intent("com.torlaro.songs.ikhits.audio.action.PLAY", null, this, AudioService.class);
                        srcPlayIntent.putExtra("com.torlaro.songs.ikhits.extra.TRACK_INDEX", activeItemIndex);
                        srcPlayIntent.putExtra("com.torlaro.songs.ikhits.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            srcPlayIntent.putExtra("com.torlaro.songs.ikhits.extra.PLAYLIST_ID", playlist.id);
                        }
                        srcPlayIntent.putExtra("com.torlaro.songs.ikhits.extra.PLAYLIST_MANAGER_PREFIX", Audio573050_PlaylistManager.getPrefix());
                        if ((title != null) && (!title.isEmpty())) {
                            srcPlayIntent.putExtra("com.torlaro.songs.ikhits.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio573050_PlaylistManager.createLoadIntent(this, "Audio573050_playlist.json");
                        srcPlayIntent.putExtra("com.torlaro.songs.ikhits.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent pi = PendingIntent.getService(this, intentId, srcPlayIntent, 0);
                        // A null PendingIntent means no play request can be handed over, so the
                        // download is not started and a toast is shown.
                        if (pi == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        } else {
                            if (audioCacheService == null) {
                                Intent pendingIntent = new Intent("com.melodyapps.songs.ikhits.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                pendingIntent.putExtra("com.melodyapps.songs.ikhits.extra.FROM_URI", selectedItem.uri);
                                pendingIntent.putExtra("com.melodyapps.songs.ikhits.extra.AUTOPLAY", true);
                                pendingIntent.putExtra("com.melodyapps.songs.ikhits.extra.AUTOPLAY_INTENT", pi);
                                startService(pendingIntent);
                            } else {
                                // The direct call passes the same PendingIntent that the intent
                                // path puts under AUTOPLAY_INTENT.
                                audioCacheService.download(selectedItem.uri, false, true, pi);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;
            }

            // The share text comes from buildListeningText for the chosen row; if that is empty,
            // the activity title is used instead, and the chooser opens only when an intent was
            // built.
            case MENU_GROUP_SHARE: {
                if (shareMenuItemEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(activeItemIndex);
                        if (selectedItem != null) {
                            String text = buildListeningText(selectedItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }

            // Unknown groups go to the base class; every handled group returns true, including
            // those whose guards did nothing.
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Setup order matters: controls and list view are created before the playlist, because
     * updatePlaylistAdapter and setTrackTitle need them, and restored state is read before
     * loading, because it changes the accepted playlist age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set activity title
        setToolbarTitle(R.string.Audio573050_activity_title);

        // Initialize player controls
        ViewStub player = findViewById(R.id.music_controls);
        if (player != null) {
            player.setLayoutResource(R.layout.music_controls);
            // The inflated controls keep the ids from their own layout.
            player.setInflatedId(View.NO_ID);
            if (player.inflate() == null) {
                player.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are kept in fields because updatePlayPauseButtons toggles
        // their visibility on every state change.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imgButton;
        imgButton = findViewById(R.id.prev); if (imgButton != null) {
            imgButton.setOnClickListener(this);
        }
        imgButton = findViewById(R.id.next); if (imgButton != null) {
            imgButton.setOnClickListener(this);
        }
        imgButton = findViewById(R.id.indicator_shuffle); if (imgButton != null) {
            imgButton.setOnClickListener(this);
        }
        imgButton = findViewById(R.id.indicator_repeat); if (imgButton != null) {
            imgButton.setOnClickListener(this);
        }

        // Create recycler view
        recyclerView = findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of itself when adapter contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get our activity index
        if (activityIndex == -1) {
            // Finds this class in the configured class list, whose entries are relative to the
            // package: with package p and entry Audio573050, the match is p.Audio573050 and
            // activityIndex becomes its position in the array.
            String[] activityNames = getResources().getStringArray(R.array.activity_000_classes);
            String myName = getClass().getName();
            String prefix = getPackageName() + ".";
            activityIndex = -1;
            int index = 0;
            for (String activityName : activityNames) {
                if (myName.equals(prefix + activityName)) {
                    activityIndex = index;
                    break;
                }
                index++;
            }
        }

        // Restore state
        boolean oldShowingTrackInfo = false;
        // A restored pendingTrackItem means the progress dialog was up, so it counts as showing
        // track info for the playlist load below.
        if (savedInstanceState != null) {
            showingTrackInfo = oldShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                oldShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once, before any service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Handle any intents
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is consumed when the service connects or the adapter gets its
            // playlist, whichever finds both present.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Auto play of track 0 is never requested from onCreate itself.
        autoPlayPending = false;

        // Load playlist
        if (!Audio573050_PlaylistManager.isLoadingOrExpanding(this)) {
            // With the manager idle, an expandable playlist is loaded from the saved file with an
            // age limit of 1000*60*60*24 = 86,400,000 ms (one day), or with 0 (no age limit) while
            // track info is shown or being fetched; otherwise the playlist is built at once from
            // the four track resource arrays.
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist((showingTrackInfo || oldShowingTrackInfo) ? 0 : (1000L * 60 * 60 * 24));
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio573050/playlist_0";
                builder.source = Playlist.PlaylistBuilder.BuilderSourceFlag.RESOURCE_ARRAYS;
                Resources res = getResources();
                builder.setTracks(res.getStringArray(R.array.Audio573050_track_files), res.getStringArray(R.array.Audio573050_track_titles), res.getStringArray(R.array.Audio573050_track_descriptions), res.getStringArray(R.array.Audio573050_track_types));
                builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                updatePlaylistAdapter();
            }
        } else {
            // When the manager is already loading or expanding, the result comes later by
            // broadcast; only a fresh launch recomputes the expandable flags, and a running
            // expansion shows the refresh indicator.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio573050_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Set up audio volume keys
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Enable display of ads
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));

        // Initialize display rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The display may be missing, in which case displayRotation stays -1.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Apply theme colors
        applyThemeColors(Color.WHITE);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // A delayed ad load repeats the content ad request into the same container.
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the options menu, then keeps or drops the share button and the refresh item
        // according to the flags.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Handle share button
        if (shareButtonEnabled) {
            // Add always-visible share button
            MenuItem shareButton = menu.findItem(R.id.share);
            if (shareButton != null) {
                shareButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                // Set share icon
                if (shareButton != null) {
                    shareButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareButton.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // If playlist is expandable
        if (needRefreshAction) {
            // Get our visual refresh button
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A refresh that started before the menu existed is shown now that refreshMenuItem is
            // set.
            if (startProgressPending) {
                showRefreshAction();
            }
        } else {
            // Clearing the field makes showRefreshAction only set the pending flag and
            // hideRefreshAction only clear it.
            refreshMenuItem = null;

            // Remove visual refresh button, if present
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds the two managed dialogs once; the track info view is kept in trackInfoView so
        // onPrepareDialog can fill it on each show, and both closing paths clear showingTrackInfo.
        Dialog dialog = null;
        switch(id) {
            case DIALOG_TRACK_INFO:
                // Load view
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // Show dialog
                dialog = new android.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // Close dialog
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            // Close dialog
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Cancelling the progress dialog cancels the running loader and removes the
                // dialog, so the next request builds a fresh one; nothing is cleaned up when no
                // loader is recorded.
                ProgressDialog pd = new ProgressDialog(this);

                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingLoader != null) {
                            pendingLoader.cancel(true);
                            pendingLoader = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = pd;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before every show of a managed dialog: for track info it copies the stored strings
        // into the views, and for the progress dialog it starts the matching metadata loader.
        super.onPrepareDialog(id, dialog);

        // Handler for each dialog type
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Nothing is filled while showingTrackInfo is false, so a dialog closed by the
                // user is not refreshed.
                if (!showingTrackInfo) {
                    break;
                }

                View v = trackInfoView;
                if (v == null) {
                    break;
                }

                // Update view
                TextView title = v.findViewById(R.id.title_text);
                if (title != null) {
                    // A null or empty title shows the track_has_no_title text.
                    title.setText((trackInfoTitle == null) || (trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : trackInfoTitle);
                }

                View artistHeading = v.findViewById(R.id.artist_heading);
                View artistLine = v.findViewById(R.id.artist_line);
                TextView artist = v.findViewById(R.id.artist_text);
                // Each section's heading, rule line and text are shown together when the string
                // has content and hidden with GONE otherwise; album, year, stream and description
                // below follow the same pattern.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }

                View albumHeading = v.findViewById(R.id.album_heading);
                View albumLine = v.findViewById(R.id.album_line);
                TextView album = v.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }

                View yearHeading = v.findViewById(R.id.year_heading);
                View yearLine = v.findViewById(R.id.year_line);
                TextView year = v.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = v.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = v.findViewById(R.id.shoutcast_line);
                TextView shoutcastContent = v.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastContent != null) {
                        shoutcastContent.setText(trackInfoShoutcast);
                        shoutcastContent.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastContent != null) {
                        shoutcastContent.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = v.findViewById(R.id.description_heading);
                View descriptionLine = v.findViewById(R.id.description_line);
                TextView description = v.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);

                        // Restore scroll position
                        final ScrollView scrollView = v.findViewById(R.id.scrollview);
                        // Scrolling is posted so it runs on the UI thread after this preparation
                        // returns, restoring the offset saved by onSaveInstanceState.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Picks the loader by source: live streams use StreamInfoLoader, asset items use
                // AssetInfoLoader on an asset descriptor, and other items use LocalInfoLoader on
                // the URI. Each branch returns, so the toast at the end runs only when no item is
                // pending.
                final AudioItem selectedTrackItem = pendingTrackItem;
                if (selectedTrackItem != null) {
                    if (selectedTrackItem.type.isLiveStream()) {
                        // Shoutcast track info
                        if (isNewHtml(selectedTrackItem.uri)) {
                            // A stream whose URI equals lastBadHtml skips the network request and
                            // is shown with empty metadata below.
                            pendingTrackItem = selectedTrackItem;
                            StreamInfoLoader loader = new StreamInfoLoader(new LoadStreamInfoListener() {
                                @Override
                                public void onLoadStreamInfoSuccess(ShoutcastMetadata result) {
                                    showTrackInfo(selectedTrackItem, result);
                                }

                                @Override
                                public void onLoadStreamInfoError(ShoutcastMetadata result) {
                                    // A failed read records this URI in lastBadHtml, so the next
                                    // request for the same stream does not fetch again; both
                                    // outcomes still open the info dialog.
                                    lastBadHtml = selectedTrackItem.uri;
                                    showTrackInfo(selectedTrackItem, result);
                                }
                            });
                            pendingLoader = loader;
                            loader.execute(new String[] { selectedTrackItem.uri });
                            return;
                        }

                        // No shoutcast data
                        showTrackInfo(selectedTrackItem, ShoutcastMetadata.empty());
                        // Live streams return here so the file-based loaders below never see them.
                        return;
                    }

                    // Static file track info
                    pendingTrackItem = selectedTrackItem;
                    // Both callbacks clear the pending loader and item and then post to handler,
                    // so dialog work happens on the UI thread whichever thread reports the result.
                    LoadLocalInfoListener callback = new LoadLocalInfoListener() {
                        @Override
                        public void onLoadLocalInfoSuccess(AudioItem itemResult, final TrackInfo trackInfo) {
                            pendingLoader = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        String lf = System.getProperty("line.separator");
                                        // Without tag data only the item title is used. With a tag
                                        // title the two are joined by two line separators, so item
                                        // "Song" with tag title "Live" becomes Song, a blank line,
                                        // then Live.
                                        if (trackInfo == null) {
                                            trackInfoTitle = selectedTrackItem.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                        } else {
                                            if (trackInfo.getTitle().length() > 0) {
                                                trackInfoTitle = selectedTrackItem.title + lf + lf + trackInfo.getTitle();
                                            } else {
                                                trackInfoTitle = selectedTrackItem.title;
                                            }
                                            trackInfoArtist = trackInfo.getArtist();
                                            trackInfoAlbum = trackInfo.getAlbum();
                                            trackInfoYear = trackInfo.getYear();
                                        }
                                        // File tracks have no stream data, and the description
                                        // comes from the playlist item rather than the tags; the
                                        // scroll offset restarts at the top.
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = selectedTrackItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onLoadLocalInfoError(AudioItem itemResult) {
                            pendingLoader = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        Toast.makeText(Audio573050.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    };
                    // Asset paths are prefixed by the playlist's asset folder when it is
                    // non-empty: folder music and URI a.mp3 give music/a.mp3, while a null or
                    // empty folder leaves a.mp3.
                    if (selectedTrackItem.isAsset()) {
                        // Load uri from assets folder
                        AssetInfoLoader loader = new AssetInfoLoader(callback);
                        pendingLoader = loader;
                        try {
                            String path = selectedTrackItem.uri;
                            String folder = playlist.assetFolder;
                            String assetPath = ((folder != null) && !"".equals(folder)) ? folder + "/" + path : path;
                            // openFd throws IOException for a missing asset; the catch below does
                            // the same cleanup and error toast as the error callback.
                            loader.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                        } catch (IOException ioEx) {
                            // File not found
                            ioEx.printStackTrace();
                            pendingLoader = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        Toast.makeText(Audio573050.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                        return;
                    }

                    // Try to load from local file
                    LocalInfoLoader loader = new LocalInfoLoader(callback);
                    // The loader is recorded before execute so cancelling the dialog or destroying
                    // the activity can cancel it.
                    pendingLoader = loader;
                    loader.execute(new String[] { selectedTrackItem.uri });
                    return;
                }
                // No pending item, for example after a cancel, ends in an error toast and removal
                // of the progress dialog.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(Audio573050.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        // A running metadata loader is cancelled so its callback does not reach a destroyed
        // activity; the service reference is dropped as well.
        if (pendingLoader != null) {
            pendingLoader.cancel(true);
            pendingLoader = null;
        }
        pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles options menu items; items marked unhandled are passed to the base class as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Scrolls to the current track only when the playlist has a valid current index;
                // otherwise a toast says there is no current track.
                if ((playlist != null) && (playlist.isValidIndex(playlist.getCurrentIndex()))) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.share: {
                String text = "";
                // If we have current player state, share that
                if ((audioService != null) && (audioService.isPrepared())) {
                    String itemTitle = audioService.getNowPlayingText();
                    if ((itemTitle != null) && (itemTitle.length() > 0) && (!itemTitle.equals(getString(R.string.no_track)))) {
                        text = getString(R.string.listening_to, itemTitle);
                    }

                    // Also share the track URI, if we have one
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.hasShareableUri())) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        text = buildListeningText(playlist.getCurrentItem());
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                break;
            }

            // The list position is saved before expanding, so updatePlaylistAdapter can scroll
            // back once the expanded playlist arrives.
            case R.id.refresh:
                // Expandable/downloadable playlist
                saveListState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(service);
                }
                break;

            case R.id.shuffle_mode_on:
                // The shuffle items change the mode but report unhandled, so the base class also
                // receives them.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                // Repeat items count as handled only when a playlist exists; without one the mode
                // is not changed and the base class gets the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            default:
                handled = false;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Checks the submenu entry matching the current modes before the menu opens; any shuffle mode
     * other than SEQUENTIAL checks shuffle on, and an unexpected repeat mode falls through to the
     * OFF entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shuffle mode
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem item;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                switch (shuffleMode) {
                    case SEQUENTIAL:
                        item = shuffleSubMenu.findItem(R.id.shuffle_mode_off);
                        if (item != null) {
                            item.setChecked(true);
                        }
                        break;

                    default:
                        item = shuffleSubMenu.findItem(R.id.shuffle_mode_on);
                        if (item != null) {
                            item.setChecked(true);
                        }
                        break;
                }
            }
        }

        // Repeat mode
        MenuItem playModeMenu = menu.findItem(R.id.repeat_mode);
        if (playModeMenu != null) {
            SubMenu playModeSubMenu = playModeMenu.getSubMenu();
            if (playModeSubMenu != null) {
                MenuItem item;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = 0;
                switch (repeatMode) {
                    default:
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                item = playModeSubMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onPause() {
        // The scroll position and playlist state are written on every pause.
        super.onPause();

        // Save our current scroll position
        saveListState();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to an expandable playlist, an EXPANDED status reruns the expansion, and a
        // SAVED status reloads the file with the same one-day limit of 86,400,000 ms used in
        // onCreate.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistManagerStatus status = Audio573050_PlaylistManager.readStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistManagerStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // All three grants read pendingTrackIndex, stored by setSoundWithPermission before the
        // request, and both pending fields are cleared afterwards for every request code.
        switch (requestCode) {
            case RINGTONE_REQUEST_CODE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // The sound kind comes from the request code.
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case NOTIFICATION_SOUND_REQUEST_CODE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ALARM_SOUND_REQUEST_CODE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the settings screen: if write access is now granted and a request is
        // remembered, the sound flow resumes; if access is still denied the request is dropped.
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if ((pendingRequestCode == -1) || (pendingTrackIndex == -1)) {
                        // No operation pending
                        break;
                    }

                    // Reattempt function we were attempting
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marked when the activity is being recreated for a configuration change; onPause clears
        // the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            View view = trackInfoView;
            if (view != null) {
                View scrollView = view.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Get player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Connect to playlist player
        if ((!serviceBound) && (!serviceBindRequested)) {
            // The flag is set before bindService so a repeated onStart before the connection
            // arrives does not bind twice.
            serviceBindRequested = true;
            Intent service = new Intent("com.torlaro.songs.ikhits.audio.action.START", null, this, AudioService.class);
            service.putExtra("com.torlaro.songs.ikhits.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the player service when it is not running; the START action
            // and player type travel in the binding intent.
            bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Connect to audio cache
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnectionListener, Context.BIND_AUTO_CREATE);
        }

        // Set up intent filter for listening to intents from audio service via broadcasts
        if (audioServiceReceiver == null) {
            // The player service reports state, now-playing text, position, track changes and
            // errors through these local broadcasts.
            IntentFilter audioServiceFilter = new IntentFilter("com.torlaro.songs.ikhits.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.torlaro.songs.ikhits.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.torlaro.songs.ikhits.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.torlaro.songs.ikhits.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.torlaro.songs.ikhits.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        // Set up intent filter for listening to intents from SetRingtoneService via broadcasts
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneServiceFilter = new IntentFilter("com.torlaro.songs.ikhits.SetRingtoneService.RINGTONE_SET");
            setRingtoneServiceFilter.addAction("com.torlaro.songs.ikhits.SetRingtoneService.ERROR");
            setRingtoneServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneServiceFilter);
            }
        }

        // Set up intent filter for listening to intents from PlaylistManager via broadcasts
        if (playlistManagerReceiver == null) {
            // The playlist manager reports loaded, not loaded, saved, expanded and error results
            // through these actions.
            IntentFilter playlistManagerFilter = new IntentFilter("com.example.songs.ikhits.Audio573050.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.example.songs.ikhits.Audio573050.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.example.songs.ikhits.Audio573050.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.example.songs.ikhits.Audio573050.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.example.songs.ikhits.Audio573050.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // Initialize our UI with what we know about current player state
        updatePlayerUi();
    }

    @Override
    public void onStop() {
        // Tears down what onStart set up, after saving an expandable playlist and cancelling the
        // cache sync.
        super.onStop();

        // Save our playlist, unless it is being saved or expanded
        if (playlistExpandable) {
            // Saving is skipped while the manager is saving or expanding, so an unfinished
            // playlist is not written over the file.
            if (!Audio573050_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancel any pending cache sync
        if (cacheSyncTask != null) {
            // The sync task is cancelled because it works on the activity's playlist and service
            // fields.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Disconnect from music player service, also when the connection has not come yet
        if ((serviceBound) || (serviceBindRequested)) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Disconnect from audio cache, bound in every onStart
        unbindService(cacheConnectionListener);
        cacheBound = false;

        // Stop listening for intents from audio player
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Stop listening for intents from SetRingtoneService
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Stop listening for intents from PlaylistManager
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the cached views makes later calls look them up again, and a queued progress
        // update finds seekBar null and stops.
        titleView = null;
        seekBar = null;

        // Hide visual refresh button if present
        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies the layout that holds the music controls stub, the recycler and the ad
        // container.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * Whether the parent screen can be reached, as decided by the shared helper for the material
     * style.
     */
    @Override
    protected boolean isParentReachable() { return Audio573050.andromoHelper.isParentReachable(this, "material"); }

    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Title used for analytics, the same string resource as the toolbar title.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio573050_activity_title);
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int toolbarSwatchColorShouldBe) {
        // A swatch colour of -1 means none, so the controls keep their background;
        // applyThemeColors runs in both cases.
        if (toolbarSwatchColor != -1) {
            toolbarColor = toolbarSwatchColor;

            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(toolbarSwatchColorShouldBe);
    }

    // Inner class to receive notifications from Audio player
    //
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is dropped unless the service plays this playlist.
            String action = intent.getAction();

            // Note: We disallow state updates from other playlists
            if (!isPlayingCurrentPlaylist()) {
                return;
            } else if ("com.torlaro.songs.ikhits.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must hold an exact PlaybackState name, since Enum.valueOf throws
                // on null or unknown names.
                String state = intent.getStringExtra("com.torlaro.songs.ikhits.extra.STATE");
                intent.getIntExtra("com.torlaro.songs.ikhits.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new now-playing text, shows the pause button, stops any
                    // paused blink and rewinds the position display.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    // Paused shows the play button and starts blinking the current time.
                    case Paused:
                        updatePlayPauseButtons(false);

                        // Start blinking to indicate paused state
                        startTitleBlink();
                        break;

                    // Stopped rewinds the seek bar and time and clears the title, unless the title
                    // is missing or already the no_track text.
                    case Stopped:
                        // Clear progress when done
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        // Clear title when we're done
                        if ((statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                            // No action; leave title as is (normally, "No track")
                        } else {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Notify changed item view list for positions that changed state
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every state change redraws the whole list so each row's play indicator follows
                // the service.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.torlaro.songs.ikhits.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position updates only apply while the seek bar is cached; after onStop they
                    // are ignored.
                    int position = intent.getIntExtra("com.torlaro.songs.ikhits.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                }
            } else if ("com.torlaro.songs.ikhits.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // The local statusText shadows the field: empty text becomes no_track, and text
                // arriving while the player is stopped is blanked unless the field still holds
                // no_track or nothing.
                String statusText = intent.getStringExtra("com.torlaro.songs.ikhits.extra.NOW_PLAYING_TEXT");
                if ((statusText == null) || (statusText.length() == 0)) {
                    statusText = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                    if ((Audio573050.this.statusText == null) || (Audio573050.this.statusText.equals(getString(R.string.no_track)))) {
                        // No action; leave title as is (normally, "No track")
                    } else {
                        statusText = "";
                    }
                }
                setTrackTitle(statusText);
            } else if ("com.torlaro.songs.ikhits.broadcast.TRACK_CHANGED".equals(action)) {
                // No action
            } else if ("com.torlaro.songs.ikhits.broadcast.ERROR".equals(action)) {
                // Error messages replace the track title; an error without a message changes
                // nothing.
                String error = intent.getStringExtra("com.torlaro.songs.ikhits.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    // Inner class to receive notifications from Audio cache service
    //
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Inner class to receive notifications from SetRingtoneService
    //
    public class SetRingtoneReceiver extends  BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Both outcomes are already reported to the user by the ringtone service, so the
            // activity does nothing.
            String action = intent.getAction();
            if ("com.torlaro.songs.ikhits.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // No action; already notified by service
            } else if ("com.torlaro.songs.ikhits.SetRingtoneService.ERROR".equals(action)) {
                // No action; already notified by service
            }
        }
    }

    // Inner class to receive notifications from PlaylistManager via broadcasts
    //
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // PLAYLIST_LOADED and PLAYLIST_EXPANDED adopt the manager's playlist,
            // PLAYLIST_NOT_LOADED falls back to expanding, and an ERROR with status
            // ERROR_EXPANDING hides the refresh indicator.
            String action = intent.getAction();
            if                       ("com.example.songs.ikhits.Audio573050.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced: false with no service,
                // true when the service has no playlist or holds the same one, false when it plays
                // another. For example, a service holding no playlist gives true.
                boolean isPlaying = !((audioService == null)
                        || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist))));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio573050_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Saved shuffle and repeat modes override whatever the loaded file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist, now carrying the current modes, is written back through
                    // savePlaylist.
                    savePlaylist();
                    if (isPlaying) {
                        // If we were already playing this playlist, hand over the updated listings
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlayerUi();

                    // Update play indicator
                    if ((audioService != null) && (isPlayingCurrentPlaylist())) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            startTitleBlink();
                        }
                    }
                }
            } else if ("com.example.songs.ikhits.Audio573050.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too old saved playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.example.songs.ikhits.Audio573050.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = !((audioService == null)
                        || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist))));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio573050_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isPlaying) {
                        // If we were already playing this playlist, hand over the updated listings
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The refresh indicator is hidden even when the manager provided no playlist.
                hideRefreshAction();
            } else if ("com.example.songs.ikhits.Audio573050.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.example.songs.ikhits.Audio573050.PlaylistManager.broadcast.ERROR".equals(action)) {
                String action2 = intent.getStringExtra("com.example.songs.ikhits.PlaylistManager.extra.STATUS");
                if (action2 != null) {
                    // The status extra must be an exact PlaylistManagerStatus name; only
                    // ERROR_EXPANDING has an effect.
                    PlaylistManagerStatus playlistManagerStatus = PlaylistManagerStatus.valueOf(action2);
                    switch (playlistManagerStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // AsyncTask to synchronize the cache state of playlist items with the files on storage
    // and with the current playback state
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the cache connection before execute; the task reads the playlist, both services
         * and the list through it.
         */
        Audio573050 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object... params) {
            // Returns true when any cache entry was changed, which onPostExecute uses to redraw
            // the list. Nothing is checked while the playlist or cache service is missing.
            boolean flagChanged = false;
            if ((activity.playlist == null) || (activity.audioCacheService == null)) {
                // Nothing to synchronize
            } else {
                // Get storage and connection states
                String sdCardState = Environment.getExternalStorageState();
                // Mounted read-only storage counts as available, because the task only needs to
                // check that files exist.
                boolean sdCardAvailable =
                    (Environment.MEDIA_MOUNTED.equals(sdCardState))
                    ||
                    (Environment.MEDIA_MOUNTED_READ_ONLY.equals(sdCardState));
                boolean wifi = ConnectionUtils.isWifiConnected();

                if (activity.audioService != null) {
                    // Each item is matched to the current track by normalized URI, compared
                    // case-insensitively; when the service plays another playlist,
                    // AudioItem.empty() stands in as the current track.
                    boolean isPlayingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentTrack = isPlayingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    for (int i = 0, itemCount = activity.playlist.size(); (i < itemCount) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean isCurrentTrack =
                                (currentTrack != null) &&
                                (item.uri != null) &&
                                (currentTrack.uri != null) &&
                                (AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentTrack.uri)));
                            if (activity.audioCacheService.hasItem(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);

                                // First regularize our cache state
                                if (cacheItem.flagged) {
                                    // A flagged item whose file is gone, or whose storage is
                                    // unavailable, loses its cached flag.
                                    boolean fileExists =
                                        ((sdCardAvailable) &&
                                            ((activity.audioCacheService != null) &&
                                                (cacheItem.fileName != null) &&
                                                (cacheItem.fileName.length() > 0) &&
                                                (new File(activity.audioCacheService.getPath(itemUri)).exists())));
                                    if (!fileExists) {
                                        activity.audioCacheService.setCached(itemUri, false);
                                        flagChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED item becomes cached when its file exists and is
                                    // reset to NONE when it does not; either way the change
                                    // counts.
                                    boolean fileExists =
                                        ((sdCardAvailable) &&
                                            ((activity.audioCacheService != null) &&
                                                (cacheItem.fileName != null) &&
                                                (cacheItem.fileName.length() > 0) &&
                                                (new File(activity.audioCacheService.getPath(itemUri)).exists())));
                                    if (fileExists) {
                                        activity.audioCacheService.setCached(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    flagChanged = true;
                                }

                                // Next regularize our status
                                CacheItem.CacheState cacheState = cacheItem.state;

                                // On Wi-Fi a queued download is restarted, but only for
                                // downloadable items that are not live streams.
                                if ((wifi) && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    // Restart queued download
                                    if ((item.isDownloadable()) && (!item.type.isLiveStream())) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else {
                                    // If playing but not active, stop
                                    if ((cacheState == CacheItem.CacheState.PLAYING) ||
                                        (cacheState == CacheItem.CacheState.STREAMING)) {
                                        // An entry left in PLAYING or STREAMING that is not the
                                        // track now playing in this playlist is set to STOPPED.
                                        if ((!isPlayingCurrentPlaylist) || (!isCurrentTrack)) {
                                            activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
                                            flagChanged = true;
                                        }
                                    }
                                }
                            }

                            // The current track's entry gets STREAMING, PLAYING or PAUSED from the
                            // service; when it is neither playing nor paused the entry keeps its
                            // previous state.
                            if ((isPlayingCurrentPlaylist) && (isCurrentTrack)) {
                                // This is the current track, so handle its state
                                CacheItem.CacheState cacheState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    cacheState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.audioCacheService.setStatus(itemUri, cacheState);
                                flagChanged = true;
                            }
                        }
                    }
                } else {
                    // Downloaded or flagged items
                    for (int i = 0, itemCount = activity.playlist.size(); (i < itemCount) && (!isCancelled()); i++) {
                        // Without the player service only the file checks run, since no playback
                        // state can be compared.
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            if (activity.audioCacheService.hasItem(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                                if (cacheItem.flagged) {
                                    boolean fileExists =
                                        ((sdCardAvailable) &&
                                            ((activity.audioCacheService != null) &&
                                                (cacheItem.fileName != null) &&
                                                (cacheItem.fileName.length() > 0) &&
                                                (new File(activity.audioCacheService.getPath(itemUri)).exists())));
                                    if (!fileExists) {
                                        activity.audioCacheService.setCached(itemUri, false);
                                        flagChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists =
                                        ((sdCardAvailable) &&
                                            ((activity.audioCacheService != null) &&
                                                (cacheItem.fileName != null) &&
                                                (cacheItem.fileName.length() > 0) &&
                                                (new File(activity.audioCacheService.getPath(itemUri)).exists())));
                                    if (fileExists) {
                                        activity.audioCacheService.setCached(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    flagChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            return flagChanged;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only for a finished, uncancelled task that changed something.
            Boolean changed = (Boolean)result;
            if ((!isCancelled()) && (changed) && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Entry point for the three sound requests once write-settings access exists: without storage
     * permission it shows the rationale dialog or requests the permission, and
     * onRequestPermissionsResult finishes the job; with it, the matching setRingtone call runs at
     * once.
     */
    private void setSoundWithPermission(int requestCode, int activeItemIndex) {
        pendingRequestCode = requestCode;
        // pendingRequestCode keeps the sound kind (RINGTONE_REQUEST_CODE,
        // NOTIFICATION_SOUND_REQUEST_CODE or ALARM_SOUND_REQUEST_CODE), and pendingTrackIndex
        // keeps the playlist index of the chosen track, for onActivityResult and
        // onRequestPermissionsResult to read back.
        pendingTrackIndex = activeItemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Explain why we need the permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    // The request code is read from pendingRequestCode because the
                                    // dialog answers after this method has returned.
                                    ActivityCompat.requestPermissions(Audio573050.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                    break;
                                }
                                case DialogInterface.BUTTON_NEGATIVE: {
                                    // Let us know not to do that operation
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                                default: {
                                    // Let us know not to do that operation
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Let us know not to do that operation
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
                return;
            }

            // Request permission
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        } else {
            // An unknown request code does nothing here, and the pending fields are cleared as for
            // the known ones.
            switch (requestCode) {
                case RINGTONE_REQUEST_CODE:
                    setRingtone(activeItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case NOTIFICATION_SOUND_REQUEST_CODE:
                    setRingtone(activeItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ALARM_SOUND_REQUEST_CODE:
                    setRingtone(activeItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Reset pending request status
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    // Hand the loaded playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers assign the playlist field before calling, so the field-by-field comparison is
        // between the new playlist and the service's. If they differ and the service holds a
        // different playlist, the method returns without handing anything over; otherwise the
        // service's current item is located in the new list before the handover.
        if ((audioService == null) || (newPlaylist == null)) {
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.ensureInitialized();
            boolean identical = true;
            if (playlist != servicePlaylist) {
                if (playlist != null) {
                    if ((!ObjectUtils.equal(servicePlaylist.name, playlist.name)) ||
                        (!ObjectUtils.equal(servicePlaylist.id, playlist.id)) ||
                        (!ObjectUtils.equal(servicePlaylist.ownerClassName, playlist.ownerClassName)) ||
                        (!ObjectUtils.equal(servicePlaylist.assetFolder, playlist.assetFolder)) ||
                        (!ObjectUtils.equal(servicePlaylist.shuffleMode, playlist.shuffleMode)) ||
                        (!ObjectUtils.equal(servicePlaylist.expansionMode, playlist.expansionMode)) ||
                        (!ObjectUtils.equal(servicePlaylist.repeatMode, playlist.repeatMode)) ||
                        (!ObjectUtils.equal(servicePlaylist.sourceFlag, playlist.sourceFlag)) ||
                        (!ObjectUtils.equal(servicePlaylist.items, playlist.items)) ||
                        (!ObjectUtils.equal(servicePlaylist.shuffleOrder, playlist.shuffleOrder))) {
                        identical = false;
                    }
                } else {
                    identical = false;
                }
            }
            if (!identical) {
                if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }
                // The service's own index is kept when it still points at the item being played;
                // otherwise the item is searched in the new list, first by equals and then by
                // case-insensitive URI, and stays -1 when not found.
                int selectedIndex = servicePlaylist.getCurrentIndex();
                if ((selectedIndex == -1) || (!AudioItem.isSameItem(servicePlaylist.getItem(selectedIndex), audioService.getCurrentItem()))) {
                    AudioItem item = audioService.getCurrentItem();
                    selectedIndex = -1;
                    if (item != null) {
                        if (newPlaylist.items != null) {
                            int size = newPlaylist.items.size();
                            for (int i = 0; i < size; i++) {
                                if (item.equals(newPlaylist.items.get(i))) {
                                    selectedIndex = i;
                                    break;
                                }
                            }
                        }
                        if (selectedIndex == -1) {
                            String uri = item.uri;
                            if ((newPlaylist.items != null) && (uri != null)) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                        selectedIndex = i;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                // An index not found leaves the new playlist's current index unchanged.
                if (newPlaylist.isValidIndex(selectedIndex)) {
                    newPlaylist.setCurrentIndex(selectedIndex);
                }
            }
            // The playback state is copied so rows show the service's state.
            newPlaylist.playbackState = audioService.getPlaybackState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.retryCount = 0;
    }

    // Update the PlaylistAdapter with the current playlist and start any pending auto play
    private void updatePlaylistAdapter() {
        // Creates the adapter on first use and afterwards swaps its playlist, restores the saved
        // scroll position, then performs any pending auto play.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore scroll position
        restoreListScrollPosition();

        // Start auto play once the playlist is available
        if (playlist != null) {
            if (audioService != null) {
                // Auto play starts only when the player is stopped, or paused on another playlist;
                // in any other state the request is dropped, since the pending fields are cleared
                // regardless.
                if (autoPlayTrackIndex >= 0) {
                    boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if ((audioService.isStopped()) ||
                        ((audioService.isPaused()) &&
                            (!isPlayingCurrentPlaylist))) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if ((audioService.isStopped()) ||
                        ((audioService.isPaused()) &&
                            (!isPlayingCurrentPlaylist))) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    // Play the specified track in the current playlist
    private void playTrack(int activeItemIndex) {
        // The current index is set first so the service starts from it; the item itself is looked
        // up through the adapter, so a row the adapter cannot supply plays nothing.
        if (playlist != null) {
            playlist.setCurrentIndex(activeItemIndex);
        }
        PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
        AudioItem selectedItem = adapter != null ? adapter.getItem(activeItemIndex) : null;
        if (selectedItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setPlayWhenReady(false);

                // Start playlist service
                Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                service.putExtra("com.torlaro.songs.ikhits.extra.TRACK_INDEX", activeItemIndex);
                startService(service);

                // Reset track title, which is cached
                titleView = null;

                // Start binding the service
                if (!serviceBound) {
                    serviceBindRequested = true;
                    // Binding with the play intent covers a service that was not yet bound; the
                    // connection callback then draws the controls.
                    bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    // Update visual state
                    updatePlayerUi();
                }
            }
        }
    }

    // Build now playing text
    private String buildListeningText(AudioItem item) {
        // Builds the share line: a null item gives an empty text, an untitled item gives its URI,
        // and a titled one lists album, artist and year in brackets. For example title T, album A
        // and year Y give "T (A, Y)", and a shareable URI is appended after a space. The result is
        // always formatted into the listening_to string.
        String text = "";
        if (item == null) {
            // Leave text blank
        } else if ((item.title == null) || (item.title.length() <= 0)) {
            // No title
            if ((item.uri != null) && (item.uri.length() > 0)) {
                text = item.uri;
            }
        } else {
            text = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = (album != null) && (album.length() > 0);
            boolean hasArtist = (artist != null) && (artist.length() > 0);
            boolean hasYear = (year != null) && (year.length() > 0);
            if (!hasAlbum && !hasArtist && !hasYear) {
                // No metadata
            } else {
                text = text + " (";
                if (hasAlbum) {
                    text = text + album;
                    if (hasArtist) {
                        text = text + ", " + artist;
                    }
                    if (hasYear) {
                        text = text + ", " + year;
                    }
                } else if (hasArtist) {
                    text = text + artist;
                    if (hasYear) {
                        text = text + ", " + year;
                    }
                } else if (hasYear) {
                    text = text + year;
                }
                text = text + ")";
            }
            if (item.hasShareableUri()) {
                if (text.length() > 0) {
                    text = text + " ";
                }
                text = text + item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    // Asynchronously load the saved playlist
    // maxAgeMillisecs is the maximum age in milliseconds of a cached playlist which should be
    // accepted and loaded.  0 means the cached playlist need not match any date requirements.
    private void loadPlaylist(long maxAgeMillisecs) {
        // The outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled
        // by PlaylistManagerReceiver.
        Intent playlistManagerIntent = new Intent("com.example.songs.ikhits.Audio573050.PlaylistManager.action.LOAD", null, this, Audio573050_PlaylistManager.class);
        playlistManagerIntent.putExtra("com.example.songs.ikhits.PlaylistManager.extra.FILENAME", "Audio573050_playlist.json");
        playlistManagerIntent.putExtra("com.example.songs.ikhits.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(playlistManagerIntent);
    }

    // Expand the playlist from its resource arrays
    private void expandPlaylist() {
        // The manager is seeded with a playlist that carries the name, current modes and owner but
        // no tracks, and receives the four resource array ids to fill it; it saves the result and
        // reports PLAYLIST_EXPANDED, after which the refresh indicator is hidden.
        Intent playlistManagerIntent = new Intent("com.example.songs.ikhits.Audio573050.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio573050_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio573050/playlist_0";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio573050_PlaylistManager.setLoadedPlaylist(builder.build());
        playlistManagerIntent.putExtra("com.example.songs.ikhits.PlaylistManager.extra.FILES_RES_ID", R.array.Audio573050_track_files);
        playlistManagerIntent.putExtra("com.example.songs.ikhits.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio573050_track_titles);
        playlistManagerIntent.putExtra("com.example.songs.ikhits.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio573050_track_descriptions);
        playlistManagerIntent.putExtra("com.example.songs.ikhits.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio573050_track_types);
        playlistManagerIntent.putExtra("com.example.songs.ikhits.PlaylistManager.extra.FILENAME", "Audio573050_playlist.json");
        playlistManagerIntent.putExtra("com.example.songs.ikhits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistManagerIntent);

        // Show visual refresh button if present
        showRefreshAction();
    }

    // Save the current playlist
    private void savePlaylist() {
        // The playlist is handed over through the manager's static slot before the service is
        // started, so the SAVE request finds it there.
        Intent playlistManagerIntent = new Intent("com.example.songs.ikhits.Audio573050.PlaylistManager.action.SAVE", null, this, Audio573050_PlaylistManager.class);
        playlistManagerIntent.putExtra("com.example.songs.ikhits.PlaylistManager.extra.FILENAME", "Audio573050_playlist.json");
        Audio573050_PlaylistManager.setLoadedPlaylist(playlist);
        startService(playlistManagerIntent);
    }

    /**
     * Shuffle mode is set on our playlist and on the one the service holds. When turning shuffle
     * on, the service reuses our shuffle order if the sizes match or the service's list is empty,
     * and otherwise shuffles itself. For example a 10-entry order is copied to a 10-track service
     * list, while a 12-track list gets its own shuffle.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // Apply to playlist
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Apply to playing playlist
        Playlist playingPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (playingPlaylist != null) {
            playingPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffleOK = false;

                // First attempt to copy shuffle list
                if (playlist != null) {
                    if (playlist.shuffleOrder != null) {
                        // Copy only if the shuffle list matches the playing list
                        if (((playingPlaylist.items == null) ||
                            (playingPlaylist.items.size() == 0)) ||
                            (playlist.shuffleOrder.size() == playingPlaylist.items.size())) {
                            playingPlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                            shuffleOK = true;
                        }
                    }
                }
                // Create a new shuffle if copy failed
                if (!shuffleOK) {
                    playingPlaylist.shuffle();
                }
            }
        }

        // Update shuffle indicator
        updateShuffleIndicator(shuffleMode);

        // Save values
        SharedPreferences settings = getPlayerPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // The mode is stored by name under PLAYLIST_MODE with a synchronous commit, where
                // getSavedShuffleMode reads it back.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Show toast if message specified
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    // Update set visual indicator for shuffle
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // Update our indicator view
        ImageButton shuffleView = findViewById(R.id.indicator_shuffle);
        // SEQUENTIAL uses the inactive colour and SHUFFLE the active one; SHUFFLE keeps the
        // drawable already set, and any other mode is drawn inactive.
        if (shuffleView != null) {
            int color = 0;
            switch(shuffleMode) {
                case SEQUENTIAL:
                    // No shuffle
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    // Shuffle on
                    color = activeColor;
                    break;

                default:
                    // Unspecified shuffle mode
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    // Update set visual indicator for repeat
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // Update indicator view
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color = 0;
            // OFF shows the plain repeat icon inactive, ONE_TRACK the single-repeat icon active
            // and ALL_TRACKS the plain icon active; the final colour filter decides the tint.
            switch(repeatMode) {
                case OFF:
                    // No repeat
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    // Single repeat
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    // Repeat all
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    // Unspecified repeat mode
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // Apply to playing playlist
        if (audioService != null) {
            // The service is told first, then our playlist; the mode is stored under REPEAT_MODE,
            // where getSavedRepeatMode reads it back.
            audioService.setRepeatMode(repeatMode);
        }

        // Apply to current
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        // Save values
        SharedPreferences settings = getPlayerPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Show toast if message specified
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * A swatch colour of -1 takes the active colour from the toolbar theme's text colour, and any
     * other value is used as the active colour directly. The inactive colour starts equal to it
     * and is derived from the text colour when a toolbar theme exists. onCreate passes
     * Color.WHITE.
     */
    private void applyThemeColors(int toolbarSwatchColorShouldBe) {
        if (toolbarSwatchColorShouldBe == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int textColor = ThemeUtils.getThemeTextColor(this, toolbarTheme);
                this.activeColor = ThemeUtils.toActiveColor(textColor);
            }
        } else {
            activeColor = toolbarSwatchColorShouldBe;
        }
        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int textColor = ThemeUtils.getThemeTextColor(this, toolbarTheme);
            this.inactiveColor = ThemeUtils.toInactiveColor(textColor, activeColor);
        }

        ImageView playButtonIV = findViewById(R.id.play);
        if (playButtonIV != null) {
            playButtonIV.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButtonIV = findViewById(R.id.pause);
        if (pauseButtonIV != null) {
            pauseButtonIV.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleViewTV = findViewById(R.id.track_title);
        if (titleViewTV != null) {
            titleViewTV.setTextColor(activeColor);
        }
        TextView currentTimeViewTV = findViewById(R.id.time_current);
        if (currentTimeViewTV != null) {
            currentTimeViewTV.setTextColor(activeColor);
        }
        ImageView prevButtonIV = findViewById(R.id.prev);
        if (prevButtonIV != null) {
            prevButtonIV.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButtonIV = findViewById(R.id.next);
        if (nextButtonIV != null) {
            nextButtonIV.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicatorIV = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorIV != null) {
            shuffleIndicatorIV.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicatorIV = findViewById(R.id.indicator_repeat);
        if (repeatIndicatorIV != null) {
            repeatIndicatorIV.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeViewTV = findViewById(R.id.time_total);
        if (totalTimeViewTV != null) {
            totalTimeViewTV.setTextColor(activeColor);
        }
    }

    /**
     * May be called from a loader's thread, so it clears the pending loader and item at once and
     * does the dialog work in a posted runnable.
     */
    void showTrackInfo(final AudioItem selectedItem, final ShoutcastMetadata trackInfo) {
        // Remove tracker
        pendingLoader = null;
        pendingTrackItem = null;

        // Remove dialog and pop up new dialog on UI thread
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Close dialog
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Get shoutcast info
                    String shoutcast;
                    // With real stream metadata the song title is added under the item title, and
                    // the stream section lists online status, current and unique listeners, peak,
                    // maximum and bitrate, each on its own line; otherwise only the item title is
                    // used.
                    if ((trackInfo != null) && (trackInfo != ShoutcastMetadata.empty())) {
                        String lf = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = selectedItem.title + lf + lf + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = selectedItem.title;
                        }
                        shoutcast = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lf + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lf + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lf + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lf + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = selectedItem.title;
                        shoutcast = "";
                    }

                    // Cache strings for later use
                    trackInfoShoutcast = shoutcast;
                    // Streams carry no tag data, so artist, album and year are emptied and their
                    // sections hide.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = selectedItem.description;
                    trackInfoScrollY = 0;

                    // Show track info dialog
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(selectedItem.uri);
                }
            });
        }
    }

    // Close the progress dialog of a track info request
    void hideLoadingProgress() {
        // Does the same cleanup as the loader callbacks, but directly rather than through the
        // handler.
        pendingLoader = null;
        pendingTrackItem = null;
        removeDialog(DIALOG_GETTING_TRACK_INFO);
    }

    // Drop any earlier track info dialog, so the next one is built anew
    void prepareTrackInfoDialog() {
        // Removing the managed dialog makes the next showDialog call onCreateDialog again, which
        // inflates a fresh trackInfoView.
        removeDialog(DIALOG_TRACK_INFO);
        trackInfoScrollY = 0;
    }

    // Show the cached track info strings in the track info view, hiding empty sections
    void updateTrackInfoViews() {
        // Loop form of the section handling in onPrepareDialog: the third id of each row is the
        // text view, a section is shown only for a non-empty string, and a hidden section keeps
        // its old text. The scroll offset is not restored here.
        View v = trackInfoView;
        if (v == null) {
            return;
        }
        TextView title = v.findViewById(R.id.title_text);
        if (title != null) {
            title.setText((trackInfoTitle == null) || (trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : trackInfoTitle);
        }
        String[] texts = { trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription };
        int[][] sections = {
            { R.id.artist_heading, R.id.artist_line, R.id.artist_text },
            { R.id.album_heading, R.id.album_line, R.id.album_text },
            { R.id.year_heading, R.id.year_line, R.id.year_text },
            { R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text },
            { R.id.description_heading, R.id.description_line, R.id.description_text } };
        for (int i = 0; i < texts.length; i++) {
            boolean shown = (texts[i] != null) && (texts[i].length() > 0);
            for (int id : sections[i]) {
                View view = v.findViewById(id);
                if (view != null) {
                    view.setVisibility(shown ? View.VISIBLE : View.GONE);
                }
            }
            TextView text = v.findViewById(sections[i][2]);
            if ((text != null) && (shown)) {
                text.setText(texts[i]);
            }
        }
    }

    // Return true if the address differs from the last one whose metadata could not be read
    private boolean isNewHtml(String html) {
        // A null address counts as not new; any address other than the one recorded in lastBadHtml
        // counts as new.
        return ((html != null) && (!html.equals(lastBadHtml)));
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons, so callers tell them apart by the which argument;
        // dismissing without a button goes to the cancel listener.
        new android.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    // Ask the user for permission to write system settings
    private void requestWriteSettingsPermission(int requestCode, final int activeItemIndex) {
        // The pending fields are stored before the dialog opens so onActivityResult can resume the
        // request; declining or cancelling clears them.
        pendingRequestCode = requestCode;
        pendingTrackIndex = activeItemIndex;
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI opens the write-settings screen for this app
                            // directly.
                            intent.setData(Uri.parse("package:com.torlaro.songs.ikhits"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE: {
                            // Let us know not to do that operation
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                        default: {
                            // Let us know not to do that operation
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Let us know not to do that operation
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * True only when the player service is bound and holds the same playlist as this activity.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (
            (audioService != null) &&
            (playlist != null) &&
            (playlist.isSamePlaylist(audioService.getPlaylist()))
        );
    }

    private boolean canWriteSettings() {
        // Write-settings access needs a runtime check only from API 23 (M); earlier versions count
        // as allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        // A device without a TelephonyManager counts as having telephony; only PHONE_TYPE_NONE
        // counts as none.
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        // Only fully mounted storage passes; read-only storage fails this check.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException, and the callers here pass only the three known types.
     */
    private String getSoundTypeName(int ringtoneType) {
        int stringResourceId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringResourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringResourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringResourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(stringResourceId);
    }

    /**
     * Checks run in order: mounted storage, a playlist, a valid index, not a live stream, and
     * telephony when the type is a ringtone. Each failure shows its own toast, and only a request
     * passing all of them goes to SetRingtoneService with the item, asset folder and type.
     */
    private void setRingtone(int activeTrackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(activeTrackIndex) ? playlist.getItem(activeTrackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if ((!hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.torlaro.songs.ikhits.SetRingtoneService.AUDIO_ITEM", audioItem);
                            ringtoneIntent.putExtra("com.torlaro.songs.ikhits.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                            ringtoneIntent.putExtra("com.torlaro.songs.ikhits.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(ringtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private SharedPreferences getPlayerPreferences() {
        // Player preferences shared under one fixed name, holding the saved shuffle and repeat
        // modes.
        return getSharedPreferences("com.torlaro.songs.ikhits.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences settings = getPlayerPreferences();
        if (settings != null) {
            // Defaults to OFF when nothing is stored; a stored string must be an exact RepeatMode
            // name for valueOf.
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();

        // The fallback chain of playlist, then service, then OFF is used only when no preferences
        // object could be read.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getPlayerPreferences();
        if (settings != null) {
            // Defaults to SEQUENTIAL when nothing is stored; the stored value must be an exact
            // ShuffleMode name.
            shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    // Return shuffled state
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

        // The fallback chain of playlist, then service, then SEQUENTIAL is used only when no
        // preferences object could be read.
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    // Scroll the list to the saved position
    private void restoreListScrollPosition() {
        // Reads the activity's own preferences, where saveListState stores the position; with
        // nothing stored the list scrolls to row 0.
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    // Save the list position and the playlist state
    private void saveListState() {
        if (layoutManager != null) {
            // The first fully visible row is stored; -1, given when no row is fully visible, is
            // stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            // One Toast is created and reused, so quick repeated toggles replace its text rather
            // than queue several toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Sync the player controls with the service state
    private void updatePlayerUi() {
        // The seek bar is looked up again on each call. Without the service or with another
        // playlist playing, the controls are reset to No track and 0:00; otherwise they show the
        // service's position, duration and title, and progress polling starts while playing.
        String text;
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService == null) || (!isPlayingCurrentPlaylist())) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                // Notify changed item view list for positions that changed state
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);

                // Display playlist-related state
                if (!audioService.isPrepared()) {
                    seekBar.setProgress(0);
                } else {
                    // Update progress bar max
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no view is cached or no real
                    // title is shown, so an error text already displayed is kept.
                    if ((titleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Show playback position
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        text = TimeFormatter.formatTime(pos);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTime(text);

                    // Show duration
                    int dur = audioService.getDuration();
                    text = dur != -1 ? TimeFormatter.formatTime(dur) : "0:00";
                    setTotalTime(text);

                    // Show updating, if playing
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progressUpdater chain.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }

                // Seek position listener
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek the service, so progress set by code does not cause
                        // a seek; the time label follows the drag even when another playlist is
                        // playing.
                        if ((fromUser) && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Update play/pause button states to reflect current playback state
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    // Update the state of the play/pause buttons
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of play and pause is visible: pause only while playing and the service plays
        // this playlist, play otherwise.
        boolean myPlaylistPlaying =
            (isPlaying) && (isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (myPlaylistPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (myPlaylistPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Show visual refresh button while refreshing,
    // or set pending when the menu item is not available yet
    private void showRefreshAction() {
        // Without the menu item the request is kept in startProgressPending for
        // onCreateOptionsMenu; with it, the item's action view is expanded.
        if (refreshMenuItem == null) {
            startProgressPending = true;
        } else {
            refreshMenuItem.expandActionView();
            startProgressPending = false;
        }
    }

    // Hide visual refresh button
    private void hideRefreshAction() {
        // The pending flag is cleared even when there is no menu item to collapse.
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        startProgressPending = false;
    }

    // Show current time in view
    private void setCurrentTime(String timeText) {
        // The view is looked up once and cached; a layout without it makes the call do nothing.
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    // Show total time in view
    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    // Set and remember the track title
    private void setTrackTitle(String title) {
        // The text is stored even when no title view exists, so onSaveInstanceState and the
        // Stopped handling still see it.
        statusText = title;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    // Start blinking the current time, unless it already blinks
    private void startTitleBlink() {
        // The first tick is posted one interval later, and the running flag keeps a second start
        // from queuing a parallel blink.
        if (titleBlinker != null) {
            BlinkHelper blinker = titleBlinker;
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.blinkRunnable, blinker.intervalMillis);
                blinker.running = true;
            }
        }
    }

    private void stopTitleBlink() {
        // After stopping, the time is forced visible so the blink never leaves it hidden; nothing
        // happens while the view is not cached.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
}
