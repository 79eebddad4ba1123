/*
 * Runnable that shows the track info dialog with only the item's title and description when no
 * metadata is available. It closes the progress UI and blanks the artist, album, year and
 * shoutcast fields. Then it refreshes the views and opens the dialog.
 */
package com.torlaro.songs.ikhits;

final class TrackInfoFallback implements Runnable {
	final Audio573050 owner;
	final AudioItem item;
	
	TrackInfoFallback(Audio573050 owner,AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		
		this.owner.removeDialog(Audio573050.DIALOG_GETTING_TRACK_INFO);
		
		this.owner.hideLoadingProgress();
		
		this.owner.prepareTrackInfoDialog();
		
		this.owner.trackInfoTitle = item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = item.description;
		
		this.owner.updateTrackInfoViews();
		
		this.owner.showingTrackInfo = true;
		
		this.owner.showDialog(Audio573050.DIALOG_TRACK_INFO);
	}
}
