/*
 * Hands loaded stream info on to the owner's showTrackInfo. For error codes -3 or -1 it keeps the
 * returned HTML in owner.lastBadHtml and ignores other errors.
 */
package com.torlaro.songs.ikhits;

final class TrackInfoListener implements StreamInfoLoader.Listener {
	final Audio573050 owner;
	final AudioItem item;
	
	TrackInfoListener(Audio573050 owner,AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onInfoLoaded(ShoutcastMetadata metadata) {
		owner.showTrackInfo(this.item,metadata);
	}
	
	@Override
	public final void onError(String html,int errorCode) {
		if ((errorCode == -3) || (errorCode == -1)) {
			this.owner.lastBadHtml = html;
		}
	}
}
