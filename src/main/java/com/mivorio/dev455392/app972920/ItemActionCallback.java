package com.mivorio.dev455392.app972920;

/**
 * Tied to one item; on success the stats are passed to showTrackInfo for that item.
 */
final class ItemActionCallback implements ItemActionListener {
    final Audio532084 outer;
    final AudioItem item;

    ItemActionCallback(Audio532084 activity, AudioItem item)
    {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onLookupError(String html, int errorCode)
    {
        // the lookup failed: close the progress dialog with the failure toast
        Audio532084.finishTrackInfoRequest(outer);
        new TrackInfoErrorTask(outer).run();
        // only error codes -1 and -3 keep the track's uri, which is then not looked up again
        switch(errorCode)
        {
        case 0:
        case 1:
        case 2:
        // Unlisted codes also land here and are ignored.
        default:
            return;

        case -1: 
        case -3: 
            outer.lastBadHtml = item.uri;
            break;
        }
    }

    @Override
    public final void onLookupResult(ListenerStats stats)
    {
        Audio532084.showTrackInfo(outer, item, stats);
    }
}
