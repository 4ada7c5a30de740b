/*
 * Exercises the Cast plug-in through UnityBridge's static _native_ calls the way Unity's C# would
 * make them, with StandInChromecast devices joining and leaving the network. The main looper is
 * advanced by hand, so work that is posted or delayed runs only when a test says so. Before each
 * test, a fresh Unity activity is launched with the Play services package installed and the
 * connection manager reset. After each test, any session is torn down and every tracked device
 * leaves. What reached Unity is read from UnityPlayer.receivedMessages, where each entry is an
 * object, method and argument triple, filtered by method name.
 */
package com.calranor.jdnow.chromecastandroidplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.IBinder;
import android.os.Looper;

import com.calranor.jdnow.smartpermission.MainNativeActivity;
import com.google.android.gms.cast.CastRemoteDisplayLocalService;
import com.google.android.gms.cast.StandInChromecast;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The Cast plug-in's jobs, called as Unity's C# calls UnityBridge, over the stand-in Chromecasts. */
@RunWith(RobolectricTestRunner.class)
public class UnityBridgeTest {
    /**
     * The app id is passed to every scan. Every callback must be addressed to CALLBACK_OBJECT, and
     * received() asserts this.
     */
    private static final String APP_ID = "5CB45E5A";
    private static final String CALLBACK_OBJECT = "CastCallbacks";

    /**
     * Holds every device put on the network through chromecast(), so the teardown can take them
     * all off. A device built any other way is not tracked.
     */
    private final List<StandInChromecast> mChromecasts = new ArrayList<>();
    private ActivityController<MainNativeActivity> mUnityActivity;

    @Before
    public void launchUnityActivityWithPlayServices() {
        // Both the connection manager and receivedMessages are static, so both are reset here.
        // Otherwise state from an earlier test would carry into this one.
        CastConnectionManager.init((CastConnectionManager) null);
        UnityPlayer.receivedMessages.clear();
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        // Registers a package under the Play services name.
        // withoutPlayServicesScanAndSelectOnlyShowTheErrorNotification deletes it to take the
        // no-services path.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);
        // setup() creates, starts and resumes the activity. The controller is kept for the test
        // that later stops and destroys it.
        mUnityActivity = Robolectric.buildActivity(MainNativeActivity.class).setup();
    }

    @After
    public void takeChromecastsOffTheNetwork() {
        // The session is torn down only when a connection manager exists. After the reset in
        // setup, getInstance stays null unless the test's own calls created a manager.
        if (CastConnectionManager.getInstance() != null) {
            UnityBridge._native_teardownRemoteSession();
        }
        for (StandInChromecast chromecast : mChromecasts) {
            chromecast.leaveNetwork();
        }
        // Leaving the network may post route removals. idle(0) runs them now rather than letting
        // them leak into the next test.
        idle(0);
    }

    /**
     * Creates a device, puts it on the network and records it, so the teardown removes it.
     */
    private StandInChromecast chromecast(String id, String name, String description) {
        StandInChromecast chromecast = new StandInChromecast(id, name, description);
        chromecast.joinNetwork();
        mChromecasts.add(chromecast);
        return chromecast;
    }

    /**
     * Runs the main-looper tasks that fall due within millis of fake time, advancing the clock.
     * idle(0) runs only what is due now.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Returns the argument of each message sent to the given method, in arrival order. message[0]
     * is the object, [1] the method and [2] the argument.
     */
    private static List<String> received(String method) {
        List<String> messages = new ArrayList<>();
        for (String[] message : UnityPlayer.receivedMessages) {
            if (message[1].equals(method)) {
                assertEquals(CALLBACK_OBJECT, message[0]);
                messages.add(message[2]);
            }
        }
        return messages;
    }

    /**
     * Waits 500 ms after starting the scan, the point at which the first device-list update
     * arrives (see the next test).
     */
    private static void scan() {
        UnityBridge._native_startScan(APP_ID, CALLBACK_OBJECT);
        idle(500);
    }

