package com.melsano.wannaone;

final class Audio377216FetchCallback implements MetadataDownloader.DownloadCallback
{
    final Audio377216 owner;
    final AudioItem item;

    Audio377216FetchCallback(Audio377216 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onSuccess(StreamMetadata metadata) {
        Audio377216.fetchTrackInfo(owner, item, metadata);
    }
    @Override
    public final void onError(String html, int responseCode) {
        // Only response codes -3 and -1 keep the returned html on the owner; any other error is
        // dropped.
        if(responseCode==-3||responseCode==-1)
            owner.lastHtml = html;
    }
}
