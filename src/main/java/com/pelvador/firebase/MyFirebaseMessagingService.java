/*
 * Firebase messaging service that passes token refreshes to FirebaseMessagingApi and sends data
 * payloads to the game through SdkUtils. Each data message becomes a flat JSON object. If the app
 * is in the foreground, that JSON is delivered at once with runNotificationCallbackNew; if it is
 * in the background, it is stored with setNotificationInfo for the client to pull later. Any
 * notification part is only logged.
 */
package com.pelvador.firebase;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.cocos2dx.lib.SdkUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService  extends  FirebaseMessagingService{

    private static final String TAG = "MyFirebaseMsgService";

    //FCM_Token 刷新时保存到 FirebaseMessagingApi
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);
        // Keeps the cached token current even when no Lua token request is pending.
        FirebaseMessagingApi.saveFcmPushToken(token);
    }

    // 收到推送 (前后台都执行)

    //当程序在前台的时候，推送消息会触发onMessageReceived，因此我们可以覆盖这个方法来完成用户设置推送的自定义行为；
    //而当应用在后台运行时，系统会把消息添加到通知工具栏，如果用户点击推送消息，那么会启动程序的入口Activity。
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

            //组装成json数据. 前后台数据都需要.
            JSONObject dataJson = new JSONObject();
            // Data values are strings, so each key becomes a string field in the JSON object.
            for (String key : remoteMessage.getData().keySet()) {
                Object value = remoteMessage.getData().get(key);
                Log.d(TAG, "Key: " + key + ";  Value: " + value);

                try {
                    dataJson.put(key, value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            //前后台信息不同用法.

            boolean isBackGround = SdkUtils.isBackground(SdkUtils.getActivity());
            Log.d(TAG, " ===isBackGround? ============="+isBackGround);

            if (!isBackGround) {
                Log.d(TAG, "front: Run Notification ================ : " + dataJson.toString());
                //前台. 直接 runNotificationCallbackNew
                SdkUtils.runNotificationCallbackNew(dataJson.toString());

            } else {
                Log.d(TAG, "Back: set NotificationInfo ============= : " + dataJson.toString());
                //后台. 通过保存到 notifyInfo 等待 客户端过来主动 pull
                SdkUtils.setNotificationInfo(dataJson.toString());
            }

        }


        // The notification title and body are logged but not forwarded to the game.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

    }




}
