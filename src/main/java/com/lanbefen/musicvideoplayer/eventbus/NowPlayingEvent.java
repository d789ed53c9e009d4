/*
 * Pairs a music item and a video item in one mutable event; nothing checks either for null, and
 * with no equals override, instances compare by identity.
 */
package com.lanbefen.musicvideoplayer.eventbus;

import com.lanbefen.musicvideoplayer.models.MusicItem;
import com.lanbefen.musicvideoplayer.models.VideoItem;

public final class NowPlayingEvent {
    public MusicItem musicItem;
    public VideoItem videoItem;

    public NowPlayingEvent(MusicItem musicItem, VideoItem video) {
        this.musicItem = musicItem;
        this.videoItem = video;
    }
}
