/*
 * Drives the app from the engine's side in one long run: it launches UnityMainActivity through
 * AppLauncher and prints what the launch left behind (current activity, crash handler,
 * notification channel, saved notification extras and launch tag). It then calls the messaging,
 * billing, review, location, native and storage agents in that order. Agent callbacks only append
 * text to answers, and await runs the main looper until an answer with the expected prefix shows
 * up or ten seconds pass, so each step waits for the one before. At the end it prints every
 * collected answer and every message logged under the Unity tag.
 */
package com.wellavex.oblevel.ppsdk.start;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;
import com.wellavex.oblevel.ppsdk.Native.NativeAgent;
import com.wellavex.oblevel.ppsdk.app.AppDelegate;
import com.wellavex.oblevel.ppsdk.firebase.FirebaseMessagingAgent;
import com.wellavex.oblevel.ppsdk.google.GoogleBillingAgent;
import com.wellavex.oblevel.ppsdk.google.PlayReviewAgent;
import com.wellavex.oblevel.ppsdk.location.LocationAgent;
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
    /**
     * Filled only by the agent handlers; await finds an entry by prefix, so each handler's text
     * must start with the word later passed to await.
     */
    private final List<String> answers = new ArrayList<>();

    @Test
    public void start() throws Exception
    {
        // The pppokergo query value and the push_id extra are what the launch should save; they
        // come back below as the PPGo launch tag and as the notification info.
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("oblevel://launch?pppokergo=ppgo-42"))
                .putExtra("push_id", "777");
        AppLauncher.launch(launch);

        print("current activity", AppDelegate.getCurrentActivity());
        print("uncaught exception handler", Thread.getDefaultUncaughtExceptionHandler());
        // The channel is expected to exist after launch; getNotificationChannel returns null for
        // an unknown id, and the next line would then throw.
        NotificationChannel channel = AppDelegate.getCurrentActivity().getSystemService(NotificationManager.class)
                .getNotificationChannel("default_channel");
        print("notification channel", channel.getId() + " (" + channel.getName() + ")");
        print("notification info", FirebaseMessagingAgent.getNotificationInfo());
        print("PPGo launch tag", UidGoStorage.getPPGoLaunchTag());

        // The token handler is set before the request so the answer posted back from another
        // thread has somewhere to go.
        FirebaseMessagingAgent.setTokenReceivedHandler((code, data) -> answers.add("token: " + code + ", \"" + data + "\""));
        FirebaseMessagingAgent.requestPushToken();
        await("token");

        GoogleBillingAgent.setBillingConnectedHandler((code, data) -> answers.add("billing connected: " + code));
        GoogleBillingAgent.setPurchaseCompleteHandler((code, data) -> answers.add("purchase: " + code + ", \"" + data + "\""));
        // The agent gets its activity before initialize and the connection call, in the order the
        // steps here keep.
        GoogleBillingAgent.setActivity(UnityPlayer.currentActivity);
        GoogleBillingAgent.initialize();
        GoogleBillingAgent.startConnectBilling();
        // The purchase starts only after some connection answer has arrived, whether success or
        // failure; await does not fail when time runs out, it just returns.
        await("billing connected");
        GoogleBillingAgent.startPurchase("gold_100");
        await("purchase");

        PlayReviewAgent.setFlowCompleteHandler((code, data) -> answers.add("review: " + code + ", " + data));
        PlayReviewAgent.StartReviewFlow();
        await("review");

        LocationAgent.Initialize("GameManager");
        print("location permission", LocationAgent.CheckLocationPermission());
        // Android answers at once: the start's notification permission request is still open.
        LocationAgent.RequestLocationPermission();

        print("files dir", NativeAgent.getAppFileDirPath());
        print("device", NativeAgent.getDeviceModel() + ", Android " + NativeAgent.getSystemVersion());
        print("UID saved", UidGoStorage.saveUidInfosToStorage("{\"uid\":\"10001\"}"));
        print("UID read", UidGoStorage.readUidInfosFromStorage());
        // Answers are printed only here, after every step, not as they arrive.
        for (String answer : answers)
        {
            System.out.println(answer);
        }
        // Messages the agents send to Unity are read back from the logs that ShadowLog kept under
        // the Unity tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
        {
            System.out.println("to Unity: " + item.msg);
        }
    }

    /**
     * Matches by prefix, so "billing connected" is told apart from "purchase" only by how each
     * handler's text begins.
     */
    private void await(String answer) throws InterruptedException
    {
        AppLauncher.idleUntil(() -> answers.stream().anyMatch(given -> given.startsWith(answer)));
    }

    private static void print(String what, Object value)
    {
        System.out.println(what + ": " + value);
    }
}
