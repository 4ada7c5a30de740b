/*
 * Checks that a MediaPlayerListener registered for every player callback, and for frame
 * availability on a SurfaceTexture, posts an integer code to the queue it was built with and to no
 * other queue.
 */
package com.calranor.videoplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;

import com.unity3d.player.VideoPlayerEventQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerListenerTest {
    @Test
    public void eachEventIsPostedWithItsCodeToTheListenersQueue() throws IOException {
        long queue = VideoPlayerEventQueue.create();
        // A second queue is created so that a post sent to the wrong queue would show up in it.
        long otherQueue = VideoPlayerEventQueue.create();
        MediaPlayerListener listener = new MediaPlayerListener(queue);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("song.mp4"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource("song.mp4");
        player.setOnPreparedListener(listener);
        player.setOnSeekCompleteListener(listener);
        player.setOnCompletionListener(listener);
        player.setOnErrorListener(listener);
        player.setOnInfoListener(listener);
        SurfaceTexture texture = new SurfaceTexture(0);
        texture.setOnFrameAvailableListener(listener);

        ShadowMediaPlayer shadowPlayer = shadowOf(player);
        // The shadow invokes each listener at once, so the codes arrive in the order the calls are
        // made here.
        shadowPlayer.invokePreparedListener();
        shadowPlayer.invokeSeekCompleteListener();
        shadowPlayer.invokeCompletionListener();
        shadowPlayer.invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        shadowPlayer.invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
        shadowPlayer.invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        // onFrameAvailable is called directly rather than by waiting for the texture to produce a
        // frame.
        listener.onFrameAvailable(texture);
        shadowPlayer.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);

        // Eight events give seven codes, in the order the events fired.
        assertArrayEquals(new int[] { 4, 5, 0, 2, 3, 6, 1 }, VideoPlayerEventQueue.events(queue));
        // This onInfo call returns false and adds no code: the count stays 7.
        assertFalse(listener.onInfo(player, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0));
        assertEquals(7, VideoPlayerEventQueue.events(queue).length);
        // The other queue gets nothing.
        assertEquals(0, VideoPlayerEventQueue.events(otherQueue).length);
    }
}
