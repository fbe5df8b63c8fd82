/*
 * Takes a metadata lookup's TrackInfo and opens the owner's track info dialog. A null result
 * leaves artist, album and year empty, while title and description come from the item either way.
 */
package com.mivorio.dev455392.app972920;

final class Audio532035_TrackInfoResultHandler implements ResultCallback {
	final Audio532035 owner;
	final AudioItem item;

	Audio532035_TrackInfoResultHandler(Audio532035 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo result) {
		owner.removeDialog(3);
		owner.clearTrackInfoLoading();
		owner.trackInfoTitle = item.title;
		if (result != null) {
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;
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
		owner.stopBlink();
		owner.showDialog(2);
	}
}
