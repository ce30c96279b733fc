/*
 * Static hub that the Unity activity forwards its lifecycle to. onCreate stores the activity,
 * starts the native, media and Firebase messaging agents, and passes the launch intent to
 * UidGoStorage. onNewIntent sends later intents to the FCM tap check and to the same storage. Two
 * shared event objects carry activity and permission results to subscribers.
 */
package com.wellavex.oblevel.ppsdk.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.wellavex.oblevel.ppsdk.Native.NativeAgent;
import com.wellavex.oblevel.ppsdk.basic.ActivityResultEvent;
import com.wellavex.oblevel.ppsdk.basic.PermissionResultEvent;
import com.wellavex.oblevel.ppsdk.firebase.FirebaseMessagingAgent;
import com.wellavex.oblevel.ppsdk.media.MediaAgent;
import com.wellavex.oblevel.ppsdk.storage.UidGoStorage;
import com.unity3d.player.UnityPlayer;

public class AppDelegate
{
    private static final String Tag = "AppDelegate";
    /**
     * Set in onCreate; until then getCurrentActivity returns UnityPlayer.currentActivity.
     */
    protected static Activity _mainActivity;
    public static ActivityResultEvent ActivityResultEvent = new ActivityResultEvent();
    /**
     * The PermissionResultEvent constructor assigns its static Instance, so this initializer makes
     * Instance refer to this same object.
     */
    public static PermissionResultEvent PermissionResultEvent = new PermissionResultEvent();
    public static Activity getCurrentActivity()
    {
        return _mainActivity == null ? UnityPlayer.currentActivity : _mainActivity;
    }
    /**
     * The activity is stored first, so agents initialised after it see this activity through
     * getCurrentActivity.
     */
    public static void onCreate(Activity activity, Bundle savedInstanceState)
    {
        Log.d(Tag, "AppDelegate.onCreate() ==============================================");

        // Init
        _mainActivity = activity;

        // Native plugins
        NativeAgent.initialize();
        MediaAgent.initialize();

        // Firebase
        FirebaseMessagingAgent.initialize(activity, savedInstanceState);

        // Cache intent from UIDGO
        Intent intent = activity.getIntent();
        // Covers the launch intent; intents delivered to the already running activity arrive
        // through onNewIntent.
        UidGoStorage.careTheIntentFromPPGo(intent);
    }

    public static void onNewIntent(Intent intent)
    {
        Log.d(Tag, "AppDelegate.onNewIntent() ==============================================");
        FirebaseMessagingAgent.checkFcmPushDataFromTap(intent);
        // Cache intent from UIDGO
        UidGoStorage.careTheIntentFromPPGo(intent);
    }
}
