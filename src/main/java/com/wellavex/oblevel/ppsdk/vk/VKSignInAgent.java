/*
 * Runs a VK login for a Unity game from a headless fragment and reports the result to a named
 * Unity object. SignIn stores the activity in a static field and adds the fragment; its first
 * onStart registers a listener on AppDelegate's activity-result event and calls VK.login. The
 * activity result is handed to VK.onActivityResult, whose callback builds a JSON reply, sends it
 * through UnitySendMessage, then unregisters the listener and removes the fragment. Initialize
 * must set the receiver name beforehand, otherwise the reply is dropped.
 */
package com.wellavex.oblevel.ppsdk.vk;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.wellavex.oblevel.ppsdk.app.AppDelegate;
import com.wellavex.oblevel.ppsdk.basic.ActivityResultListener;
import com.unity3d.player.UnityPlayer;
import com.vk.api.sdk.VK;
import com.vk.api.sdk.auth.VKAccessToken;
import com.vk.api.sdk.auth.VKAuthCallback;
import com.vk.api.sdk.auth.VKScope;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONObject;

public class VKSignInAgent extends Fragment {

    private static final String Tag = "VKSignInAgent";

    /**
     * Shared by all instances; SignIn sets it and StartWorking passes it to VK.initialize and
     * VK.login, so it must be set before the fragment starts.
     */
    private static Activity _currentActivity = null;
    private static String _receiverGameObjectName = "";

    private static final String FragmentTag = "VKSignInAgent.FragmentTag";

    /**
     * Set by the first onStart, so a restart of the host activity starts no second login.
     */
    private boolean _started = false;

    public static void Initialize(String receiverGameObjectName) {
        Log.d(Tag, "Initialize# receiverGameObjectName: " + receiverGameObjectName);
        _receiverGameObjectName = receiverGameObjectName;
    }

    public static void SignIn(Activity currentActivity) {
        // A null argument falls back to Unity's current activity.
        if (currentActivity == null)
            currentActivity = UnityPlayer.currentActivity;
        _currentActivity = currentActivity;

        FragmentManager fragmentManager = currentActivity.getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        VKSignInAgent vkSignInAgent = new VKSignInAgent();
        transaction.add(vkSignInAgent, FragmentTag);
        // commitAllowingStateLoss lets the fragment be added even after the activity has saved its
        // state, where commit would throw.
        transaction.commitAllowingStateLoss();
    }

    public static void SignOut() {
        VK.logout();
    }

    private static void SendToUnity(String content) {
        if (_receiverGameObjectName == null
                || _receiverGameObjectName.isEmpty()) {
            return;
        }
        UnityPlayer.UnitySendMessage(_receiverGameObjectName,
                "ReceiveAndroidMessage",
                content);
    }

    public VKSignInAgent() {
    }

    public ActivityResultListener getActivityResultListener() {
        return _activityResultListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!_started) {
            _started = true;
            StartWorking();
        }
    }

    /**
     * Success sends RetCode 0 with the access token, so a login with token "abc" yields
     * {"RetCode":0,"IdToken":"abc"}; failure sends VK's error code and an empty IdToken. If
     * building the JSON throws, "{}" is sent instead.
     */
    private void OnSignInResult(int retCode, String idToken) {
        JSONObject json = new JSONObject();
        String content = "{}";
        try {
            json.put("RetCode", retCode);
            json.put("IdToken", idToken);
            content = json.toString();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(Tag, "OnSignInResult# In. jsonString: " + content);
        SendToUnity(content);
        //Destroy Fragment
        StopWorking();
    }

    private void StartWorking() {
        AppDelegate.ActivityResultEvent.addListener(_activityResultListener);

        Log.d(Tag, "VKSignInAgent.StartWorking");

        VK.initialize(_currentActivity);
        Collection<VKScope> scope = new ArrayList<>();
        // Requests offline, wall and photo access; changing this list changes what the returned
        // token may be used for.
        scope.add(VKScope.OFFLINE);
        scope.add(VKScope.WALL);
        scope.add(VKScope.PHOTOS);
        VK.login(_currentActivity, scope);
    }

    /**
     * Runs after each result, success or failure, so a login's listener is removed once its result
     * arrives; the fragment is looked up again by its tag to be removed.
     */
    private void StopWorking()
    {
        Log.d(Tag, "VKSignInAgent.StopWorking");
        AppDelegate.ActivityResultEvent.removeListener(_activityResultListener);

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment fragment = fragmentManager.findFragmentByTag(FragmentTag);
        transaction.remove(fragment).commit();
    }

    /**
     * Registered in StartWorking and removed in StopWorking; it passes each forwarded activity
     * result to VK, whose callback reports the login outcome.
     */
    private ActivityResultListener _activityResultListener = new ActivityResultListener() {
        @Override
        public void onActivityResult (int requestCode,
                                      int resultCode,
                                      Intent data) {
            VK.onActivityResult(requestCode, resultCode, data,
                new VKAuthCallback() {
                @Override
                public void onLoginFailed(int errorCode) {
                    Log.d(Tag, "VKSignInAgent.onLoginFailed");
                    OnSignInResult(errorCode, "");
                }

                @Override
                public void onLogin(VKAccessToken vkAccessToken) {
                    Log.d(Tag, "VKSignInAgent.onLoginSucceeded");
                    String accessToken = vkAccessToken.getAccessToken();
                    OnSignInResult(0, accessToken);
                }
            });
        }
    };
}
