package com.unity3d.player;

/**
 * Java face of the stand-in for Unity's native video player (stubs/native/video_player_queue.c), not
 * Unity's code: it makes an event queue, whose handle MediaPlayerListener takes, and reads back the
 * event codes posted to it. The library is loaded by the class loader that loads MediaPlayerListener.
 */
public final class VideoPlayerEventQueue {
    static {
        System.load(new java.io.File("target/native/libvideoplayerqueue.so").getAbsolutePath());
    }

    public static native long create();

    public static native int[] events(long queue);
}
