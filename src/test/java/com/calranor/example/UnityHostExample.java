package com.calranor.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;

import com.calranor.jdnow.chromecastandroidplugin.UnityBridge;
import com.calranor.jdnow.smartpermission.MainNativeActivity;
import com.google.android.gms.cast.StandInChromecast;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.VideoPlayerEventQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Constructor;
import java.time.Duration;
import java.util.Arrays;

/**
 * Plays Unity's part, and no more, on a phone that Robolectric runs: Unity's C# calls the Cast plug-in
 * and the Unity activity, the system answers a permission request, and Unity's native video player
 * drives a MediaPlayerListener. UnityPlayer prints each message Unity receives.
 * Run it with: mvn -B -ntp test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void run() throws Exception {
        // The phone has Play services and 1 GB of data partition, half of it free; two Chromecasts are on its network.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 262144, 131072, 131072);
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);
        new StandInChromecast("living-room-tv", "Living Room", "Chromecast Ultra").joinNetwork();
        new StandInChromecast("bedroom-tv", "Bedroom", "Bedroom TV").joinNetwork();
        Robolectric.buildActivity(MainNativeActivity.class).setup();

        // Unity's C#: the Cast plug-in.
        UnityBridge._native_startScan("5CB45E5A", "CastManager");
        idle(500);
        String[] devices = UnityBridge._native_getCastDevices();
        System.out.println("Unity got the devices " + Arrays.toString(devices));
        UnityBridge._native_selectCastDevice(devices[1]);
        idle(0);
        UnityBridge._native_setCastVolume(0.5f);
        idle(0);
        System.out.println("Unity reads the volume " + UnityBridge._native_getCastVolume());

        // Unity's C#: the Unity activity; the system asks the user, who allows the camera.
        MainNativeActivity activity = (MainNativeActivity) UnityPlayer.currentActivity;
        activity.askPermission(5);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] { Manifest.permission.CAMERA })
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { PackageManager.PERMISSION_GRANTED }));
        System.out.println("Unity reads the unique id \"" + activity.getUniqueId() + "\" and "
                + activity.getFreeSize() + " MB free");

        // Unity's native video player: it makes the listener with its queue, then plays a clip to the end.
        long queue = VideoPlayerEventQueue.create();
        Constructor<?> newListener = Class.forName("com.calranor.videoplayer.MediaPlayerListener")
                .getConstructor(long.class);
        newListener.setAccessible(true); // JNI ignores Java's access checks
        Object listener = newListener.newInstance(queue);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("intro.mp4"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setOnPreparedListener((MediaPlayer.OnPreparedListener) listener);
        player.setOnCompletionListener((MediaPlayer.OnCompletionListener) listener);
        player.setDataSource("intro.mp4");
        player.prepareAsync();
        idle(0);
        player.start();
        idle(1000);
        System.out.println("Unity's video player got the events " + Arrays.toString(VideoPlayerEventQueue.events(queue)));
    }
}
