/*
 * Opens the owner's track info dialog with only the item's title and description, after closing
 * the progress dialog and cancelling any running query. The artist, album, year and Shoutcast
 * fields are emptied; the listener's onError runs this directly.
 */
package com.melsano.wannaone;

final class Audio391447FallbackTask implements Runnable
{
    final Audio391447 owner;
    final AudioItem item;

    Audio391447FallbackTask(Audio391447 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);//progress
        Audio391447.clearTrackInfo(owner);
        Audio391447.cancelQueryTrackInfoTask(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio391447.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2); //track info
    }
}
