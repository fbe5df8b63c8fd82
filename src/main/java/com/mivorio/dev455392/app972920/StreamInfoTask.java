/*
 * Runs the retriever on the task's background thread against urls[0] only, then hands the main
 * thread's callback either the TrackInfo or null when the retriever threw a RuntimeException.
 */
package com.mivorio.dev455392.app972920;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file from its address.
 */
class StreamInfoTask extends MetadataTask<String, TrackInfo> {
    private final ResultCallback callback;

    StreamInfoTask(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The header map selects the network overload; an address the retriever cannot open
            // throws a RuntimeException, which becomes null below.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Runs on both paths; on success the TrackInfo has already read every tag, so
                // releasing here loses nothing.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onResult(trackInfo);
    }
}
