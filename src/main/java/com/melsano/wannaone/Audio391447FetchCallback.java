package com.melsano.wannaone;

final class Audio391447FetchCallback implements ShoutcastTrackInfoTask.StatusHandler
{
    final Audio391447 owner;
    final AudioItem item;

    Audio391447FetchCallback(Audio391447 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onStatusReceived(ShoutcastStatus metadata) {
        owner.showTrackInfo(item, metadata);
    }
    @Override
    public final void onError(String errMsg, String html) {
        // The failed stream's url is kept on the owner, so it is not fetched again, and the
        // dialog opens with the item's own info.
        owner.lastBadUrl = item.url;
        owner.showTrackInfo(item, ShoutcastStatus.empty());
    }
}
