/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and announces each outcome as a local broadcast. Each step records a PlaylistManagerStatus both
 * in the status field and in private shared preferences, and UI code polls it there through the
 * static read helpers. A successful load or expand stores its result in the static loadedPlaylist,
 * which later EXPAND and SAVE requests work on. EXPAND therefore needs a playlist already stored
 * by an earlier load, an earlier expand or setLoadedPlaylist, or it reports ERROR_EXPANDING. A
 * cancel arrives through onStartCommand on the main thread and reaches the running work through
 * the volatile fileStore and playlistExpander fields and the cancelled flag.
 */
package com.torlaro.songs.ikhits;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves playlists on its worker thread
 * and reports the results through local broadcasts.
 */
public class Audio573050_PlaylistManager extends IntentService {

	/**
	 * Set in onCreate, so it is ready before any intent is handled.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives the service instance and is shared with UI code through
	 * getLoadedPlaylist and setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist = null;
	/**
	 * Volatile because onDestroy reads it on the main thread while the worker thread updates it.
	 */
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
	/**
	 * Holds the store of the current load or save, so that onStartCommand and onDestroy can mark
	 * it CANCELLED from the main thread.
	 */
	private volatile Playlist.FileStore fileStore;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Only a CANCEL intent sets this and nothing here clears it, so later LOAD and EXPAND requests
	 * on the same instance are reported as cancelled.
	 */
	private volatile boolean cancelled = false;

	
	public Audio573050_PlaylistManager() {
		super("Audio573050_PlaylistManager");
	}	
	
