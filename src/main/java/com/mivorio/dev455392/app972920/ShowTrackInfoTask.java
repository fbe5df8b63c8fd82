/*
 * Fills the track-info fields from the item's own title and description, with artist, album, year
 * and shoutcast blank, then shows the track-info dialog in place of the progress dialog.
 */
package com.mivorio.dev455392.app972920;

final class ShowTrackInfoTask
    implements Runnable
{
    final Audio532084 outer;
    final AudioItem item;

    ShowTrackInfoTask(Audio532084 activity, AudioItem item)
    {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(Audio532084.DIALOG_SHOW_PROGRESS);
        Audio532084.finishTrackInfoRequest(outer);
        Audio532084.prepareTrackInfoDialog(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Every field is assigned before this call, so no value from an earlier track is shown.
        Audio532084.updateTrackInfo(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(Audio532084.DIALOG_SHOW_TRACK_INFO);
    }
}