    private static void select(StandInChromecast chromecast) {
        // Selecting a device posts its work to the main looper. idle(0) lets the launch and the
        // callbacks that follow it finish.
        UnityBridge._native_selectCastDevice(chromecast.getRouteId());
        idle(0);
    }

    @Test
    public void scanNotifiesUnityOnceForEachBurstOfRouteChanges() {
        chromecast("kitchen", "Kitchen TV", "Chromecast");
        UnityBridge._native_startScan(APP_ID, CALLBACK_OBJECT);
        // Nothing has arrived at 499 ms and exactly one update arrives at 500 ms, so route changes
        // are held behind a 500 ms delay.
        idle(499);
        assertTrue(received("_callback_OnCastDevicesUpdated").isEmpty());
        idle(1);
        assertEquals(1, received("_callback_OnCastDevicesUpdated").size());

        // Two devices joining within one delay give one more update, not two: the count goes from
        // 1 to 2.
        chromecast("lounge", "Lounge TV", "Chromecast Ultra");
        chromecast("bedroom", "Bedroom TV", "Chromecast");
        idle(500);
        assertEquals(2, received("_callback_OnCastDevicesUpdated").size());

        // The kitchen device leaving gives a third update and leaves two devices.
        mChromecasts.get(0).leaveNetwork();
        idle(500);
        assertEquals(3, received("_callback_OnCastDevicesUpdated").size());
        assertEquals(2, UnityBridge._native_get_DeviceCount());
    }

    @Test
    public void scanWithAnEmptyArgumentStoresNothingAndDoesNotScan() {
        chromecast("kitchen", "Kitchen TV", "Chromecast");
        // With either argument empty, the test expects no message and a device list that holds
        // only the marker.
        UnityBridge._native_startScan("", CALLBACK_OBJECT);
        UnityBridge._native_startScan(APP_ID, "");
        idle(500);
        assertTrue(UnityPlayer.receivedMessages.isEmpty());
        assertArrayEquals(new String[] { "DONE" }, UnityBridge._native_getCastDevices());

        scan();
        // After a valid scan, a call with an empty app id does not replace the callback object.
        // The error still reaches CALLBACK_OBJECT, formatted as code, colon, text: "1:abc".
        UnityBridge._native_startScan("", "OtherObject");
        UnityBridge.notifyError(1, "abc");
        assertEquals(Collections.singletonList("1:abc"), received("_callback_OnCastError"));
    }

    @Test
    public void castDevicesListIdNameAndDescriptionUnlessItIsTheChromecastOne() {
        // Before any scan there are no devices, and the list is just the "DONE" marker.
        assertEquals(0, UnityBridge._native_get_DeviceCount());
        assertFalse(UnityBridge._native_has_foundDevices());
        assertArrayEquals(new String[] { "DONE" }, UnityBridge._native_getCastDevices());

        StandInChromecast kitchen = chromecast("kitchen", "Kitchen TV", "Chromecast Ultra");
        StandInChromecast lounge = chromecast("lounge", "Lounge TV", "Living room");
        scan();

        // Devices follow the marker as id, name and description triples. The description
        // "Chromecast Ultra" comes back as "", while "Living room" is kept. Only the two devices
        // are listed.
        assertArrayEquals(new String[] { "DONE", kitchen.getRouteId(), "Kitchen TV", "", lounge.getRouteId(),
                "Lounge TV", "Living room" }, UnityBridge._native_getCastDevices());
        assertEquals(2, UnityBridge._native_get_DeviceCount());
        assertTrue(UnityBridge._native_has_foundDevices());
    }

