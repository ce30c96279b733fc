/*
 * Checks that NativeAgent's device, app and clipboard helpers read from the launched app and the
 * Android services Robolectric shadows. The activity is launched before each test, so the agent
 * has a running app to read from. The tests then set values through Settings.Secure, ShadowBuild
 * and the shadowed ActivityManager process list, and compare what the agent returns.
 */
package com.wellavex.oblevel.ppsdk.Native;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.ClipboardManager;
import android.content.Intent;
import android.provider.Settings;

import com.wellavex.oblevel.ppsdk.app.UnityMainActivity;
import com.wellavex.oblevel.ppsdk.start.AppLauncher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class NativeAgentTest
{
    private UnityMainActivity activity;

    @Before
    public void launch() throws Exception
    {
        activity = AppLauncher.launch(new Intent(Intent.ACTION_MAIN)).get();
    }

    @Test
    public void deviceAndAppInfoComeFromTheRunningApp() throws Exception
    {
        // These values are set after launch, so the assertions below hold only if the agent reads
        // them at the time it is called.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        ShadowBuild.setBrand("Kiwi");
        ShadowBuild.setModel("K9");
        ShadowBuild.setHardware("qcom");
        ShadowBuild.setVersionRelease("15");
        ShadowBuild.setSystemOnChipManufacturer("Qualcomm");
        ShadowBuild.setSystemOnChipModel("SM8650");

        assertEquals(activity.getFilesDir().getAbsolutePath(), NativeAgent.getAppFileDirPath());
        assertEquals(activity.getExternalFilesDir(null).getAbsolutePath(), NativeAgent.getAppExternalFilesDirPath());
        assertEquals("a1b2c3d4", NativeAgent.getAndroidID());
        assertEquals("15", NativeAgent.getSystemVersion());
        // Brand and model are joined with a space ("Kiwi K9"), while SoC manufacturer and model
        // are joined with a colon ("Qualcomm:SM8650").
        assertEquals("Kiwi K9", NativeAgent.getDeviceModel());
        assertEquals("qcom", NativeAgent.getDeviceHardware());
        assertEquals("Qualcomm:SM8650", NativeAgent.getDeviceSOC());
        assertEquals(1L, NativeAgent.getAppVersionCode());
    }

    @Test
    public void isBackgroundFollowsTheImportanceOfThisAppsProcess()
    {
        // Only this app's own process counts: another package in the foreground still gives true.
        // For this package, only FOREGROUND and VISIBLE importance give false.
        assertTrue(isBackgroundWith("other.app", RunningAppProcessInfo.IMPORTANCE_FOREGROUND));
        assertTrue(isBackgroundWith(activity.getPackageName(), RunningAppProcessInfo.IMPORTANCE_CACHED));
        assertTrue(isBackgroundWith(activity.getPackageName(), RunningAppProcessInfo.IMPORTANCE_SERVICE));
        assertTrue(isBackgroundWith(activity.getPackageName(), RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE));
        assertFalse(isBackgroundWith(activity.getPackageName(), RunningAppProcessInfo.IMPORTANCE_FOREGROUND));
        assertFalse(isBackgroundWith(activity.getPackageName(), RunningAppProcessInfo.IMPORTANCE_VISIBLE));
    }

    /**
     * Replaces the whole process list with one entry of the given name and importance. The pid of
     * 1 and the empty package list play no part in the result, and isBackground is passed null.
     */
    private boolean isBackgroundWith(String processName, int importance)
    {
        RunningAppProcessInfo process = new RunningAppProcessInfo(processName, 1, new String[0]);
        process.importance = importance;
        shadowOf(activity.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
        return NativeAgent.isBackground(null);
    }

    @Test
    public void copyToClipboardPutsTheTextOnTheClipboard()
    {
        // The text is read back from the first item of the primary clip, so the agent must put it
        // there as plain text.
        NativeAgent.copyToClipboard("room 8808");

        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals("room 8808", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
