package com.torlaro.songs.ikhits;

import android.widget.Toast;

/**
 * Closes the progress dialog and shows a long toast saying that track info could not be loaded.
 */
final class TrackInfoErrorToast implements Runnable {
	final Audio573050 owner;
	
	TrackInfoErrorToast(Audio573050 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		this.owner.removeDialog(Audio573050.DIALOG_GETTING_TRACK_INFO);
		
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
