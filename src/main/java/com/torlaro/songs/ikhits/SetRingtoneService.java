package com.torlaro.songs.ikhits;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * IntentService that copies a track (an asset or a remote file) into the public ringtones,
 * notifications or alarms folder, adds it to the MediaStore and makes it the default sound of
 * that type. It tells the user with a toast and broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

	private LocalBroadcastManager broadcastManager;
	private Handler handler;

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// onHandleIntent runs on a worker thread, so the toast is posted to the main looper.
		handler = new Handler(Looper.getMainLooper());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = (AudioItem) intent.getParcelableExtra("com.torlaro.songs.ikhits.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("com.torlaro.songs.ikhits.SetRingtoneService.AUDIO_FOLDER");
		// A missing type extra means a ringtone.
		int type = intent.getIntExtra("com.torlaro.songs.ikhits.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

		String directory;
		int typeNameId;
		// Any type other than notification or alarm uses the ringtones folder and name.
		switch (type) {
			case RingtoneManager.TYPE_NOTIFICATION:
				directory = Environment.DIRECTORY_NOTIFICATIONS;
				typeNameId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				directory = Environment.DIRECTORY_ALARMS;
				typeNameId = R.string.alarm_sound;
				break;
			default:
				directory = Environment.DIRECTORY_RINGTONES;
				typeNameId = R.string.ringtone;
				break;
		}

		boolean set = false;
		// With no item nothing is copied, and the user gets the error toast and ERROR broadcast.
		if (item != null) {
			try {
				File file = copySound(item, folder, Environment.getExternalStoragePublicDirectory(directory));
				RingtoneManager.setActualDefaultRingtoneUri(this, type, addToMediaStore(file, item.title, type));
				set = true;
			} catch (IOException | SecurityException ex) {
				// SecurityException: not allowed to write system settings
				ex.printStackTrace();
			}
		}

		// item.title is read only when set is true, and set is only true when item was not null.
		final String message = set ? getString(R.string.sound_set, item.title, getString(typeNameId))
				: getString(R.string.unable_to_set_sound, getString(typeNameId));
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(SetRingtoneService.this, message, Toast.LENGTH_LONG).show();
			}
		});

		Intent result = new Intent(set ? "com.torlaro.songs.ikhits.SetRingtoneService.RINGTONE_SET" : "com.torlaro.songs.ikhits.SetRingtoneService.ERROR");
		// Receivers' filters must list CATEGORY_DEFAULT as well, because every category of the
		// intent has to be in the filter for it to match.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(result);
	}

	// Copies the asset (under the playlist's asset folder) or the remote file into the directory
	private File copySound(AudioItem item, String folder, File directory) throws IOException {
		// The result is ignored. If the folder can't be made, the FileOutputStream below fails
		// with an IOException.
		directory.mkdirs();
		// The file is named after the last path segment of the track's uri. An existing file of
		// that name is truncated and overwritten.
		File file = new File(directory, Uri.parse(item.uri).getLastPathSegment());
		HttpURLConnection connection = null;
		InputStream in;
		if (item.isAsset()) {
			in = getAssets().open(((folder != null) && !"".equals(folder)) ? folder + "/" + item.uri : item.uri);
		} else {
			connection = (HttpURLConnection) new URL(item.uri).openConnection();
			// Any response other than 200 becomes an IOException, which onHandleIntent turns into
			// the error result.
			int responseCode = connection.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK) {
				connection.disconnect();
				throw new IOException("HTTP " + responseCode + " for " + item.uri);
			}
			in = connection.getInputStream();
		}
		// out is closed before in. The connection is disconnected even when the copy throws.
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
			if (connection != null) {
				connection.disconnect();
			}
		}
		return file;
	}

	// Adds the file to the MediaStore as a sound of the type and returns its uri
	private Uri addToMediaStore(File file, String title, int type) {
		String path = file.getAbsolutePath();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, title);
		// null when the extension is unknown.
		values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName())));
		// For the three known types exactly one of these flags is true.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		Uri uri = null;
		try {
			// getContentUriForPath chooses the internal or external audio table from the path.
			uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(path), values);
		} catch (IllegalArgumentException | SecurityException ex) {
			// Providers of API 29 and later may refuse an entry given by its file path (_data)
			ex.printStackTrace();
		}
		// Without a media provider entry (no insert made) the file itself becomes the default
		return (uri != null) ? uri : Uri.fromFile(file);
	}
}
