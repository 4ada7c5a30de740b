/*
 * Lets Unity scripts check and request Android runtime permissions, read a stored id, and read
 * free storage, and it reports each permission result back to Unity with UnitySendMessage. The
 * numeric codes 1 to 5 have the same meaning in askPermission, HasPermissionGranted and
 * onRequestPermissionsResult. A request goes from askPermission to askForPermission, and the
 * system answers later in onRequestPermissionsResult. When fine location (code 1) is granted,
 * askForGPS checks the device location settings through Google Play services, using the client
 * that is connected only between onStart and onStop.
 */
package com.calranor.jdnow.smartpermission;

import android.Manifest;
import android.content.Context;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.PermissionChecker;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class MainNativeActivity extends UnityPlayerActivity {

    /**
     * Name of the private preferences file and the key inside it; this class only reads the key,
     * so it yields "" until something else stores a value.
     */
    private static final String PREFS_NAME = "MobileRio";
    private static final String UNIQUE_ID = "rioUniqueId";

    // Permission IDs
    static private final Integer LOCATION = 1;
    static private final Integer CALL = 2;
    static private final Integer WRITE_EXST = 3;
    static private final Integer READ_EXST = 4;
    static private final Integer CAMERA = 5;
    /**
     * Request code for the location settings dialog; its outcome comes back through
     * onActivityResult with 7, which keeps it apart from the permission codes 1 to 5.
     */
    static private final Integer GPS_SETTINGS = 7;

    private String TAG = "SMARTPERMISSION";

    // Google Api Client
    private GoogleApiClient client;
    // Location Request
    private LocationRequest mLocationRequest;
    // Result
    private PendingResult<LocationSettingsResult> result;
    // Preferences
    private SharedPreferences preferences;

    /**
     * The client is built here but connected only in onStart; preferences is also set here, so
     * getUniqueId and the settings check need onCreate to have run first.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Leave fullscreen mode
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Create an instance of GoogleAPIClient.
        client = new GoogleApiClient.Builder(this)
                .addApi(AppIndex.API)
                .addApi(LocationServices.API)
                .build();

        preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // Logs "" when no id has been stored.
        String uniqueId = preferences.getString(UNIQUE_ID, "");
        Log.d("TAG", "uniqueId is "+uniqueId);
        Log.d("TAG", "onCreate called!");
    }

    /**
     * Public so Unity can call it; returns "" when the key is absent, and preferences is null
     * before onCreate.
     */
    public String getUniqueId() {
        return preferences.getString(UNIQUE_ID, "");
    }

    //---------------------------------------------------------------------------------//
    // Android Permissions
    //---------------------------------------------------------------------------------//

    public void askPermission(int permissionCode) {
        // Codes outside 1 to 5 fall through the switch and do nothing, so Unity gets no callback
        // for them. Code 1 also calls askForGPS at once, but that only acts if location is already
        // granted; on a first grant the check runs later from onRequestPermissionsResult.
        Log.d("TAG", " ask Permission code "+permissionCode );
        switch (permissionCode) {
            case 1 : askForPermission(Manifest.permission.ACCESS_FINE_LOCATION, LOCATION);askForGPS();break;
            case 2 : askForPermission(Manifest.permission.CALL_PHONE, CALL);break;
            case 3 : askForPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, WRITE_EXST);break;
            case 4 : askForPermission(Manifest.permission.READ_EXTERNAL_STORAGE, READ_EXST);break;
            case 5 : askForPermission(Manifest.permission.CAMERA, CAMERA);break;
        }
    }

    /**
     * If the permission is already held, this shows a toast and sends Unity no callback. Otherwise
     * the system's answer arrives asynchronously in onRequestPermissionsResult with the same
     * request code.
     */
    private void askForPermission(String permission, Integer requestCode) {
        if (!HasPermissionGranted(requestCode)) {
            Log.d("TAG ", " not available");
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                ActivityCompat.requestPermissions(this,new String[]{permission}, requestCode.intValue());
            } else {
                Log.d("TAG ", "not available asking for permission");
                ActivityCompat.requestPermissions(this,new String[]{permission}, requestCode.intValue());
            }
        } else {
            Toast.makeText(this, permission + " is already granted.",Toast.LENGTH_SHORT).show();
        }

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d("TAG ", "onRequestPermissionsResult");

        // The state is read again from the system instead of from grantResults, and only for the
        // first permission. Every request made here asks for exactly one; an interrupted request
        // gives empty arrays and counts as denied.
        if (permissions.length > 0 && ContextCompat.checkSelfPermission(this, permissions[0]) == PackageManager.PERMISSION_GRANTED) {

            // Every request code, including unknown ones, gets the same granted callback; fine
            // location granted also runs the location settings check.
            switch (requestCode) {
                case 1:
                    askForGPS();
                default:
                    UnityPlayer.UnitySendMessage("MainNativeActivity", "_callback_OnPermissionGranted", "");
                    Toast.makeText(this, "Permission granted", Toast.LENGTH_SHORT).show();
                    break;
            }
        } else {
            // False for unknown codes. After a denial, a true value means the user may still be
            // asked again, and false usually means "don't ask again" was chosen.
            boolean bPermissionRationale = false;
            switch (requestCode) {
                case 1:
                    bPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.ACCESS_FINE_LOCATION");
                    break;
                case 2:
                    bPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.CALL_PHONE");
                    break;
                case 3:
                    bPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE");
                    break;
                case 4:
                    bPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.READ_EXTERNAL_STORAGE");
                    break;
                case 5:
                    bPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.CAMERA");
                    break;
                default:
                    break;
            }

            // Unity receives the flag as the string "true" or "false" on the object
            // "MainNativeActivity".
            UnityPlayer.UnitySendMessage("MainNativeActivity", "_callback_OnPermissionDenied", Boolean.toString(bPermissionRationale));
            Toast.makeText(this, "Permission denied", Toast.LENGTH_SHORT).show();
        }
    }

    //---------------------------------------------------------------------------------//
    // Location Settings
    //---------------------------------------------------------------------------------//

    @Override
    public void onStart() {
        // Connected on every start and released in onStop; checkLocationSettings in askForGPS uses
        // this client.
        super.onStart();

        // Connect Api Client
        client.connect();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Disconnect Api Client
        client.disconnect();
    }

    /**
     * Does nothing unless fine location is already granted. Runs from askPermission(1) and once
     * location is granted.
     */
    private void askForGPS() {

        Log.d("TAG ", " Ask for GPS called");

        //Permission is already granted.
        if (HasPermissionGranted(LOCATION)) {
            //Create and configure LocationRequest instance
            mLocationRequest = LocationRequest.create();
            // High accuracy makes the settings check require the strongest location mode, which
            // typically means GPS.
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                    .addLocationRequest(mLocationRequest);
            // Always show asks for the settings dialog without a "never" choice.
            builder.setAlwaysShow(true);

            // The field is overwritten on each call, so only the latest pending check is kept.
            result = LocationServices.SettingsApi.checkLocationSettings(client, builder.build());

            result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
                @Override
                public void onResult(LocationSettingsResult result) {
                    final Status status = result.getStatus();

                    // Only RESOLUTION_REQUIRED is acted on; success and unresolvable statuses end
                    // here without notifying Unity.
                    switch (status.getStatusCode()) {
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            try {
                                // Opens the system dialog that lets the user turn location on.
                                status.startResolutionForResult(MainNativeActivity.this, GPS_SETTINGS);
                            } catch (IntentSender.SendIntentException e) {
                                // Ignore the error.
                            }
                            break;
                    }
                }
            });
        }
    }

    //---------------------------------------------------------------------------------//
    // Check Android Permissions
    //---------------------------------------------------------------------------------//
    public boolean HasPermissionGranted(int permissionId) {
        // Public entry for Unity; any id outside 1 to 5 returns false.
        Log.d("TAG", "HasStoragePermissionGranted called!");
        boolean isPermissionGranted = false;
        switch (permissionId) {
            case 1 : isPermissionGranted = checkPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION);break;
            case 2 : isPermissionGranted = checkPermissionGranted(Manifest.permission.CALL_PHONE);break;
            case 3 : isPermissionGranted = checkPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE);break;
            case 4 : isPermissionGranted = checkPermissionGranted(Manifest.permission.READ_EXTERNAL_STORAGE);break;
            case 5 : isPermissionGranted = checkPermissionGranted(Manifest.permission.CAMERA);break;
            default : break;
        }

        Log.d("TAG", "Has Permission Granted ? - "+permissionId+" | "+isPermissionGranted);
        return isPermissionGranted;
    }

    /**
     * From API 23 on, the runtime grant is read with ContextCompat. Below that, PermissionChecker
     * is used, and any of its denied results counts as false because only PERMISSION_GRANTED
     * matches.
     */
    private boolean checkPermissionGranted(String manifestPermission) {
        boolean permissionGranted = false;

        if (isAndroidM())
        {
            permissionGranted = (ContextCompat.checkSelfPermission(this, manifestPermission) == PackageManager.PERMISSION_GRANTED);
            Log.d("TAG", " Nadroid M checkPermissionGranted - | "+permissionGranted);
        }
        else
        {
            permissionGranted = (PermissionChecker.checkSelfPermission(this, manifestPermission) == PackageManager.PERMISSION_GRANTED);
            Log.d("TAG", " Not Android M checkPermissionGranted - | "+permissionGranted);
        }

        return permissionGranted;
    }

    /**
     * True on API 23 (M) and later, where permissions are granted at run time.
     */
    public boolean isAndroidM() {
        boolean isM = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            isM = true;
        }
        Log.d("TAG", "Check Is AndroidM - "+Build.VERSION.SDK_INT+" | "+isM);


        return isM;
    }

    /**
     * Measures the data partition and returns only the free space in whole megabytes; total and
     * available are computed in bytes and only logged.
     */
    public long getFreeSize()
    {
            android.os.StatFs stat = new android.os.StatFs(android.os.Environment.getDataDirectory().getAbsolutePath());

        // The block values are longs, so large partitions do not overflow when multiplied.
        // Example: 4096-byte blocks with 512000 free blocks give 2097152000 bytes, and 2097152000
        // / 1048576 = 2000 MB, with integer division dropping any remainder.
        long bytesPerBlock = stat.getBlockSizeLong();
        long free, total, available;
        //Gets the total limit of disk size in bytes.
        total = stat.getBlockCountLong() * bytesPerBlock;
        //Gets the disk size available to the app in bytes.
        available = stat.getAvailableBlocksLong() * bytesPerBlock;
        //Gets the total free left disk size in megabytes.
        free = stat.getFreeBlocksLong() * bytesPerBlock / ( 1024 * 1024);
        Log.d("TAG","totalSize  - "+total+" blockSize "+bytesPerBlock+" availableSize "+available+" freeSize "+free);

        return free;
    }
}
