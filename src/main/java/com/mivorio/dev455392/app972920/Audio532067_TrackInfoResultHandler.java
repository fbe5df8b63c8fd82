/*
 * Takes a metadata lookup's TrackInfo and opens the owner's track info dialog. A null result
 * leaves artist, album and year empty, while title and description come from the item either way;
 * blinking starts.
 */
package com.mivorio.dev455392.app972920;

final class Audio532067_TrackInfoResultHandler implements ResultCallback {
	final Audio532067 owner;
	final AudioItem item;

	Audio532067_TrackInfoResultHandler(Audio532067 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.clearTrackInfoLoading();
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// All fields are set before the refresh so that the view shows this track.
		owner.refreshTrackInfoView();
		owner.showingTrackInfo = true;
		owner.startBlinking();
		owner.showDialog(2);
	}
}
