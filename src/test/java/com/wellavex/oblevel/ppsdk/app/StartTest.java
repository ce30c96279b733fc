/*
 * Checks what launching UnityMainActivity sets up and what a later intent changes. The first test
 * launches with a deep link and an extra. It then checks the current-activity references, that
 * crashes reach the handler set before launch, the notification channel, the saved extras and
 * launch tag, the notification permission request and the token answer. The second test checks
 * that a new intent sent to the running activity is saved the same way.
 */
package com.wellavex.oblevel.ppsdk.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;

import com.wellavex.oblevel.ppsdk.R;
import com.wellavex.oblevel.ppsdk.firebase.FirebaseMessagingAgent;
import com.wellavex.oblevel.ppsdk.start.AppLauncher;
import com.wellavex.oblevel.ppsdk.storage.UidGoStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
    @Test
    public void launchInstallsHandlerSavesTheIntentAndRequestsTokenAndPermission() throws Exception
    {
        List<Throwable> previous = new ArrayList<>();
        // Set before launch so the app's crash handler wraps it; a crash sent to the new default
        // handler must reach this list.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> previous.add(e));
        List<String> tokens = new ArrayList<>();
        // Set before launch because launch itself asks for a token, and the answer is awaited at
        // the end.
        FirebaseMessagingAgent.setTokenReceivedHandler((code, data) -> tokens.add(code + "," + data));

        UnityMainActivity activity = AppLauncher.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("oblevel://open?pppokergo=go-1"))
                .putExtra("push_id", "7")).get();

        assertSame(activity, AppDelegate.getCurrentActivity());
        assertSame(activity, UnityMainActivity.getInstance());
        RuntimeException crash = new RuntimeException("boom");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        assertSame(crash, previous.get(0));

        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        assertNotNull(notifications.getNotificationChannel(activity.getString(R.string.default_notification_channel_id)));
        // Intent extras are saved as a JSON object of string values: push_id 7 becomes
        // {"push_id":"7"}.
        assertEquals("{\"push_id\":\"7\"}", FirebaseMessagingAgent.getNotificationInfo());
        // The launch tag is the pppokergo query parameter of the intent's data URI, "go-1" here.
        assertEquals("go-1", UidGoStorage.getPPGoLaunchTag());
        // Launch asks for the notification permission first.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // The token answer is posted back later, so the main looper is run until the handler has
        // been called.
        AppLauncher.idleUntil(() -> !tokens.isEmpty());
        // The expected answer is code -1 with an empty token, which the handler formats as "-1,".
        assertEquals("[-1,]", tokens.toString());
    }

    @Test
    public void newIntentSavesTappedNotificationAndTag() throws Exception
    {
        ActivityController<UnityMainActivity> controller = AppLauncher.launch(new Intent(Intent.ACTION_MAIN));

        // Delivered through onNewIntent on the running activity; its extras and pppokergo tag are
        // saved the same way as at launch.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("oblevel://open?pppokergo=go-2")).putExtra("room", "9"));

        assertEquals("{\"room\":\"9\"}", FirebaseMessagingAgent.getNotificationInfo());
        assertEquals("go-2", UidGoStorage.getPPGoLaunchTag());
    }
}
