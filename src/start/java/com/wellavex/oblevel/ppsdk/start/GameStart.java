package com.wellavex.oblevel.ppsdk.start;

import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;

import com.wellavex.oblevel.ppsdk.Native.NativeAgent;
import com.wellavex.oblevel.ppsdk.app.AppDelegate;
import com.wellavex.oblevel.ppsdk.firebase.FirebaseMessagingAgent;
import com.wellavex.oblevel.ppsdk.google.GoogleBillingAgent;
import com.wellavex.oblevel.ppsdk.google.PlayReviewAgent;
import com.wellavex.oblevel.ppsdk.storage.UidGoStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * The start: plays the Unity engine's part. It starts the app as Android would, then calls a few agents
 * the way the game's C# scripts do and prints what comes back. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart
{
    private final List<String> answers = new ArrayList<>();

    @Test
    public void start() throws Exception
    {
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("oblevel://launch?pppokergo=ppgo-42"))
                .putExtra("push_id", "777");
        AppLauncher.launch(launch);

        print("current activity", AppDelegate.getCurrentActivity());
        print("uncaught exception handler", Thread.getDefaultUncaughtExceptionHandler());
        print("notification channel", AppDelegate.getCurrentActivity().getSystemService(NotificationManager.class)
                .getNotificationChannel("default_channel"));
        print("notification info", FirebaseMessagingAgent.getNotificationInfo());
        print("PPGo launch tag", UidGoStorage.getPPGoLaunchTag());

        FirebaseMessagingAgent.setTokenReceivedHandler((code, data) -> answers.add("token: " + code + ", \"" + data + "\""));
        FirebaseMessagingAgent.requestPushToken();
        await(1);

        GoogleBillingAgent.setBillingConnectedHandler((code, data) -> answers.add("billing connected: " + code));
        GoogleBillingAgent.setPurchaseCompleteHandler((code, data) -> answers.add("purchase: " + code + ", \"" + data + "\""));
        GoogleBillingAgent.setActivity(AppDelegate.getCurrentActivity());
        GoogleBillingAgent.initialize();
        GoogleBillingAgent.startConnectBilling();
        await(2);
        GoogleBillingAgent.startPurchase("gold_100");
        await(3);

        PlayReviewAgent.setFlowCompleteHandler((code, data) -> answers.add("review: " + code + ", " + data));
        PlayReviewAgent.StartReviewFlow();
        await(4);

        print("files dir", NativeAgent.getAppFileDirPath());
        print("device", NativeAgent.getDeviceModel() + ", Android " + NativeAgent.getSystemVersion());
        print("UID saved", UidGoStorage.saveUidInfosToStorage("{\"uid\":\"10001\"}"));
        print("UID read", UidGoStorage.readUidInfosFromStorage());
        for (String answer : answers)
        {
            System.out.println(answer);
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
        {
            System.out.println("to Unity: " + item.msg);
        }
    }

    private void await(int count) throws InterruptedException
    {
        AppLauncher.idleUntil(() -> answers.size() >= count);
    }

    private static void print(String what, Object value)
    {
        System.out.println(what + ": " + value);
    }
}
