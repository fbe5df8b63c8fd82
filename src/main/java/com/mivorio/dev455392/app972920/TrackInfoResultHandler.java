package com.mivorio.dev455392.app972920;

/**
 * Callback receiving the looked up track info and showing it in the track info dialog
 */
final class TrackInfoResultHandler implements ResultCallback
{
	final Audio532099 activity;
	final AudioItem item;

	TrackInfoResultHandler(final Audio532099 activity, final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(final TrackInfo trackInfo)
	{
		// The progress dialog is removed before the track info dialog is shown. removeDialog
		// discards it, so it is built afresh the next time it is shown.
		activity.removeDialog(Audio532099.DIALOG_SHOW_PROGRESS);
		Audio532099.clearTrackInfoLoading(this.activity);
		this.activity.trackInfoTitle = item.title;
		if(trackInfo != null)
		{
			//show the track information
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		}
		else
		{
			//no track information found
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = item.description;
		Audio532099.refreshTrackInfoView(this.activity);
		// The flag is set before the info dialog is shown, in the same order as ShowTrackInfoRunnable.
		this.activity.showingTrackInfo = true;
		Audio532099.stopBlink(this.activity);

		//display the track info dialog
		this.activity.showDialog(Audio532099.DIALOG_SHOW_TRACK_INFO);
	}
}
