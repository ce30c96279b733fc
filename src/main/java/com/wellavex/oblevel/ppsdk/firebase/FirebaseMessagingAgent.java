/*
 * Bridges Firebase Cloud Messaging to the Unity side through static state: the latest FCM token
 * and the latest notification payload, as a JSON string, are cached in fields and forwarded
 * through callback handlers set by the caller. initialize must run first with a non-null activity.
 * It creates the default low-importance notification channel on Android O and later, saves any
 * launch-intent extras as a tapped-notification payload, starts an asynchronous token request and
 * asks for notification permission if it is missing. The messaging service then calls
 * receiveNewToken, receiveNotificationInfo or saveNotificationInfo. Saved payloads wait until the
 * caller polls getNotificationInfo and clears them with resetNotificationInfo. A handler set after
 * its result has arrived misses that call, though the token stays readable through getPushToken.
 */
package com.wellavex.oblevel.ppsdk.firebase;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.wellavex.oblevel.ppsdk.R;
import com.wellavex.oblevel.ppsdk.basic.CallbackHandler;
import com.wellavex.oblevel.ppsdk.basic.PermissionResultEvent;
import com.wellavex.oblevel.ppsdk.basic.PermissionResultListener;
import com.wellavex.oblevel.ppsdk.logging.LogAgent;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Set;

public class FirebaseMessagingAgent {
    private static final String Tag = "FirebaseMessagingAgent";
    private static CallbackHandler _tokenReceivedHandler;

