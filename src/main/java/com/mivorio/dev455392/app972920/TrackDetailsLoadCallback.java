/*
 * Receives looked-up track details and replaces the progress dialog with the track-info dialog.
 * Artist, album and year come from the result; title and description come from the item.
 */
package com.mivorio.dev455392.app972920;

final class TrackDetailsLoadCallback
    implements ResultCallback
{
    final Audio532084 outer;
    final AudioItem item;

    TrackDetailsLoadCallback(Audio532084 activity, AudioItem item)
    {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo trackInfo)
    {
        outer.removeDialog(Audio532084.DIALOG_SHOW_PROGRESS);
        Audio532084.finishTrackInfoRequest(outer);
        outer.trackInfoTitle = item.title;
        // A null result still shows the dialog, with these three fields blanked rather than left
        // over from an earlier track.
        if(trackInfo != null)
        {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio532084.updateTrackInfo(outer);
        outer.showingTrackInfo = true;
        Audio532084.prepareTrackInfoDialog(outer);
        outer.showDialog(Audio532084.DIALOG_SHOW_TRACK_INFO);
    }
}
