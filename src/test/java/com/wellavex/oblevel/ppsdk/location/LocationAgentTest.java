/*
 * Drives the location agent against Robolectric's shadows: provider state for the service check,
 * the dialog and the settings screens it opens, and permission checks and requests. Each test
 * launches the app, names a Unity receiver and answers the start's own permission request first,
 * so later requests are not cancelled. Permission answers go through PermissionDialog, and the
 * results the agent sends to Unity are read back from UnityMessages in the order they were sent.
 */
package com.wellavex.oblevel.ppsdk.location;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.wellavex.oblevel.ppsdk.PermissionDialog;
import com.wellavex.oblevel.ppsdk.UnityMessages;
import com.wellavex.oblevel.ppsdk.app.UnityMainActivity;
import com.wellavex.oblevel.ppsdk.start.AppLauncher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LocationAgentTest
{
    private static final String Fine = Manifest.permission.ACCESS_FINE_LOCATION;
    private static final String Coarse = Manifest.permission.ACCESS_COARSE_LOCATION;

    private UnityMainActivity activity;

    @Before
    public void launch() throws Exception
    {
        activity = AppLauncher.launch(new Intent(Intent.ACTION_MAIN)).get();
        LocationAgent.Initialize("GameManager");
        // Closes the permission request that the app's start leaves open; Android would cancel a
        // location request made while it is still showing.
        PermissionDialog.answer(activity, PackageManager.PERMISSION_GRANTED);
    }

    @Test
    public void locationServiceIsOnWhileGpsOrNetworkIs()
    {
        LocationManager locations = activity.getSystemService(LocationManager.class);
        // With both providers off the service counts as off; turning on either one alone is enough
        // to make it count as on.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertFalse(LocationAgent.CheckLocationService());

        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        assertTrue(LocationAgent.CheckLocationService());

        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertTrue(LocationAgent.CheckLocationService());
    }

    @Test
    public void locationServiceDialogOpensTheSettingsOnOk()
    {
        // The arguments are title, message, positive label and negative label, as the assertions
        // below match them to the dialog's views and buttons.
        LocationAgent.RequestLocationService("Location off", "Turn it on to find tables", "Settings", "Later");

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Location off", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("Turn it on to find tables", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's work is posted to the main looper, so nothing has started until the looper
        // runs.
        shadowOf(Looper.getMainLooper()).idle();

        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        // The settings screen is started with FLAG_ACTIVITY_NEW_TASK, so it opens as a task of its
        // own.
        assertTrue((settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void applicationDetailSettingsOpenForThisApp()
    {
        LocationAgent.OpenApplicationDetailSettings();

        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The data URI is "package:" followed by the application's package name, which is the form
        // the details screen reads.
        assertEquals("package:com.wellavex.oblevel.android", settings.getDataString());
    }

    @Test
    public void coarseGrantCountsForLocationButNotForPrecise()
    {
        // No location permission is granted at launch.
        assertFalse(LocationAgent.CheckLocationPermission());

        // A coarse grant alone is enough for the general check, but the precise check needs the
        // fine permission.
        shadowOf(activity.getApplication()).grantPermissions(Coarse);
        assertTrue(LocationAgent.CheckLocationPermission());
        assertFalse(LocationAgent.CheckPreciseLocationPermission());

        shadowOf(activity.getApplication()).grantPermissions(Fine);
        assertTrue(LocationAgent.CheckPreciseLocationPermission());
    }

    @Test
    public void permissionRequestEndsInTheReceiversMessage()
    {
        LocationAgent.RequestLocationPermission();
        // Fine and coarse are requested together, in that order. With fine denied (-1) and coarse
        // granted (0), the receiver gets 0, so a single grant counts as success.
        assertArrayEquals(new String[] {Fine, Coarse}, PermissionDialog.answer(activity, -1, 0));
        LocationAgent.RequestLocationPermission();
        // Both denied gives -1.
        PermissionDialog.answer(activity, -1, -1);
        LocationAgent.RequestLocationPermission();
        // An answer with no results, as Android gives when a request is cancelled, is reported as
        // -1.
        PermissionDialog.answer(activity);

        assertEquals("[GameManager.ReceiveLocationPermissionResult: 0, GameManager.ReceiveLocationPermissionResult: -1,"
                + " GameManager.ReceiveLocationPermissionResult: -1]", UnityMessages.sent().toString());
    }

    @Test
    public void withoutReceiverNothingIsSent()
    {
        // Neither an empty receiver name nor a null one gets a message, even though the requests
        // are still answered.
        LocationAgent.Initialize("");
        LocationAgent.RequestLocationPermission();
        PermissionDialog.answer(activity, 0, 0);
        LocationAgent.Initialize(null);
        LocationAgent.RequestLocationPermission();
        PermissionDialog.answer(activity, 0, 0);

        assertTrue(UnityMessages.sent().isEmpty());
    }
}