    /**
     * Empty until the first successful request or refresh.
     */
    private static String _fcmToken = "";
    private static CallbackHandler _notificationReceivedHandler;
    private static CallbackHandler _requestNotificationPermissionCompletedHandler;
    /**
     * Read only by showToast.
     */
    private static boolean _isToastEnabled;
    /**
     * Set by initialize. While it is null, getCurrentActivity falls back to Unity's activity.
     */
    private static Activity _currentActivity;
    /**
     * Empty means no payload is pending.
     */
    private static String _notificationInfoJsonString = "";
    /**
     * Ties the permission result back to this listener through PermissionResultEvent.
     */
    private static final int RQ_NOTIFICATION_PERMISSION_CODE = 20241109;
    /**
     * Counts the request as granted if any entry is granted. An empty result array, as from a
     * cancelled request, counts as denied.
     */
    private static PermissionResultListener _notificationPermissionResultListener = new PermissionResultListener() {
        @Override
        public void onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
            boolean isGranted = false;

            for (int i = 0; i < grantResults.length; ++i) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(Tag, "HandleNotificationPermissionResult# Granted OK!!");
                    isGranted = true;
                    break;
                }
            }

            onNotificationPermissionResult(isGranted);
        }
    };

    /**
     * The activity is stored first because channel creation and the permission check both read it.
     * getIntent is called on the argument directly, so it must not be null.
     */
    public static void initialize(Activity currentActivity, Bundle savedInstanceState) {
        Log.d(Tag, "FirebaseMessagingAgent.initialize");
        _currentActivity = currentActivity;
        // Channels exist only from API 26. Creating one again with the same id does not change an
        // existing channel's importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create channel to show notifications.
            String channelId = _currentActivity.getString(R.string.default_notification_channel_id);
            String channelName = _currentActivity.getString(R.string.default_notification_channel_name);
            NotificationManager notificationManager =
                    _currentActivity.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(new NotificationChannel(channelId,
                    channelName, NotificationManager.IMPORTANCE_LOW));
        }
        // A launch from a tapped notification carries its data as intent extras. Any other launch
        // extras are saved the same way.
        checkFcmPushDataFromTap(currentActivity.getIntent());

        // 取得 token
        requestFcmPushTokenAsync();

        //通知權限
        if (!checkNotificationPermission()) {
            requestNotificationPermission();
        }
    }

    public static void enableToast(boolean isEnabled) {
        _isToastEnabled = isEnabled;
    }

    public static void setRequestNotificationPermissionCompletedHandler(CallbackHandler handler) {
        _requestNotificationPermissionCompletedHandler = handler;
    }

    /**
     * Returns false when no activity is available. On API 33 and later, it checks the
     * POST_NOTIFICATIONS runtime permission. Below that, where no such permission exists, it
     * reports whether the user has notifications enabled for the app.
     */
    public static boolean checkNotificationPermission() {
        Activity currentActivity = FirebaseMessagingAgent.getCurrentActivity();
        if (currentActivity == null) {
            LogAgent.d(Tag, ".checkNotificationPermission# Activtiy is NULL");
            return false;
        }

        boolean isGranteds = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            int granteds = ActivityCompat.checkSelfPermission(currentActivity,
                    Manifest.permission.POST_NOTIFICATIONS);
            isGranteds = granteds == PackageManager.PERMISSION_GRANTED;
            LogAgent.d(Tag, ".checkNotificationPermission# 13 --> isGranted: " + isGranteds);
        } else {
            isGranteds = NotificationManagerCompat.from(currentActivity).areNotificationsEnabled();
            LogAgent.d(Tag, ".checkNotificationPermission# 12 --> isGranted: " + isGranteds);
        }
        return isGranteds;
    }

    /**
     * Below API 33 nothing is requested, so the completion handler is never called.
     */
    public static void requestNotificationPermission() {
        Activity currentActivity = FirebaseMessagingAgent.getCurrentActivity();
        if (currentActivity == null) {
            LogAgent.d(Tag, "requestNotificationPermission: Activity is NULL");
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            LogAgent.d(Tag, ".requestNotificationPermission 13+");
            // Registered before the request is sent, so the dispatched result finds its listener.
            PermissionResultEvent.Instance.addListener(RQ_NOTIFICATION_PERMISSION_CODE, _notificationPermissionResultListener);
            ActivityCompat.requestPermissions(currentActivity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, RQ_NOTIFICATION_PERMISSION_CODE);
        } else {
            LogAgent.d(Tag, ".requestNotificationPermission 12, nothing");
        }
    }

    public static void setTokenReceivedHandler(CallbackHandler callbackHandler) {
        _tokenReceivedHandler = callbackHandler;
    }

    /**
     * Returns the cached token and does not fetch a new one. It is empty if none has arrived yet.
     */
    public static String getPushToken() {
        LogAgent.d(Tag, ".getPushToken");
        return _fcmToken;
    }

    /**
     * The result arrives later through the token handler.
     */
    public static void requestPushToken() {
        LogAgent.d(Tag, ".requestPushToken");
        requestFcmPushTokenAsync();
    }

    // Native Callback
    public static void receiveNewToken(String token) {
        LogAgent.d(Tag, ".receiveNewToken");
        FirebaseMessagingAgent.onTokenReceived(token);
    }

    public static void setNotificationReceivedHandler(CallbackHandler callbackHandler) {
        _notificationReceivedHandler = callbackHandler;
    }

    /**
     * Returns the payload saved while the app was in the background or launched from a tap. It
     * stays set until resetNotificationInfo.
     */
    public static String getNotificationInfo() {
        LogAgent.d(Tag, ".getNotificationInfo");
        return _notificationInfoJsonString;
    }

    public static void resetNotificationInfo() {
        LogAgent.d(Tag, ".resetNotificationInfo");
        _notificationInfoJsonString = "";
    }

    // Native Callback
    public static void saveNotificationInfo(String notificationInfoJsonString) {
        LogAgent.d(Tag, ".saveNotificationInfo# jsonString: " + notificationInfoJsonString);
        _notificationInfoJsonString = notificationInfoJsonString;
    }

    // Native Callback
    public static void receiveNotificationInfo(String notificationInfoJsonString) {
        LogAgent.d(Tag, ".receiveNotificationInfo# notificationInfoJsonString: " + notificationInfoJsonString);
        onNotificationInfoReceived(notificationInfoJsonString);
    }

    private static void onNotificationPermissionResult(boolean isGranted) {
        Log.d(Tag, "onNotificationPermissionResult# isGranted: " + isGranted);
        // The handler gets 0 for granted and -1 for denied, with an empty message.
        int resultCode = isGranted ? 0 : -1;
        if (_requestNotificationPermissionCompletedHandler != null) {
            _requestNotificationPermissionCompletedHandler.OnInvoke(resultCode, "");
        }
    }


    private static void onTokenReceived(String token) {
        LogAgent.d(Tag, ".onTokenReceived# token: " + token);
        // The token is cached before notifying, so getPushToken already returns it inside the
        // handler.
        _fcmToken = token;
        if (_tokenReceivedHandler != null) {
            // Code 0 marks success. The failure path in requestFcmPushTokenAsync sends -1 with an
            // empty token.
            _tokenReceivedHandler.OnInvoke(0, token);
        }
    }

    private static void onNotificationInfoReceived(String notificationInfoJsonString) {
        LogAgent.d(Tag, ".onNotificationInfoReceived# notificationInfoJsonString: " + notificationInfoJsonString);
        if (_notificationReceivedHandler != null) {
            _notificationReceivedHandler.OnInvoke(0, notificationInfoJsonString);
        }
    }


    /**
     * A null intent throws here. An intent without extras leaves any saved payload untouched.
     */
    public static void checkFcmPushDataFromTap(Intent intent) {
        // check push data by tap
        LogAgent.d(Tag, ".checkFcmPushDataFromTap# FCM check push data ..... ");

        if (intent.getExtras() == null) {
            return; // for crash
        }

        //將FCM 資料從intent 讀出並組成 JSON string。
        String notificationInfoJsonString = "";
        try {
            JSONObject jSONObject = new JSONObject();

            Set<String> dataSetKeys = intent.getExtras().keySet();
            for (String key : dataSetKeys) {
                Object value = intent.getExtras().get(key);
                Log.d(Tag, "Key: " + key + ";  Value: " + value);
                // A key that fails to store is skipped by this inner catch, and the remaining
                // extras are still copied.
                try {
                    jSONObject.put(key, value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            notificationInfoJsonString = jSONObject.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        LogAgent.d(Tag, ".checkFcmPushDataFromTap# Tap notificationInfoJsonString: " + notificationInfoJsonString);
        saveNotificationInfo(notificationInfoJsonString);
    }

    /**
     * The fetch is asynchronous. On failure, the handler gets -1 and the cached token is kept. On
     * success, onTokenReceived caches the token and forwards it.
     */
    private static void requestFcmPushTokenAsync() {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(
                new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> result) {
                        if (!result.isSuccessful()) {
                            LogAgent.w(Tag, ".onRequestFcmPushTokenResult# request FCM token failed" + result.getException());
                            if (_tokenReceivedHandler != null) {
                                _tokenReceivedHandler.OnInvoke(-1, "");
                            }
                            return;
                        }

                        String fcmToken = result.getResult();
                        LogAgent.d(Tag, ".onRequestFcmPushTokenResult# request FCM Token success: " + fcmToken);
                        onTokenReceived(fcmToken);
                    }
                });
    }

    /**
     * Prefers the activity given to initialize, otherwise Unity's current activity, which may
     * itself be null.
     */
    private static Activity getCurrentActivity() {
        if (_currentActivity == null) {
            return UnityPlayer.currentActivity;
        }
        return _currentActivity;
    }

    /**
     * Uses the activity from getCurrentActivity as the toast context.
     */
    private static void showToast(String msg) {
        if (_isToastEnabled) {
            Toast toast = Toast.makeText(getCurrentActivity(), msg, Toast.LENGTH_SHORT);
            toast.show();
        }
    }
}
