package com.mivorio.dev455392.app972920;

final class Audio532035_TrackLookupListener implements ItemActionListener {
	final Audio532035 owner;
	final AudioItem item;
	Audio532035_TrackLookupListener(Audio532035 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
    public final void onLookupResult(ListenerStats result) {
		owner.showTrackInfo(this.item, result);
	}
	/**
	 * Only error codes -3 and -1 keep the stream's uri on the owner, so its stats are not asked for
	 * again; then the request is dropped and the progress dialog gives way to the failure toast.
	 */
	@Override
    public final void onLookupError(String html, int errorCode) {
    	switch (errorCode) {
    	case -3:
    	case -1:
    		owner.lastBadHtml = item.uri;
    		break;
    	}
    	owner.clearTrackInfoLoading();
    	new Audio532035_UnableToGetTrackInfoRunnable(owner).run();
	}
}
