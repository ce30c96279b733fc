/*
 * Checks FirebaseMessagingAgent against the messaging service the manifest registers. It covers
 * token refreshes, incoming data messages, notification extras saved from intents, and the
 * notification permission round trip. Before each test the app is launched, the service is found
 * through its MESSAGING_EVENT intent filter and created, and the three agent handlers record their
 * answers in lists. Messages are fed straight into FirebaseMessagingService.handleIntent, so the
 * app's service callbacks run from there.
 */
package com.wellavex.oblevel.ppsdk.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.wellavex.oblevel.ppsdk.PermissionDialog;
import com.wellavex.oblevel.ppsdk.app.UnityMainActivity;
import com.wellavex.oblevel.ppsdk.start.AppLauncher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FirebaseMessagingAgentTest
{
    private final List<String> tokens = new ArrayList<>();
    private final List<String> notifications = new ArrayList<>();
    private final List<Integer> permissions = new ArrayList<>();
    private ActivityController<UnityMainActivity> controller;
    private FirebaseMessagingService service;

    @Before
    public void launch() throws Exception
    {
        controller = AppLauncher.launch(new Intent(Intent.ACTION_MAIN));
        // The service that the manifest registers for FCM's messaging events, created as Android creates it
        String name = controller.get().getPackageManager().resolveService(new Intent("com.google.firebase.MESSAGING_EVENT")
                .setPackage(controller.get().getPackageName()), 0).serviceInfo.name;
        // The class is looked up by the name the manifest resolves to rather than named in code,
        // so the test follows whatever service the manifest declares.
        service = Robolectric.buildService(Class.forName(name).asSubclass(FirebaseMessagingService.class)).create().get();
        FirebaseMessagingAgent.setTokenReceivedHandler((code, token) -> tokens.add(code + " " + token));
        FirebaseMessagingAgent.setNotificationReceivedHandler((code, json) -> notifications.add(code + " " + json));
        FirebaseMessagingAgent.setRequestNotificationPermissionCompletedHandler((code, data) -> permissions.add(code));
    }

    /**
     * data is read as key-value pairs and must have an even count, or data[i + 1] runs past the
     * end. Message id and sender go in as the receive intent carries them.
     */
    private void receive(String messageId, String... data)
    {
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("google.message_id", messageId).putExtra("from", "123456");
        for (int i = 0; i < data.length; i += 2)
        {
            message.putExtra(data[i], data[i + 1]);
        }
        service.handleIntent(message);
    }

    /**
     * Replaces the process list with this app's single process at the given importance; the agent
     * judges foreground or background from it.
     */
    private void setAppImportance(int importance)
    {
        RunningAppProcessInfo process = new RunningAppProcessInfo(controller.get().getPackageName(), 1, new String[0]);
        process.importance = importance;
        shadowOf(controller.get().getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
    }

    @Test
    public void refreshedTokenReachesTheHandlerAndAFailedRequestKeepsIt() throws Exception
    {
        // A NEW_TOKEN intent with a token extra reaches the service's token callback. The agent
        // answers code 0 and keeps the token.
        service.handleIntent(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "fcm-token-1"));
        assertTrue(tokens.contains("0 fcm-token-1"));
        assertEquals("fcm-token-1", FirebaseMessagingAgent.getPushToken());

        FirebaseMessagingAgent.requestPushToken();
        // Waits until a "-1 " answer comes after the "0 fcm-token-1" answer. Until then
        // lastIndexOf gives -1, which is below the earlier answer's index of 0.
        AppLauncher.idleUntil(() -> tokens.lastIndexOf("-1 ") > tokens.indexOf("0 fcm-token-1"));

        assertEquals("-1 ", tokens.get(tokens.size() - 1));
        // The failed request answers -1 with an empty token, but the stored token is left
        // unchanged.
        assertEquals("fcm-token-1", FirebaseMessagingAgent.getPushToken());
    }

    @Test
    public void dataMessageGoesToTheHandlerInForegroundAndIsSavedInBackground()
    {
        // In the foreground the message goes to the handler as code 0 with its data as JSON. In
        // the background it is saved as notification info and the handler is not called.
        setAppImportance(RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        receive("m-1", "room", "8808");
        setAppImportance(RunningAppProcessInfo.IMPORTANCE_CACHED);
        receive("m-2", "room", "9909");
        // m-3 carries no data, and the saved info stays that of m-2, so an empty message doesn't
        // overwrite it.
        receive("m-3");

        assertEquals("[0 {\"room\":\"8808\"}]", notifications.toString());
        assertEquals("{\"room\":\"9909\"}", FirebaseMessagingAgent.getNotificationInfo());
        FirebaseMessagingAgent.resetNotificationInfo();
        // After reset the info reads as the empty string.
        assertEquals("", FirebaseMessagingAgent.getNotificationInfo());
    }

    @Test
    public void intentExtrasAreSavedOnlyWhenThereAreAny()
    {
        // An empty Bundle still counts as having extras and saves "{}". An intent with no extras
        // at all leaves the saved info as it was.
        controller.newIntent(new Intent(Intent.ACTION_MAIN).putExtras(new Bundle()));
        assertEquals("{}", FirebaseMessagingAgent.getNotificationInfo());

        FirebaseMessagingAgent.saveNotificationInfo("{\"room\":\"1\"}");
        controller.newIntent(new Intent(Intent.ACTION_MAIN));
        assertEquals("{\"room\":\"1\"}", FirebaseMessagingAgent.getNotificationInfo());
    }

    @Test
    public void notificationPermissionAnswerReachesTheCompletionHandler()
    {
        // False at first, since the permission isn't granted. The request that launch opened is
        // then answered with a grant, which gives completion code 0.
        assertFalse(FirebaseMessagingAgent.checkNotificationPermission());
        shadowOf(controller.get().getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        PermissionDialog.answer(controller.get(), 0);
        assertTrue(FirebaseMessagingAgent.checkNotificationPermission());

        FirebaseMessagingAgent.requestNotificationPermission();
        // A second request answered with no grants plays a dismissed dialog and gives -1.
        PermissionDialog.answer(controller.get());

        assertEquals("[0, -1]", permissions.toString());
    }
}
