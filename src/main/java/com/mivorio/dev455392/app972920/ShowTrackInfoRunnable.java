/*
 * Shows the track info dialog for an item without looked-up details, filling the activity's track
 * info fields from the item alone, refreshing the view, then showing the dialog.
 */
package com.mivorio.dev455392.app972920;

/**
 * Runnable to show the track information of an item without looked up details
 */
final class ShowTrackInfoRunnable implements Runnable
{
	final Audio532099 activity;
	final AudioItem item;

	ShowTrackInfoRunnable(final Audio532099 activity, final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.activity.removeDialog(Audio532099.DIALOG_SHOW_PROGRESS);
		Audio532099.clearTrackInfoLoading(this.activity);
		Audio532099.stopBlink(this.activity);
		this.activity.trackInfoTitle = item.title;
		// Artist, album, year and shoutcast are blanked so values left by an earlier lookup are
		// not shown.
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = item.description;
		Audio532099.refreshTrackInfoView(this.activity);
		this.activity.showingTrackInfo = true;

		//display the track info dialog
		this.activity.showDialog(Audio532099.DIALOG_SHOW_TRACK_INFO);
	}
}
