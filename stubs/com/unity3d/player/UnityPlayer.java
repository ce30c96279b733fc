// Stand-in for the Unity engine's UnityPlayer, which is not rebuilt here: it holds the engine's current
// activity and logs each message sent to the game (tag "Unity") instead of handing it to a GameObject.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer
{
    public static Activity currentActivity;

    public static void UnitySendMessage(String receiver, String method, String message)
    {
        Log.i("Unity", receiver + "." + method + ": " + message);
    }
}
