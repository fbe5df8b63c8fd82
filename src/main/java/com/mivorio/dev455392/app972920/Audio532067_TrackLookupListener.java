package com.mivorio.dev455392.app972920;

final class Audio532067_TrackLookupListener implements ItemActionListener {
	final Audio532067 owner;
	final AudioItem item;
	Audio532067_TrackLookupListener(Audio532067 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
    public final void onLookupResult(ListenerStats result) {
		owner.showTrackInfo(this.item, result);
	}
	/**
	 * Only error codes -3 and -1 keep the failing stream's uri on the owner; other codes are ignored.
	 */
	@Override
    public final void onLookupError(String html, int errorCode) {
    	switch (errorCode) {
    	case -3:
    	case -1:
    		owner.lastBadHtml = item.uri;
    		break;
    	}
	}
}
