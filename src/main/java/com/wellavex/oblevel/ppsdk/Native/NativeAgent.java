/*
 * Static helpers that report device and app facts and copy text to the clipboard. Methods that
 * need a Context resolve it through getCurrentActivity, which delegates to AppDelegate and falls
 * back to UnityPlayer.currentActivity until an activity has been registered there. The device
 * methods read only Build constants and need no context. No state is held, so calls may come in
 * any order.
 */
package com.wellavex.oblevel.ppsdk.Native;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.ClipboardManager;

import com.wellavex.oblevel.ppsdk.app.AppDelegate;

import java.io.File;
import java.util.List;

public class NativeAgent
{
    private static final String Tag = "NativeAgent";

    /**
     * Has an empty body; AppDelegate.onCreate calls it alongside the other agents' initializers.
     */
    public static void initialize()
    {
    }

    /**
     * Gives the absolute path of the app's private internal files directory, taken from the
     * current activity.
     */
    public static String getAppFileDirPath()
    {
        Activity activity = getCurrentActivity();
        File file = activity.getFilesDir();
        return file.getAbsolutePath();
    }

    public static String getAppExternalFilesDirPath()
    {
        Activity activity = getCurrentActivity();
        // Passing null as the type asks for the root of the app-specific external files directory
        // rather than a typed subfolder.
        File file = activity.getExternalFilesDir(null);
        return file.getAbsolutePath();
    }

    /**
     * The lint suppression only silences the warning about reading a hardware identifier.
     */
    @SuppressLint("HardwareIds")
    public static String getAndroidID()
    {
        Activity activity = getCurrentActivity();
        return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getSystemVersion()
    {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceModel()
    {
        return Build.BRAND + " " + Build.MODEL;
    }

    public static String getDeviceHardware()
    {
        return Build.HARDWARE;
    }

    public static String getDeviceSOC()
    {
        // Build.SOC_MANUFACTURER and Build.SOC_MODEL exist only from API 31 (S), so older devices
        // get an empty string and newer ones get "manufacturer:model".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            return Build.SOC_MANUFACTURER + ":" + Build.SOC_MODEL;
        }
        else
        {
            return "";
        }
    }

    public static long getAppVersionCode() throws PackageManager.NameNotFoundException
    {
        Context context = getCurrentActivity();

        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        long versionCode;
        // From API 28 (P), getLongVersionCode puts versionCodeMajor in the high 32 bits and
        // versionCode in the low ones; older devices only have the int field, widened here. A
        // missing package surfaces as NameNotFoundException to the caller.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            versionCode = packageInfo.getLongVersionCode();
        }
        else
        {
            versionCode = packageInfo.versionCode;
        }
        return versionCode;
    }

    /**
     * A null context falls back to the current activity. The method scans running processes for
     * the one named after the package. BACKGROUND and SERVICE importance give true; FOREGROUND and
     * VISIBLE give false.
     */
    public static boolean isBackground(Context context)
    {
        if (context == null)
        {
            context = getCurrentActivity();
        }

        // 获取运行的应用程序进程
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        // A matching entry whose importance is none of the four checked levels falls through, and
        // the loop keeps scanning.
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses)
        {
            if (appProcess.processName.equals(context.getPackageName()))
            {
                System.out.println("appProcess.importance----" + appProcess.importance);
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
                    System.out.println("appp===========inbackgroud---------" + appProcess.processName);
                    return true;
                } else if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    System.out.println("appp==========inforground-----------" + appProcess.processName);
                    return false;
                } else if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE) {
                    return true;
                } else if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
                    return false;
                }
            }
        }
        // Reached when no entry carrying the package name had one of the four checked levels; that
        // case counts as background.
        System.out.println("appp==========inforground======not running====");
        return true;
    }

    @SuppressLint("ServiceCast")
    public static void copyToClipboard(String text)
    {
        // Up to API 33 this uses the legacy android.text.ClipboardManager.setText. The service
        // object is an android.content.ClipboardManager, which extends that class, so the cast
        // holds. Above API 33 the text is wrapped in plain-text ClipData labelled "label" and set
        // as the primary clip.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.TIRAMISU)
        {
            ClipboardManager clipboard = (ClipboardManager) getCurrentActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(text);
        }
        else
        {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getCurrentActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("label", text);
            clipboard.setPrimaryClip(clip);
        }
    }

    private static Activity getCurrentActivity()
    {
        return AppDelegate.getCurrentActivity();
    }
}
