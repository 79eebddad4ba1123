/*
 * Callback that receives a track's metadata and shows it in the owner's track info dialog. It
 * closes the progress dialog and spinner, then copies the item's title and description and the
 * metadata's artist, album and year into the owner's fields. Last, it refreshes the views and
 * opens the info dialog.
 */
package com.torlaro.songs.ikhits;

final class MetadataListener implements MetadataCallback {
	final Audio573050 owner;
	final AudioItem item;
	
	MetadataListener(Audio573050 owner,AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata md) {
		// The progress dialog is closed before the track info dialog is shown.
		this.owner.removeDialog(Audio573050.DIALOG_GETTING_TRACK_INFO);
		this.owner.hideLoadingProgress();
		
		this.owner.trackInfoTitle = item.title;
		// Null metadata blanks the three fields, so no values from an earlier track remain.
		if (md != null) {
			this.owner.trackInfoArtist = md.artist;
			this.owner.trackInfoAlbum = md.album;
			this.owner.trackInfoYear = md.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = item.description;
		
		this.owner.updateTrackInfoViews();
		
		this.owner.showingTrackInfo = true;
		this.owner.prepareTrackInfoDialog();

		this.owner.showDialog(Audio573050.DIALOG_TRACK_INFO);
	}
}