    @Test
    public void castDevicesArePagedThreeAtATimeFromOneSnapshot() {
        // Seven devices paged three at a time give 1 + 9 = 10 strings, then 10, then 1 + 3 = 4.
        // first[2] is the first name on each page: TV 1, TV 4 and TV 7.
        for (int i = 1; i <= 7; i++) {
            chromecast("device" + i, "TV " + i, "");
        }
        scan();

        String[] first = UnityBridge._native_getCastDevices();
        // TV 8 joins after the first page but does not appear, because the later pages come from
        // the snapshot taken at the first call.
        chromecast("device8", "TV 8", "");
        String[] second = UnityBridge._native_getCastDevices();
        String[] last = UnityBridge._native_getCastDevices();
        assertEquals(Arrays.asList("NOT_DONE", 10, "TV 1"), Arrays.asList(first[0], first.length, first[2]));
        assertEquals(Arrays.asList("NOT_DONE", 10, "TV 4"), Arrays.asList(second[0], second.length, second[2]));
        assertEquals(Arrays.asList("DONE", 4, "TV 7"), Arrays.asList(last[0], last.length, last[2]));

        // After the "DONE" page, the next call starts a new snapshot from TV 1. With eight devices
        // it is "NOT_DONE" again.
        String[] fresh = UnityBridge._native_getCastDevices();
        assertEquals(Arrays.asList("NOT_DONE", 10, "TV 1"), Arrays.asList(fresh[0], fresh.length, fresh[2]));
    }

    @Test
    public void deviceUpdatesAreHeldBackWhileAListIsBeingPaged() {
        for (int i = 1; i <= 4; i++) {
            chromecast("device" + i, "TV " + i, "");
        }
        scan();
        assertEquals(1, received("_callback_OnCastDevicesUpdated").size());

        // With four devices, the first page leaves one device unread. While that list is half
        // read, a fifth device brings no update, even after 1500 ms.
        UnityBridge._native_getCastDevices();
        chromecast("device5", "TV 5", "");
        idle(1500);
        assertEquals(1, received("_callback_OnCastDevicesUpdated").size());

        // Reading the last page releases the held update, which arrives 500 ms later.
        assertEquals("DONE", UnityBridge._native_getCastDevices()[0]);
        idle(500);
        assertEquals(2, received("_callback_OnCastDevicesUpdated").size());
    }

    @Test
    public void selectingADeviceLaunchesTheAppAndFetchesTheRoomNumber() {
        StandInChromecast kitchen = chromecast("kitchen", "Kitchen TV", "Chromecast");
        scan();
        assertFalse(UnityBridge._native_has_IsConnectedToApp());

        // An unknown route id launches nothing.
        UnityBridge._native_selectCastDevice("unknown-route");
        idle(0);
        assertTrue(received("_callback_OnAppSuccessfullyLaunched").isEmpty());

        UnityBridge._native_selectCastDevice(kitchen.getRouteId());
        // runOneTask runs only the first posted task, so the test can see the still-connecting
        // state before the rest completes.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertFalse(UnityBridge._native_has_IsConnectedToApp()); // still connecting
        idle(0);
        assertEquals(Collections.singletonList("kitchen"), received("_callback_OnAppSuccessfullyLaunched"));
        // The launch is reported with the device id. The room number is the one the device holds.
        assertNotNull(kitchen.getRoomNumber());
        assertEquals(Collections.singletonList(kitchen.getRoomNumber()), received("_callback_OnRoomNumberFetched"));
        assertTrue(UnityBridge._native_has_IsConnectedToApp());

        // Stopping the session disconnects, but the next select shows the app is still running on
        // the device.
        UnityBridge._native_stopRemoteSession();
        idle(0);
        assertFalse(UnityBridge._native_has_IsConnectedToApp());

        // The app still runs on the device: selecting it again joins the same session.
        select(kitchen);
        assertEquals(Arrays.asList("kitchen", "kitchen"), received("_callback_OnAppSuccessfullyLaunched"));
        assertEquals(Arrays.asList(kitchen.getRoomNumber(), kitchen.getRoomNumber()),
                received("_callback_OnRoomNumberFetched"));
    }

    @Test
    public void aLaunchThatFailsIsReportedWithTheDeviceId() {
        StandInChromecast kitchen = chromecast("kitchen", "Kitchen TV", "Chromecast");
        scan();

        UnityBridge._native_selectCastDevice(kitchen.getRouteId());
        // The device leaves after the first task but before the launch completes. The failure is
        // reported with the device id "kitchen" and no success is sent.
        shadowOf(Looper.getMainLooper()).runOneTask();
        kitchen.leaveNetwork();
        idle(0);

        assertEquals(Collections.singletonList("kitchen"), received("_callback_OnAppFailedLaunched"));
        assertTrue(received("_callback_OnAppSuccessfullyLaunched").isEmpty());
    }

