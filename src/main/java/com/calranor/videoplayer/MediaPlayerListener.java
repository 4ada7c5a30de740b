/*
 * Forwards MediaPlayer callbacks and SurfaceTexture frame callbacks to native code as small
 * integer events. Each callback sends the opaque queue handle given at construction to
 * postMediaPlayerEvent together with its event code. The Java side never reads the handle, so
 * native code gets no data beyond the code itself.
 */
package com.calranor.videoplayer;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;

class MediaPlayerListener
    implements MediaPlayer.OnCompletionListener,
               MediaPlayer.OnErrorListener,
               MediaPlayer.OnInfoListener,
               MediaPlayer.OnPreparedListener,
               MediaPlayer.OnSeekCompleteListener,
               SurfaceTexture.OnFrameAvailableListener {

    /**
     * The handle is stored unchanged and passed back with every event.
     */
    public MediaPlayerListener(long eventQueue) {
        m_eventQueue = eventQueue;
    }

    // MediaPlayer Listeners
    public void onCompletion(MediaPlayer mp) {
        postMediaPlayerEvent(m_eventQueue, EVENT_PLAYBACK_COMPLETED);
    }

    /**
     * Returning true marks the error as handled, so MediaPlayer does not then call onCompletion as
     * well.
     */
    public boolean onError(MediaPlayer mp, int what, int extra) {
        postMediaPlayerEvent(m_eventQueue, EVENT_ERROR);
        return true; // event is consumed
    }

    /**
     * Only buffering start and end are posted; any other info code returns false and sends
     * nothing.
     */
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                postMediaPlayerEvent(m_eventQueue, EVENT_BUFFERING_START);
                return true;

            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                postMediaPlayerEvent(m_eventQueue, EVENT_BUFFERING_END);
                return true;

            default:
                return false;
        }
    }

    public void onPrepared(MediaPlayer mp) {
        postMediaPlayerEvent(m_eventQueue, EVENT_PREPARED);
    }

    public void onSeekComplete(MediaPlayer mp) {
        postMediaPlayerEvent(m_eventQueue, EVENT_SEEK_COMPLETE);
    }


    // SurfaceTexture Listener
    public void onFrameAvailable(SurfaceTexture st) {
        postMediaPlayerEvent(m_eventQueue, EVENT_FRAME_AVAILABLE);
    }


    /**
     * These values are the only thing native code receives, so they must keep these exact numbers.
     */
    private static final int EVENT_PLAYBACK_COMPLETED = 0;
    private static final int EVENT_ERROR              = 1;
    private static final int EVENT_BUFFERING_START    = 2;
    private static final int EVENT_BUFFERING_END      = 3;
    private static final int EVENT_PREPARED           = 4;
    private static final int EVENT_SEEK_COMPLETE      = 5;
    private static final int EVENT_FRAME_AVAILABLE    = 6;

    /**
     * Implemented in a native library loaded elsewhere; it is called from whatever thread raised
     * the callback.
     */
    private native void postMediaPlayerEvent(long eventQueue, int event);

    private long m_eventQueue;
}
