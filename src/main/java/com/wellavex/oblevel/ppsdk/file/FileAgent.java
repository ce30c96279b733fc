/*
 * Turns a file path into a URI that can be handed to other apps. On Android N and later, it reads
 * the authority declared in the manifest for the androidx FileProvider component and asks
 * FileProvider for a content URI. On older versions, it returns a plain file URI. It also strips
 * the last extension from an existing file's name.
 */
package com.wellavex.oblevel.ppsdk.file;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.wellavex.oblevel.ppsdk.define.ConstDefine;
import com.unity3d.player.UnityPlayer;

import java.io.File;

public final class FileAgent
{
    private static final String Tag = "FileUtil";

    /**
     * Returns null for a null or empty path. A null activity falls back to Unity's current
     * activity.
     */
    public static Uri getUriFromFile(String filePath, Activity currentActivity)
    {
        if (filePath == null || filePath.isEmpty())
        {
            return null;
        }

        File file = new File(filePath);

        // From API 24, exposing a file URI to another app is refused, so a content URI is built
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            if (currentActivity == null)
            {
                currentActivity = UnityPlayer.currentActivity;
            }

            String currentProviderAuthorities = getAuthorities(currentActivity);
            // FileProvider throws if the file lies outside the paths configured for that provider.
            return FileProvider.getUriForFile(currentActivity.getBaseContext(), currentProviderAuthorities, file);
        }
        else
        {
            return Uri.fromFile(file);
        }
    }

    /**
     * Turns a null URI from getUriFromFile into an empty string.
     */
    public static String getUriStringFromFile(String filePath, Activity currentActivity)
    {
        Uri uri = getUriFromFile(filePath, currentActivity);

        if (uri != null)
        {
            return uri.toString();
        }
        return "";
    }

    /**
     * Returns null for a missing file. Only the last dot is cut, e.g. "a.tar.gz" gives "a.tar" and
     * ".hidden" gives an empty string.
     */
    public static String getFileNameWithoutExtension(File file)
    {
        if (file == null || !file.exists()) return null;

        String name = file.getName();
        int dot = name.lastIndexOf('.');

        if (dot == -1)
        {
            return name;
        }
        else
        {
            return name.substring(0, dot);
        }
    }

    /**
     * Looks up the androidx FileProvider class as a component of the context's own package. If
     * none is registered, the constant default is returned.
     */
    private static String getAuthorities(Context currentActivity)
    {
        try
        {
            ComponentName cn = new ComponentName(currentActivity, FileProvider.class.getName());
            ProviderInfo pi = currentActivity.getPackageManager().getProviderInfo(cn, PackageManager.GET_META_DATA);
            Log.d(Tag, "getAuthorities # Authorites: " + pi.authority);
            return pi.authority;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
            Log.d(Tag, "getAuthorities # Default Authorites ??!: " + ConstDefine.FileProviderAuthority);
            return ConstDefine.FileProviderAuthority;
        }
    }
}
