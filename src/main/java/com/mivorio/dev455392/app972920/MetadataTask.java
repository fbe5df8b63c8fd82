package com.mivorio.dev455392.app972920;

import android.os.AsyncTask;

/**
 * The background lookup behind a page's track info dialog: the listener statistics of a live
 * stream (StatsTask) or the tags of a bundled or remote file (AssetMetadataTask, StreamInfoTask).
 * The page keeps the running one so that it can cancel it.
 */
abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
