/*
 * The constructor reads title, artist, album and year once, so the retriever can be released right
 * afterwards; extractMetadata gives null for an absent tag.
 */
package com.mivorio.dev455392.app972920;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file; a tag the file lacks is null.
 */
class TrackInfo {
    final String artist;
    final String album;
    final String year;
    private final String title;

    /**
     * The retriever must already have its data source set.
     */
    TrackInfo(MediaMetadataRetriever retriever) {
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    String getTitle() {
        return title;
    }
}
