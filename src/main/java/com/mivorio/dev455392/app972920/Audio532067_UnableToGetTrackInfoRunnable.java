/*
 * Takes down the owner's dialog 3 and shows a long toast saying the track info could not be got.
 */
package com.mivorio.dev455392.app972920;

import android.widget.Toast;

final class Audio532067_UnableToGetTrackInfoRunnable implements Runnable {
	final Audio532067 owner;

	Audio532067_UnableToGetTrackInfoRunnable(Audio532067 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
