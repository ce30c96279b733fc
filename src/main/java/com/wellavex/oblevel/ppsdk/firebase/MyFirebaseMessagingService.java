/*
 * Receives FCM messages and token refreshes and hands them to FirebaseMessagingAgent. A message's
 * data payload is flattened into a JSON string. The string is delivered at once while the app is
 * in the foreground, or saved for later polling while it is in the background. The notification
 * payload is only logged. New tokens go straight into the agent's token path.
 */
package com.wellavex.oblevel.ppsdk.firebase;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.wellavex.oblevel.ppsdk.Native.NativeAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
   private static final String Tag = "MyFirebaseMsgService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(Tag, "MyFirebaseMsgService.onMessageReceived# From: " + remoteMessage.getFrom());

        // Raw: foreground / background
        boolean isBackGround;
        if (remoteMessage.getData().size() > 0) {
            Log.d(Tag, "MyFirebaseMsgService.onMessageReceived# Message data payload: " + remoteMessage.getData());

            String notificationInfoJsonString = "";
            try {
                JSONObject jSONObject = new JSONObject();

                // Each key and value becomes a string field of the JSON object.
                for (String key : remoteMessage.getData().keySet()) {

                    Object value = remoteMessage.getData().get(key);

                    Log.d(Tag, "Key: " + key + ";  Value: " + value);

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

            isBackGround = NativeAgent.isBackground(null);
            Log.d(Tag, " ===isBackGround? =============" + isBackGround);

            // A background message overwrites the saved payload. The app later reads it through
            // getNotificationInfo.
            if (!isBackGround) {
                //foreground
                Log.d(Tag, "MyFirebaseMsgService.onMessageReceived# Front: Run Notification ================ : " + notificationInfoJsonString);
                FirebaseMessagingAgent.receiveNotificationInfo(notificationInfoJsonString);
            } else {
                Log.d(Tag, "MyFirebaseMsgService.onMessageReceived# Back: Save Notification ============= : " + notificationInfoJsonString);
                // back
                FirebaseMessagingAgent.saveNotificationInfo(notificationInfoJsonString);
            }
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(Tag, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    @Override
    public void onNewToken(String token) {
        Log.d(Tag, "Refreshed token: " + token);

        FirebaseMessagingAgent.receiveNewToken(token);
    }
}
