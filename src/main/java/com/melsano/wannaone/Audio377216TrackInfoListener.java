/*
 * Receives the result of an audio metadata lookup for one item and shows it in the owner's track
 * info dialog. On success it takes artist, album and year from the metadata, or empty strings when
 * the metadata is null. The title and description always come from the item, and the Shoutcast
 * field is cleared. On error it hands the item to the owner's showTrackInfo with no status.
 */
package com.melsano.wannaone;

final class Audio377216TrackInfoListener implements AudioMetadataTask.StatusHandler
{
    final Audio377216 owner;
    final AudioItem item;

    Audio377216TrackInfoListener(Audio377216 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onStatusReceived(final AudioMetadata trackInfo) {
        owner.removeDialog(Audio377216.PROGRESS_DIALOG);
        Audio377216.clearTrackInfo(owner);
        owner.trackInfoTitle = item.title;
        if(trackInfo!=null) {
            owner.trackInfoArtist = trackInfo.getArtist();
            owner.trackInfoAlbum = trackInfo.getAlbum();
            owner.trackInfoYear = trackInfo.getYear();
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio377216.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        Audio377216.cancelQueryTrackInfoTask(owner);
        owner.showDialog(Audio377216.TRACK_INFO_DIALOG);
    }
    @Override
    public final void onError(String error) {
        Audio377216.showTrackInfo(owner, item, null);
    }
}
