/*
 * Handles an audio metadata lookup for one item by filling the owner's track info fields and
 * opening the dialog. Artist, album and year come from the metadata, or become empty strings when
 * it is null. The title and description always come from the item, and the Shoutcast field is
 * cleared. The running query is cancelled only after the fields are set and just before the dialog
 * opens.
 */
package com.melsano.wannaone;

final class Audio391447TrackInfoListener implements AudioMetadataTask.StatusHandler
{
    final Audio391447 owner;
    final AudioItem item;

    Audio391447TrackInfoListener(Audio391447 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onStatusReceived(final AudioMetadata trackInfo) {
        owner.removeDialog(3);//progress
        Audio391447.clearTrackInfo(owner);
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
        Audio391447.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        Audio391447.cancelQueryTrackInfoTask(owner);
        owner.showDialog(2); //track info
    }
    @Override
    public final void onError(String error) {
        // Unreadable tags still open the dialog with the item's own title and description.
        new Audio391447FallbackTask(owner, item).run();
    }
}
