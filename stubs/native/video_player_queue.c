/*
 * Stand-in for the native side of Unity's video player: not Unity's code. It keeps, per queue handle,
 * the event codes that MediaPlayerListener posts, and lets the Java face
 * com.unity3d.player.VideoPlayerEventQueue make a queue and read it back.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

typedef struct {
    jint *events;
    jsize count;
    jsize capacity;
} EventQueue;

JNIEXPORT jlong JNICALL Java_com_unity3d_player_VideoPlayerEventQueue_create(JNIEnv *env, jclass cls)
{
    return (jlong) (intptr_t) calloc(1, sizeof(EventQueue));
}

JNIEXPORT jintArray JNICALL Java_com_unity3d_player_VideoPlayerEventQueue_events(JNIEnv *env, jclass cls, jlong handle)
{
    EventQueue *queue = (EventQueue *) (intptr_t) handle;
    jintArray result = (*env)->NewIntArray(env, queue->count);
    (*env)->SetIntArrayRegion(env, result, 0, queue->count, queue->events);
    return result;
}

JNIEXPORT void JNICALL Java_com_calranor_videoplayer_MediaPlayerListener_postMediaPlayerEvent(JNIEnv *env, jobject listener, jlong handle, jint event)
{
    EventQueue *queue = (EventQueue *) (intptr_t) handle;
    if (queue->count == queue->capacity) {
        queue->capacity = queue->capacity ? queue->capacity * 2 : 8;
        queue->events = realloc(queue->events, queue->capacity * sizeof(jint));
    }
    queue->events[queue->count++] = event;
}
