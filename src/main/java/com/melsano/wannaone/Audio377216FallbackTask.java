/*
 * When run, closes the progress dialog, clears the track info and cancels any running track info
 * query. It then opens the owner's track info dialog with only the item's title and description,
 * and sets the artist, album, year and Shoutcast fields to empty strings.
 */
package com.melsano.wannaone;

final class Audio377216FallbackTask implements Runnable
{
    final Audio377216 owner;
    final AudioItem item;

    Audio377216FallbackTask(Audio377216 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio377216.PROGRESS_DIALOG);
        Audio377216.clearTrackInfo(owner);
        Audio377216.cancelQueryTrackInfoTask(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio377216.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(Audio377216.TRACK_INFO_DIALOG);
    }
}
