/*
 * Connects Firebase Cloud Messaging to the Lua side of a Cocos2d-x game through static state, so
 * setActivity must run before anything else. setActivity creates the notification channel on
 * Android 8.0 and later, turns the launching intent's extras into a JSON string for Lua to pull
 * through SdkUtils, and starts a token request. The token is cached in fcmToken, which is written
 * both by that request and by the messaging service's onNewToken, and Lua reads it back
 * synchronously with getFcmPushToken. A Lua handler passed to requestFcmPushTokenAsync is called
 * once with the token and then released.
 */
package com.pelvador.firebase;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.wellavex.oblevel.android.R;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lib.SdkUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseMessagingApi {

    private  static final String TAG = "FirebaseMessagingApi";
    /**
     * Static and null until setActivity runs; setActivity uses it right away for resources and the
     * notification service.
     */
    public static Activity mActivity;

    public static int pushNotifyCallback;
    /**
     * Lua function handle for the pending token request, where 0 means no handler; each new
     * request overwrites it, so the handler called is whichever one is stored when a token
     * arrives.
     */
    public static int getTokenCallback;
    /**
     * Starts as an empty string, so getFcmPushToken returns "" rather than null before any token
     * arrives.
     */
    public static String fcmToken = "";

    //外部传入 Activity 进来
    public static void setActivity(Activity activity, Intent intent){
        mActivity = activity;

        //1.创建通知渠道
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create channel to show notifications.
            String channelId  = mActivity.getString(R.string.default_notification_channel_id);
            String channelName = mActivity.getString(R.string.default_notification_channel_name);

            // Fetching the service by class needs API 23, which the Android 8.0 guard already
            // ensures; creating a channel whose id already exists does not throw, so setActivity
            // can run more than once.
            NotificationManager notificationManager =
                    (mActivity.getSystemService(NotificationManager.class));
            // IMPORTANCE_LOW shows notifications on this channel without sound.
            notificationManager.createNotificationChannel(new NotificationChannel(channelId,
                    channelName, NotificationManager.IMPORTANCE_LOW));
        }

        //2.检查来自通知的数据, 存储到 NotificationInfo 让 lua 下次去问
        checkFcmPushDataFromTap(intent);

        //3.请求 PushToken
        requestFcmPushTokenAsync(0);
    }

    //来自通知的数据, 存储到 NotificationInfo 让 lua 下次去问
    private static void checkFcmPushDataFromTap(Intent intent) {
        Log.d(TAG, "FCM check push data ..... ");
        // A plain launch with no extras stores nothing and leaves any earlier notification info in
        // place.
        if (intent.getExtras() == null) return;

        JSONObject dataJson = new JSONObject();
        // Each extra is copied under its own key; if put throws for one key, for example on a NaN
        // or infinite number, that key is dropped and the rest are still sent.
        for (String key : intent.getExtras().keySet()) {
            Object value = intent.getExtras().get(key);
            Log.d(TAG, "Key: " + key + ";  Value: " + value);

            try {
                dataJson.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        String jsonstr = dataJson.toString();
        //调用 SdkUtils.setNotificationInfo() 设置 lua主动去pull通知
        SdkUtils.setNotificationInfo(jsonstr);
    }


    //lua 设置监听 推送信息的回调
    public static void setFcmPushNotifyCallback(int handlerid) {
        pushNotifyCallback = handlerid;
    }

    //MyFirebaseMessagingService 更新新的 FCM_Token 到这里
    public static void saveFcmPushToken(String fcmToken) {
        FirebaseMessagingApi.fcmToken = fcmToken;
    }

    //直接问 Google 请求 fcmToken, 同时支持 lua 回调
    public static void requestFcmPushTokenAsync(int luaFun) {
        // Stored before the request starts; passing 0, as setActivity does, asks for the token
        // with no Lua callback.
        getTokenCallback = luaFun;

        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                // On failure the cached token stays as it was and no Lua handler is called.
                if (!task.isSuccessful()) {
                    Log.w(TAG, "request FCM token failed", task.getException());
                    return;
                }

                //Get new FCM registration token
                final String token = task.getResult();
                Log.d(TAG, "request FCM Token success: " + token);
                // Cached before Lua is notified, so a getFcmPushToken call made from inside the
                // Lua callback already sees the new token.
                saveFcmPushToken(token);

                // This is one-shot: the handler runs once on the GL thread, where Lua runs, and is
                // then released and cleared to 0.
                if(getTokenCallback != 0){
                    Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            // getTokenCallback is read when the event runs on the GL thread, not
                            // when it is queued, so it uses the value stored at that moment.
                            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(getTokenCallback, token);
                            Cocos2dxLuaJavaBridge.releaseLuaFunction(getTokenCallback);
                            getTokenCallback = 0;
                        }
                    });
                }
            }
        });
    }

    //向 lua 同步的方法
    public static String getFcmPushToken() {
        return fcmToken;
    }

    private  static void onPushNotifyCallback(String data) {
    }
}
