/*
 * Reports a failed track-info lookup by removing the progress dialog and showing a long toast.
 */
package com.mivorio.dev455392.app972920;

import android.widget.Toast;

final class TrackInfoErrorTask
    implements Runnable
{
    final Audio532084 outer;

    TrackInfoErrorTask(Audio532084 activity)
    {
        outer = activity;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(Audio532084.DIALOG_SHOW_PROGRESS);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
