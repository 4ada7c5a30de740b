/*
 * Tests the Unity activity's permission, location, unique-id and free-space calls through
 * Robolectric shadows, reading what reached Unity from UnityPlayer.receivedMessages. answerRequest
 * plays the permission dialog: it takes the pending request intent, grants or leaves the
 * permission, and sends the result back. deny calls onRequestPermissionsResult directly, so a
 * request code can be paired with any permission.
 */
package com.calranor.jdnow.smartpermission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Unity activity's jobs, called as Unity's C# calls them on UnityPlayer.currentActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainNativeActivityTest {
    /**
     * PERMISSIONS[code - 1] is the permission that request codes 1 to 5 map to in these tests.
     */
    private static final String[] PERMISSIONS = { Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CALL_PHONE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA };

    private MainNativeActivity mActivity;

    @Before
    public void launch() {
        // receivedMessages is static, so it is cleared before each launch.
        UnityPlayer.receivedMessages.clear();
        Robolectric.buildActivity(MainNativeActivity.class).setup();
        // The test relies on setup() leaving currentActivity pointing at the newly created
        // activity.
        mActivity = (MainNativeActivity) UnityPlayer.currentActivity;
    }

    private static List<String> received() {
        List<String> messages = new ArrayList<>();
        for (String[] message : UnityPlayer.receivedMessages) {
            // Every message must go to "MainNativeActivity". Each is flattened to "method
            // argument" for comparison.
            assertEquals("MainNativeActivity", message[0]);
            messages.add(message[1] + " " + message[2]);
        }
        return messages;
    }

    /** The system's answer to the pending permission request, as the permission dialog gives it. */
    private void answerRequest(boolean granted) {
        // The pending request is taken from the started-for-result intents and removed from them.
        // It carries the requested permission names.
        Intent request = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        String[] permissions = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        if (granted) {
            // Granting makes the activity's own permission checks agree with the answer. A denial
            // leaves the permission as it was.
            shadowOf(mActivity.getApplication()).grantPermissions(permissions);
        }
        int result = granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        // receiveResult hands the result back under the request's code. There is one result
        // because each request names one permission.
        shadowOf(mActivity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { result }));
    }

    private void deny(int requestCode, String permission) {
        // The activity's callback is called directly, without any request having been made.
        mActivity.onRequestPermissionsResult(requestCode, new String[] { permission },
                new int[] { PackageManager.PERMISSION_DENIED });
    }

    @Test
    public void eachCodeAsksTheSystemForItsPermission() {
        // Each code 1 to 5 asks for exactly its own permission. Each is denied, which sends one
        // message per code.
        for (int code = 1; code <= 5; code++) {
            mActivity.askPermission(code);
            ShadowActivity.PermissionsRequest request = shadowOf(mActivity).getLastRequestedPermission();
            assertEquals(code, request.requestCode);
            assertArrayEquals(new String[] { PERMISSIONS[code - 1] }, request.requestedPermissions);
            answerRequest(false);
        }
        // Code 6 starts no request: the last request stays code 5 and there are still five
        // messages.
        mActivity.askPermission(6);
        assertEquals(5, shadowOf(mActivity).getLastRequestedPermission().requestCode);
        assertEquals(5, received().size());
    }

    @Test
    public void theSystemsAnswerReachesUnity() {
        mActivity.askPermission(5);
        answerRequest(true);
        mActivity.askPermission(2);
        answerRequest(false);
        // A grant sends an empty argument. A denial with no rationale to show sends "false".
        assertEquals(Arrays.asList("_callback_OnPermissionGranted ", "_callback_OnPermissionDenied false"),
                received());

        // Denied while the user may still be asked: each code looks up its own permission's rationale.
        UnityPlayer.receivedMessages.clear();
        shadowOf(mActivity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        for (int code = 1; code <= 5; code++) {
            // The rationale flag is set only for the permission of the code being denied, then
            // cleared. Five "true" answers show that each code looks up its own permission.
            shadowOf(mActivity.getPackageManager()).setShouldShowRequestPermissionRationale(PERMISSIONS[code - 1], true);
            deny(code, PERMISSIONS[code - 1]);
            shadowOf(mActivity.getPackageManager()).setShouldShowRequestPermissionRationale(PERMISSIONS[code - 1], false);
        }
        // Code 9 maps to no permission here, so even with the CALL_PHONE rationale set, the answer
        // is the sixth message, "false".
        shadowOf(mActivity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE, true);
        deny(9, Manifest.permission.CALL_PHONE);
        // An interrupted request answers with empty arrays: a denial.
        mActivity.onRequestPermissionsResult(2, new String[0], new int[0]);
        assertEquals(Arrays.asList("_callback_OnPermissionDenied true", "_callback_OnPermissionDenied true",
                "_callback_OnPermissionDenied true", "_callback_OnPermissionDenied true",
                "_callback_OnPermissionDenied true", "_callback_OnPermissionDenied false",
                "_callback_OnPermissionDenied true"), received());
    }

    @Test
    public void anAlreadyGrantedPermissionOnlyShowsAToast() {
        shadowOf(mActivity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Codes map to permissions as in askPermission: 5 is CAMERA and is granted, 4 is not, and
        // 6 has no permission.
        assertTrue(mActivity.HasPermissionGranted(5));
        assertFalse(mActivity.HasPermissionGranted(4));
        assertFalse(mActivity.HasPermissionGranted(6));
        assertTrue(mActivity.isAndroidM());

        // With the permission already held, nothing is requested, a toast names the permission and
        // Unity gets no message.
        mActivity.askPermission(5);
        assertNull(shadowOf(mActivity).getLastRequestedPermission());
        assertEquals("android.permission.CAMERA is already granted.", ShadowToast.getTextOfLatestToast());
        assertTrue(received().isEmpty());
    }

    @Test
    public void withFineLocationGrantedAndGpsOffTheLocationSettingsAreOpened() {
        LocationManager locationManager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
        // GPS is off, so granting fine location should lead to the location settings.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        mActivity.askPermission(1);
        shadowOf(Looper.getMainLooper()).idle();

        answerRequest(true);
        shadowOf(Looper.getMainLooper()).idle();
        // Granting fine location with GPS off opens the location source settings under request
        // code 7.
        ShadowActivity.IntentForResult settings = shadowOf(mActivity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        assertEquals(7, settings.requestCode);

        // Asking again when the permission is already held and GPS is still off opens the settings
        // again.
        mActivity.askPermission(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, shadowOf(mActivity).getNextStartedActivityForResult().requestCode);

        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // With GPS on, nothing is started.
        mActivity.askPermission(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(mActivity).getNextStartedActivityForResult());
    }

    @Test
    public void uniqueIdComesFromPreferencesAndFreeSizeInWholeMegabytes() {
        // getUniqueId gives "" while the "rioUniqueId" key is absent from the "MobileRio"
        // preferences.
        assertEquals("", mActivity.getUniqueId());
        mActivity.getSharedPreferences("MobileRio", Context.MODE_PRIVATE).edit()
                .putString("rioUniqueId", "rio-42").commit();
        assertEquals("rio-42", mActivity.getUniqueId());

        // 700 free blocks of 4096 bytes: 2.7 MB; 300 of them available to the app.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 700, 300);
        // 700 × 4096 = 2,867,200 bytes, which is 2.73 MB truncated to 2. Counting the 300
        // available blocks instead would give 1,228,800 bytes, or 1.
        assertEquals(2, mActivity.getFreeSize());
    }
}
