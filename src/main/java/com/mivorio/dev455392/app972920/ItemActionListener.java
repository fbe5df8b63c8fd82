package com.mivorio.dev455392.app972920;

/**
 * Receives the outcome of a StatsTask on the main thread.
 */
interface ItemActionListener {

    void onLookupResult(ListenerStats stats);

    /**
     * The stream's status page failed: html is the page that came ("" when none), errorCode one of
     * StatsTask's codes (-1 and -3: the server has no usable status page).
     */
    void onLookupError(String html, int errorCode);
}
