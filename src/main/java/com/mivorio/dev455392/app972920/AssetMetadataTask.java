/*
 * Reads a bundled asset's tags off the calling thread and hands them to a ResultCallback.
 * doInBackground fills a TrackInfo from a MediaMetadataRetriever, or returns null on failure, and
 * onPostExecute passes that value on unchanged.
 */
package com.mivorio.dev455392.app972920;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a file bundled in the app's assets, then closes its descriptor.
 */
class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {
    private final ResultCallback callback;

    AssetMetadataTask(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first descriptor is read; its start offset and length mark where the asset
            // lies inside the package file.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // A data source the retriever rejects gives a null result instead of an exception.
            return null;
        } finally {
            // Runs on success and on failure, so the retriever and the descriptor are freed on
            // both paths; a failed close is only logged.
            try {
                retriever.release();
                files[0].close();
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
