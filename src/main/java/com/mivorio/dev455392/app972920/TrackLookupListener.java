package com.mivorio.dev455392.app972920;

/**
 * Listener for a track lookup, passes the result on to the activity
 */
final class TrackLookupListener implements ItemActionListener
{
	final Audio532099 activity;
	final AudioItem item;

	TrackLookupListener(final Audio532099 activity, final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLookupResult(final ListenerStats result)
	{
		Audio532099.showTrackInfo(activity, item, result);
	}

	@Override
	public final void onLookupError(final String html, final int failureCode)
	{
		//remember the failing stream only for failure codes -3 and -1
		if((failureCode == -3) || (failureCode == -1))
		{
			// Any other failure code leaves lastBadHtml holding the stream of an earlier failure,
			// if there was one.
			activity.lastBadHtml = item.uri;
		}
		Audio532099.clearTrackInfoLoading(activity);
		activity.runOnUiThread(new UnableToGetTrackInfoRunnable(activity));
	}
}
