package com.mivorio.dev455392.app972920;

import android.widget.Toast;

/**
 * The Runnable that is requested to run when track info lookup has failed
 */
final class UnableToGetTrackInfoRunnable implements Runnable
{
	final Audio532099 activity;

	UnableToGetTrackInfoRunnable(final Audio532099 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		// The progress dialog is also removed on failure so that it does not stay open once the
		// toast appears.
		activity.removeDialog(Audio532099.DIALOG_SHOW_PROGRESS);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
