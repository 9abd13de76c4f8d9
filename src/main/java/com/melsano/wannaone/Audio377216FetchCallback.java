package com.melsano.wannaone;

final class Audio377216FetchCallback implements ShoutcastTrackInfoTask.StatusHandler
{
    final Audio377216 owner;
    final AudioItem item;

    Audio377216FetchCallback(Audio377216 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onStatusReceived(ShoutcastStatus metadata) {
        Audio377216.showTrackInfo(owner, item, metadata);
    }
    @Override
    public final void onError(String errMsg, String html) {
        // The owner keeps the failed stream's url, so that stream is not fetched again, and shows
        // the error toast instead of track info.
        owner.lastBadUrl = item.url;
        Audio377216.showTrackInfo(owner, item, null);
    }
}