    @Test
    public void volumeIsSetOnTheDeviceAndReportedBack() {
        StandInChromecast kitchen = chromecast("kitchen", "Kitchen TV", "Chromecast");
        scan();
        // The volume reads -1.0 while no device is selected.
        assertEquals(-1.0, UnityBridge._native_getCastVolume(), 0.0);

        select(kitchen);
        UnityBridge._native_setCastVolume(0.4f);
        idle(0);

        assertEquals(0.4f, UnityBridge._native_getCastVolume(), 0.0);
        // The argument is Double.toString of the float widened to double: 0.4f gives
        // "0.4000000059604645", not "0.4".
        assertEquals(Collections.singletonList(Double.toString(0.4f)), received("_callback_OnVolumeUpdated"));
    }

    @Test
    public void theAppStoppingByItselfIsReportedUnlessItsCodeIsAnOrdinaryEnd() {
        StandInChromecast kitchen = chromecast("kitchen", "Kitchen TV", "Chromecast");
        scan();
        // Each round reselects the device and then stops the app with a code. All four codes
        // disconnect, which gives four launches. Only 2005 is reported to Unity, with the code as
        // the argument.
        for (int code : new int[] { 0, 15, 2004, 2005 }) {
            select(kitchen);
            kitchen.stopApplication(code);
            idle(0);
            assertFalse(UnityBridge._native_has_IsConnectedToApp());
        }
        assertEquals(4, received("_callback_OnAppSuccessfullyLaunched").size());
        assertEquals(Collections.singletonList("2005"), received("_callback_OnAppDisconnected"));
    }

    @Test
    public void teardownEndsTheSessionAndStopsTheScan() {
        StandInChromecast kitchen = chromecast("kitchen", "Kitchen TV", "Chromecast");
        scan();
        select(kitchen);

        // After teardown a new device brings no second update, so the scan has stopped as well as
        // the session.
        UnityBridge._native_teardownRemoteSession();
        idle(0);
        assertFalse(UnityBridge._native_has_IsConnectedToApp());

        chromecast("lounge", "Lounge TV", "Chromecast");
        idle(500);
        assertEquals(1, received("_callback_OnCastDevicesUpdated").size());
    }

    /** A remote display service, as the plug-in's session would run it. */
    public static class RemoteDisplayService extends CastRemoteDisplayLocalService {
        @Override
        public IBinder onBind(Intent intent) {
            // onBind returns null. setupService only creates the service.
            return null;
        }
    }

    @Test
    public void theUnityActivityStoppingStopsTheScanAndItsDestructionEndsTheSession() {
        chromecast("kitchen", "Kitchen TV", "Chromecast");
        scan();
        // The service is started so the test can check that destroying the activity leaves
        // getInstance null.
        Robolectric.setupService(RemoteDisplayService.class);

        // Pausing and stopping the activity stops the scan: a device that joins later brings no
        // update, even after 500 ms.
        mUnityActivity.pause().stop();
        idle(0);
        chromecast("lounge", "Lounge TV", "Chromecast");
        idle(500);
        assertEquals(1, received("_callback_OnCastDevicesUpdated").size());

        mUnityActivity.destroy();
        assertNull(CastRemoteDisplayLocalService.getInstance());
    }

    @Test
    public void withoutPlayServicesScanAndSelectOnlyShowTheErrorNotification() {
        // Without the package, scan and select post exactly one notification, send nothing to
        // Unity and list no devices.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage("com.google.android.gms");
        StandInChromecast kitchen = chromecast("kitchen", "Kitchen TV", "Chromecast");

        UnityBridge._native_startScan(APP_ID, CALLBACK_OBJECT);
        idle(500);
        UnityBridge._native_selectCastDevice(kitchen.getRouteId());
        idle(0);

        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).size());
        assertTrue(UnityPlayer.receivedMessages.isEmpty());
        assertArrayEquals(new String[] { "DONE" }, UnityBridge._native_getCastDevices());
    }
}
