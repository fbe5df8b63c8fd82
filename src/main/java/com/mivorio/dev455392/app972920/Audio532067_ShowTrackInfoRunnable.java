/*
 * Opens the owner's track info dialog from the item alone. Artist, album, year and shoutcast are
 * blanked, title and description come from the item, and blinking starts.
 */
package com.mivorio.dev455392.app972920;

final class Audio532067_ShowTrackInfoRunnable implements Runnable {
	final Audio532067 owner;
	final AudioItem item;

	Audio532067_ShowTrackInfoRunnable(Audio532067 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfoLoading();
		owner.startBlinking();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The fields are set before the refresh so that the view shows this item.
		owner.refreshTrackInfoView();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
