package com.mivorio.dev455392.app972920;

/**
 * Receives the tags read by an AssetMetadataTask or a StreamInfoTask on the main thread; null
 * when the file could not be read.
 */
interface ResultCallback {

    void onResult(TrackInfo trackInfo);
}
