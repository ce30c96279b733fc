/*
 * Gives Unity-side code static helpers to check and enable device location: whether a GPS or
 * network provider is on, a dialog that leads to the location settings screen, permission checks,
 * and a runtime request for fine and coarse location. The request registers a listener with
 * PermissionResultEvent under a fixed request code. The grant result travels from that listener
 * through onLocationPermissionResult to UnitySendMessage, as "0" or "-1", addressed to the game
 * object named in Initialize. Initialize must therefore run before a request for the result to be
 * delivered.
 */
package com.wellavex.oblevel.ppsdk.location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.wellavex.oblevel.ppsdk.basic.PermissionResultEvent;
import com.wellavex.oblevel.ppsdk.basic.PermissionResultListener;
import com.unity3d.player.UnityPlayer;

public class LocationAgent
{
    private static final String Tag = "LocationAgent";

    /**
     * Ties the runtime permission request to its listener in PermissionResultEvent; both uses must
     * share this value.
     */
    private static final int RQ_PERMISSION_CODE = 20240905;

    private static Activity _currentActivity;
    private static String _receiverGameObjectName;

    private static PermissionResultListener _locationPermissionResultListener = new PermissionResultListener()
    {
        @Override
        public void onPermissionResult(int permsRequestCode, String[] permissions, int[] grantResults)
        {
            // Any one granted entry counts, so coarse-only approval still reports success; an
            // empty result array reports failure.
            boolean isGranted = false;
            for (int result : grantResults)
            {
                if (result == PackageManager.PERMISSION_GRANTED)
                {
                    Log.d(Tag, "HandleLocationPermissionResult# Granted OK!!");
                    isGranted = true;
                    break;
                }
            }

            onLocationPermissionResult(isGranted);
        }
    };

    public static void Initialize(String receiverGameObjectName)
    {
        Log.d(Tag, "Initialize# receiverGameObjectName: " + receiverGameObjectName);
        _receiverGameObjectName = receiverGameObjectName;
    }

    public static void SetCurrentActivity(final Activity activity)
    {
        LocationAgent._currentActivity = activity;
    }

    public static boolean CheckLocationService()
    {
        boolean isEnabled = false;
        // Either provider being enabled counts as available; a missing LocationManager is logged
        // and reported as false.
        LocationManager locationManager = (LocationManager)getCurrentActivity().getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null)
        {
            Log.e(Tag, "checkLocationService#  locationManager is null.");
        }
        else if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
        {
            Log.d(Tag, "checkLocationService# ok.");
            isEnabled = true;
        }
        else
        {
            Log.d(Tag, "checkLocationService#  No Location Providers.");
        }

        return  isEnabled;
    }

    public static void RequestLocationService(final String title, final String content, final String okText, final String cancelText)
    {
        Activity activity = getCurrentActivity();
        // The dialog is built and shown on the UI thread whatever thread calls this method.
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage(content)

                        .setPositiveButton(okText, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                OpenLocationSettings();
                            }
                        })

                        .setNegativeButton(cancelText, new DialogInterface.OnClickListener()
                        {
                            // Cancel only closes the dialog; no result is sent back to the caller.
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                            }
                        }).show();
            }
        });
    }

    public static void OpenLocationSettings()
    {
        Activity thisActivity = getCurrentActivity();
        Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // NEW_TASK lets the settings screen start as its own task.
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        thisActivity.startActivity(myIntent);
    }

    public static boolean CheckLocationPermission()
    {
        Activity thisActivity = getCurrentActivity();
        // True when either coarse or fine location is granted; CheckPreciseLocationPermission
        // checks fine alone.
        return (ActivityCompat.checkSelfPermission(thisActivity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            || (ActivityCompat.checkSelfPermission(thisActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    public static boolean CheckPreciseLocationPermission()
    {
        Activity currentActivity = getCurrentActivity();

        return ActivityCompat.checkSelfPermission(currentActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static void OpenApplicationDetailSettings()
    {
        Activity currentActivity = getCurrentActivity();

        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package: URI opens this app's own details page, where the user can change
        // permissions the app was denied.
        Uri uri = Uri.parse( "package:" + currentActivity.getPackageName() );
        intent.setData(uri);
        currentActivity.startActivity(intent);
    }

    public static void RequestLocationPermission()
    {
        // The listener is registered before the request so the result callback finds it.
        PermissionResultEvent.Instance.addListener(RQ_PERMISSION_CODE, _locationPermissionResultListener);

        Activity thisActivity = getCurrentActivity();

        // Both permissions are asked for together, so the user may grant coarse only; the listener
        // treats that as granted.
        ActivityCompat.requestPermissions(thisActivity,
                                new String[]{
                                    Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_COARSE_LOCATION,
                                },
                                RQ_PERMISSION_CODE);
    }

    private static void onLocationPermissionResult(boolean isGrantPermission)
    {
        Log.d(Tag, "onLocationPermissionResult# isGranted: " + isGrantPermission);
        // Unity gets the result as text: "0" when granted, "-1" when not.
        final String msg = isGrantPermission ? "0" : "-1";
        // Without a receiver name from Initialize the result is only logged.
        if(_receiverGameObjectName != null && !_receiverGameObjectName.isEmpty())
        {
            // Unity invokes `ReceiveLocationPermissionResult` on the receiver game object
            UnityPlayer.UnitySendMessage(_receiverGameObjectName, "ReceiveLocationPermissionResult", msg);
        }
    }

    /**
     * Prefers the activity from SetCurrentActivity, falling back to Unity's current activity while
     * none is set.
     */
    private static Activity getCurrentActivity()
    {
        if (_currentActivity == null) {
            return UnityPlayer.currentActivity;
        } else {
            return _currentActivity;
        }
    }
}