	@Override
	public void onCreate() {	
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is never cancelled here; only a load whose store is STARTED or
		// RUNNING gets flagged.
		if (this.status != PlaylistManagerStatus.SAVING) {
			// Abort the loading thread
			if (this.fileStore != null) {
				if ((this.fileStore.state == Playlist.FileStore.State.STARTED) || (this.fileStore.state == Playlist.FileStore.State.RUNNING)) {
					this.fileStore.state = Playlist.FileStore.State.CANCELLED;
				}
			}
		}
		// Abort the expanding thread
		if (this.playlistExpander != null) {
			if ((this.playlistExpander.sourceFlag == Playlist.PlaylistBuilder.BuilderSourceFlag.PENDING)
					|| (this.playlistExpander.sourceFlag == Playlist.PlaylistBuilder.BuilderSourceFlag.RUNNING)) {
				this.playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}
	
	/**
	 * Handles the cancel action right away, outside the queue of the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
		// effect while an earlier request is still running; the intent is still queued afterwards
		// and does nothing on the worker thread.
		if ((intent != null) && ("com.example.songs.ikhits.Audio573050.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
			this.cancelled = true;
			if (this.fileStore != null) 
				this.fileStore.state = Playlist.FileStore.State.CANCELLED;
			if (this.playlistExpander != null)
				this.playlistExpander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Processes one request on the worker thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if ((intent != null)) {
			final String action = intent.getAction();
			if ("com.example.songs.ikhits.Audio573050.PlaylistManager.action.LOAD".equals(action)) {
				// The status is stored before the work starts, so isLoadingOrExpanding reports
				// LOADING while the file is read.
				updateStatus(PlaylistManagerStatus.LOADING);
				final String filename = intent.getStringExtra("com.example.songs.ikhits.PlaylistManager.extra.FILENAME");
				// defaults to one day
				final long maxAgeMillisecs = intent.getLongExtra("com.example.songs.ikhits.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				// A null or empty filename skips the load and reports ERROR_LOADING.
				if ((filename != null) && !("".equals(filename))) {
					
					// loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself; a null
					// result means anything but FRESH, or a cancelled load that leaves the status
					// at LOADING.
					Playlist pl = loadPlaylist(filename,maxAgeMillisecs);
					// A cancel seen after the load returns, whether from the flag, the file store
					// or an expander left from an earlier request, discards even a playlist that
					// loaded.
					if ((!cancelled) && ((fileStore == null) || (!fileStore.isCancelled())) && ((this.playlistExpander == null) || (!this.playlistExpander.isCancelled()))) {
						if (pl != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.example.songs.ikhits.Audio573050.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
							// kept static so that later expand and save requests can use it
							loadedPlaylist = pl;
								
							broadcast.putExtra("com.example.songs.ikhits.PlaylistManager.extra.FILENAME",filename);
							broadcast.putExtra("com.example.songs.ikhits.PlaylistManager.extra.PLAYLIST_ID",pl.id);
								
							broadcastManager.sendBroadcast(broadcast);
						} else {
							Intent broadcast = new Intent();
							broadcast.setAction("com.example.songs.ikhits.Audio573050.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
							// STATUS tells receivers why nothing was loaded, for example STALE or
							// NOT_FOUND.
							broadcast.putExtra("com.example.songs.ikhits.PlaylistManager.extra.STATUS",status.name());
							broadcast.putExtra("com.example.songs.ikhits.PlaylistManager.extra.FILENAME", filename);
								
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						updateStatus(PlaylistManagerStatus.CANCELLED_LOADING);
						broadcastError(filename,null);
					}
				} else {
					updateStatus(PlaylistManagerStatus.ERROR_LOADING);
					broadcastError(filename,null);
				}
			}
			else if ("com.example.songs.ikhits.Audio573050.PlaylistManager.action.EXPAND".equals(action)) {
				updateStatus(PlaylistManagerStatus.EXPANDING);
				Playlist pl = Audio573050_PlaylistManager.loadedPlaylist;
				
				if ((pl != null)) {
					String plId = pl.id;
					int filesId = intent.getIntExtra("com.example.songs.ikhits.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesId = intent.getIntExtra("com.example.songs.ikhits.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descrsId = intent.getIntExtra("com.example.songs.ikhits.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesId = intent.getIntExtra("com.example.songs.ikhits.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.example.songs.ikhits.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off; a missing one still reaches
					// savePlaylist, which then reports ERROR_SAVING.
					boolean save = (!"".equals(filename)) && intent.getBooleanExtra("com.example.songs.ikhits.PlaylistManager.extra.SAVE_AFTER_EXPANDING",false);
				
					Playlist expandedPl = null;
					if (cancelled) {
						updateStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null,pl.id);
					} else if (pl != null) {
						Resources res = this.getResources();
						if (res != null) {
							// A new builder is made for each request and kept in the field so a
							// CANCEL can reach it; it copies the stored playlist's id, name and
							// metadata and adds tracks from four string-array resources.
							this.playlistExpander = new Playlist.PlaylistBuilder(pl.id,pl.name);
							if (this.playlistExpander != null) {	
								String[] loadedPlFiles = res.getStringArray(filesId);
								String[] loadedPlTitles = res.getStringArray(titlesId);
								String[] loadedPlDescrs = res.getStringArray(descrsId);
								String[] loadedPlTypes = res.getStringArray(typesId);
								this.playlistExpander.description = pl.description;
								this.playlistExpander.type = pl.type;
								this.playlistExpander.source = pl.source;
								this.playlistExpander.flags = pl.flags;
								expandedPl = this.playlistExpander.addTracks(loadedPlFiles, loadedPlTitles, loadedPlDescrs,loadedPlTypes)
										.build();
							}
						}
					}

					if ((cancelled) && (expandedPl == null)) {
						// cancelled before expanding: already reported above
					} else if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())) {
						updateStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null,plId);
					} else if (expandedPl != null) {
						updateStatus(PlaylistManagerStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPl);
						Intent broadcast = new Intent();
						broadcast.setAction("com.example.songs.ikhits.Audio573050.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			
						// kept static so that later save requests can use it
						loadedPlaylist = expandedPl;
						broadcast.putExtra("com.example.songs.ikhits.PlaylistManager.extra.PLAYLIST_ID",expandedPl.id);
						broadcastManager.sendBroadcast(broadcast);
						// The save runs in this same call after the EXPANDED broadcast, so
						// receivers get PLAYLIST_EXPANDED before PLAYLIST_SAVED.
						if (save)
							savePlaylist(expandedPl,filename);
					} else {
						updateStatus(PlaylistManagerStatus.ERROR_EXPANDING);
						broadcastError(null,plId);
					}
				} else {
					// No playlist is stored yet, so the error carries neither a filename nor an
					// id.
					updateStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				}
			}
			else if ("com.example.songs.ikhits.Audio573050.PlaylistManager.action.SAVE".equals(action)) {
				updateStatus(PlaylistManagerStatus.SAVING);
				// Saves whatever loadedPlaylist holds now, loaded or expanded; savePlaylist
				// reports ERROR_SAVING when it is null.
				savePlaylist(Audio573050_PlaylistManager.loadedPlaylist,intent.getStringExtra("com.example.songs.ikhits.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.example.songs.ikhits.Audio573050.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.example.songs.ikhits.Audio573050.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.songs.ikhits.PlaylistManager.extra.FILENAME", filename);
								
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Each error carries the current status name so receivers can tell the failures apart;
	 * filename and id are added only when known.
	 */
	private void broadcastError(String filename,String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.example.songs.ikhits.Audio573050.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.songs.ikhits.PlaylistManager.extra.STATUS",status.name());
		if (filename != null)
			intent.putExtra("com.example.songs.ikhits.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.example.songs.ikhits.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	private Playlist loadPlaylist(String filename,long maxAgeMillisecs) {
		Playlist pl = null;
		// Stored in the field before loading starts, so a CANCEL from the main thread can mark it
		// while load runs.
		this.fileStore = new Playlist.FileStore();
		if (this.fileStore != null) {
			try {
				// The start time is taken before reading, so time spent loading does not add to
				// the file's age.
				long startTime = System.currentTimeMillis();
				this.fileStore.load(this,filename);
				if ((this.fileStore.isCancelled()) || (this.fileStore.state == Playlist.FileStore.State.FAILED)) {
					// the load was interrupted or failed; a cancelled load is reported by the caller
					if (this.fileStore.state == Playlist.FileStore.State.FAILED)
						updateStatus(PlaylistManagerStatus.ERROR_LOADING);
				} else {
					// the file was loaded successfully
					long msecsElapsed = (startTime - fileStore.timestamp);
					// A maxAge of 0 or less turns the age check off, as createLoadIntent does.
					if ((maxAgeMillisecs > 0) && ((msecsElapsed < 0) || (msecsElapsed > maxAgeMillisecs))) {
						updateStatus(PlaylistManagerStatus.STALE);
					} else {
						pl = new Playlist(this.fileStore,this);
						updateStatus(PlaylistManagerStatus.FRESH);
						AudioService.onPlaylistLoaded(pl);
					}
				}
			} catch (FileNotFoundException e) {
				updateStatus(PlaylistManagerStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistManagerStatus.ERROR_LOADING);
			}
		}
		return pl;
	}
	
	/**
	 * UI Utility method to get the current status of the service
	 * @param themedContext context used to read the shared preferences
	 */
	static PlaylistManagerStatus readStatus(ContextWrapper themedContext) {
		// Reads the value saveStatus wrote, so it reflects the last step taken even after the
		// service has stopped; with no stored key it gives UNKNOWN.
		PlaylistManagerStatus result;
		
        result = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences prefs;
        String statusString;
        
        prefs = themedContext.getSharedPreferences("com.example.songs.ikhits.Audio573050.PlaylistManager",Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS"))
        {
            statusString = prefs.getString("STATUS",PlaylistManagerStatus.UNKNOWN.name());
            result = PlaylistManagerStatus.valueOf(statusString);
        }
        return result;
   }

	/*
	 * Convenience utility method to find whether the service is
	 * expanding the currently loaded playlist
	 */
	static boolean isExpanding(ContextWrapper themedContext) {
        return (readStatus(themedContext) == PlaylistManagerStatus.EXPANDING);
   }
	
	
	/*
	 * Convenience utility method to find whether the service is currently loading
	 * or expanding the currently loaded playlist
	 */
	static boolean isLoadingOrExpanding(ContextWrapper themedContext) {
		PlaylistManagerStatus status;
		
		status = readStatus(themedContext);
        return ((status == PlaylistManagerStatus.LOADING) || (status == PlaylistManagerStatus.EXPANDING));
   }
	
	/*
	 * Convenience utility method to find whether the service is currently saving
	 * or expanding the currently loaded playlist
	 */
	static boolean isSavingOrExpanding(ContextWrapper themedContext) {
		PlaylistManagerStatus status;
		
		status = readStatus(themedContext);
        return ((status == PlaylistManagerStatus.SAVING) || (status == PlaylistManagerStatus.EXPANDING));
   }

	
	/**
	 * UI Utility method to get a reference to the last Playlist object
	 * which the playlist manager service loaded or expanded
	 */
	static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
	
	/**
	 * Matches the start of the action and broadcast names used in this class.
	 */
	static public String getPrefix() {
		return "com.example.songs.ikhits.Audio573050.PlaylistManager.";
	}
	
	static void setLoadedPlaylist(Playlist pl) {
		loadedPlaylist = pl;
	}

	/**
	 * Each change is written with commit, which writes synchronously, so readStatus sees it as
	 * soon as this returns.
	 */
	private void updateStatus(PlaylistManagerStatus s) {
		status = s;
		saveStatus("STATUS",s);
	}
	
	private void saveStatus(String key,PlaylistManagerStatus status) {
		SharedPreferences prefs;
		SharedPreferences.Editor editor;
        
		prefs = this.getSharedPreferences("com.example.songs.ikhits.Audio573050.PlaylistManager",Context.MODE_PRIVATE);
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString(key,status.name());
				editor.commit();
			}
		}
   }
	
	/**
	 * A MAX_AGE_MILLISECS of 0 turns off the staleness check, unlike the one-day default used when
	 * the extra is absent.
	 */
	static Intent createLoadIntent(Context c,String filename) {
		Intent intent = new Intent("com.example.songs.ikhits.Audio573050.PlaylistManager.action.LOAD",null,c,Audio573050_PlaylistManager.class);
		intent.putExtra("com.example.songs.ikhits.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.example.songs.ikhits.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	private void savePlaylist(Playlist pl,String filename) {
		if ((pl == null) || (filename == null) || ("".equals(filename))) {
			updateStatus(PlaylistManagerStatus.ERROR_SAVING);
			broadcastError(filename,null);
		} else { 
			// SAVING is also what onDestroy checks, so it leaves the store set up next unflagged.
			updateStatus(PlaylistManagerStatus.SAVING);
			// The store built from the playlist replaces any load store in the field.
			this.fileStore = new Playlist.FileStore(pl);
			if (this.fileStore != null) {
				try {
					this.fileStore.save(this,filename);
					updateStatus(PlaylistManagerStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					updateStatus(PlaylistManagerStatus.ERROR_SAVING);
					broadcastError(filename,null);
				}
			}
		}
	}
}
