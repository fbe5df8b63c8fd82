package com.mivorio.dev455392.app972920;

/**
 * Tied to one item; on success the stats are passed to showTrackInfo for that item.
 */
final class ItemActionCallback implements ListenerStatsFetcher.Callback {
    final Audio532084 outer;
    final AudioItem item;

    ItemActionCallback(Audio532084 audio532084, AudioItem audioitem)
    {
        outer = audio532084;
        item = audioitem;
    }

    @Override
    public final void onError(String s, int i)
    {
        // only error codes -1 and -3 keep the message
        switch(i)
        {
        case 0:
        case 1:
        case 2:
        // Unlisted codes also land here and are ignored.
        default:
            return;

        case -1: 
        case -3: 
            outer.lastBadHtml = s;
            break;
        }
    }

    @Override
    public final void onStatsLoaded(ListenerStats listenerstats)
    {
        Audio532084.showTrackInfo(outer, item, listenerstats);
    }
}
