/*
 * Part of the Cast stand-in (the served Cast library needs Google Play services and a Cast
 * device): a plain stand-in device that keeps what the app sends it.
 */
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaInfo;

public class RemoteMediaClient {

    private MediaInfo mediaInfo;
    private boolean paused;

    public void load(MediaInfo info) {
        mediaInfo = info;
        paused = false;
    }

    public void pause() {
        paused = true;
    }

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public boolean isPaused() {
        return paused;
    }
}
