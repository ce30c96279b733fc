/*
 * Unity player activity that wires the app layer in. On create it publishes itself as the static
 * instance, installs AppExceptionHandler and hands itself to AppDelegate. Activity results,
 * permission results and new intents are forwarded to AppDelegate after the superclass has handled
 * them. Pause and resume only log.
 */
package com.wellavex.oblevel.ppsdk.app;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

public class UnityMainActivity extends UnityPlayerActivity
{
    private static final String Tag = "UnityMainActivity";

    /**
     * Reassigned in every onCreate, so it refers to the most recently created instance.
     */
    protected static UnityMainActivity _instance;

    public static UnityMainActivity getInstance() { return _instance; }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The superclass runs first, so the Unity player is set up before this instance is
        // published and AppDelegate starts the agents.
        super.onCreate(savedInstanceState);
        Log.d(Tag, "UnityMainActivity.onCreate() ==============================================");

        _instance = this;

        // Installed before AppDelegate.onCreate, so a crash during agent initialisation is already
        // logged.
        InitUncaughtExceptionHandler();

        AppDelegate.onCreate(this, savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(Tag, "UnityMainActivity.onActivityResult() ==============================================");

        AppDelegate.ActivityResultEvent.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d(Tag, "UnityMainActivity.onRequestPermissionsResult() ======================================== request:" + requestCode);

        // Reaches only the listeners registered under this request code.
        AppDelegate.PermissionResultEvent.handlePermissionResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        Log.d(Tag, "UnityMainActivity.onNewIntent() ==============================================");

        AppDelegate.onNewIntent(intent);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        Log.d(Tag, "UnityMainActivity.onPause() ==============================================");
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Log.d(Tag, "UnityMainActivity.onResume() ==============================================");
    }

    private void InitUncaughtExceptionHandler()
    {
        // The current default is kept for chaining. One that an earlier instance set is replaced,
        // not wrapped, so it keeps no old activity.
        Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        // For example, if the first instance installed A1 wrapping the platform default D, a
        // second onCreate unwraps A1 back to D and installs A2 wrapping D. It does not install A2
        // wrapping A1 wrapping D, so a crash is logged once.
        if (defaultUncaughtExceptionHandler instanceof AppExceptionHandler)
        {
            defaultUncaughtExceptionHandler = ((AppExceptionHandler) defaultUncaughtExceptionHandler)._defaultUncaughtExceptionHandler;
        }
        Log.d(Tag, "InitUncaughtExceptionHandler# Use AppExceptionHandler instead of defaultUncaughtExceptionHandler: " + defaultUncaughtExceptionHandler);

        Thread.setDefaultUncaughtExceptionHandler(new AppExceptionHandler(
                UnityMainActivity.this,
                defaultUncaughtExceptionHandler
        ));
    }
}
