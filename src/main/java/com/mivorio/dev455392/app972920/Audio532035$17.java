package com.mivorio.dev455392.app972920;

final class Audio532035$17 implements ResultCallback {
	final Audio532035 owner;
	final AudioItem item;

	Audio532035$17(Audio532035 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo result) {
		owner.removeDialog(3);
		Audio532035.access$5300(owner);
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
		Audio532035.access$5100(owner);
		owner.showingTrackInfo = true;
		Audio532035.access$5500(owner);
		owner.showDialog(2);
	}
}
