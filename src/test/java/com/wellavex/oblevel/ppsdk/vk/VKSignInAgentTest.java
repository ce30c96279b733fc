package com.wellavex.oblevel.ppsdk.vk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.vk.api.sdk.R;
import com.vk.api.sdk.VK;
import com.vk.api.sdk.ui.VKWebViewAuthActivity;
import com.wellavex.oblevel.ppsdk.UnityMessages;
import com.wellavex.oblevel.ppsdk.app.UnityMainActivity;
import com.wellavex.oblevel.ppsdk.start.AppLauncher;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VKSignInAgentTest
{
    private ActivityController<UnityMainActivity> controller;
    private UnityMainActivity activity;

    @Before
    public void launch() throws Exception
    {
        controller = AppLauncher.launch(new Intent(Intent.ACTION_MAIN));
        activity = controller.get();
        // Android's rule, from here on: only declared activities start (the permission controller that the
        // start's notification request reaches is a system app, not declared here).
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(activity).clearNextStartedActivities();
    }

    private Intent signIn(String receiver)
    {
        VKSignInAgent.Initialize(receiver);
        VKSignInAgent.SignIn(activity);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    private void deliver(Intent loginIntent, int resultCode, Intent data)
    {
        shadowOf(activity).receiveResult(loginIntent, resultCode, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The login screen is built from the intent that SignIn started, with the ids of the hand-written R.
    @Test
    public void signInOpensTheLoginScreenWithItsWebView()
    {
        VKWebViewAuthActivity login = Robolectric.buildActivity(VKWebViewAuthActivity.class, signIn("LoginPanel")).setup().get();

        assertTrue(login.findViewById(R.id.webView) instanceof WebView);
    }

    // VK's init provider, created at the start, readies the library before any sign-in. The library keeps
    // its state across the tests of this class, so the tests run in name order and this one first.
    @Test
    public void beforeAnySignInSignOutLeavesThePlayerLoggedOut()
    {
        VKSignInAgent.SignOut();

        assertFalse(VK.isLoggedIn());
    }

    // The game comes back to the front before the result arrives, and starts no second login. The VK
    // login page hands its token back as a query string in the result intent.
    @Test
    public void loginResultSendsTheTokenOnceAndSignOutLogsOut()
    {
        Intent loginIntent = signIn("LoginPanel");
        controller.pause().stop().restart().start();
        assertNull(shadowOf(activity).getNextStartedActivity());
        Intent token = new Intent().putExtra("extra-token-data", "access_token=vk-token-1&user_id=42&expires_in=0");

        deliver(loginIntent, Activity.RESULT_OK, token);
        deliver(loginIntent, Activity.RESULT_OK, token);

        assertEquals("[LoginPanel.ReceiveAndroidMessage: {\"RetCode\":0,\"IdToken\":\"vk-token-1\"}]", UnityMessages.sent().toString());
        assertNull(activity.getFragmentManager().findFragmentByTag("VKSignInAgent.FragmentTag"));
        assertTrue(VK.isLoggedIn());
        VKSignInAgent.SignOut();
        assertFalse(VK.isLoggedIn());
    }

    @Test
    public void cancelledLoginSendsItsCodeWithAnEmptyToken()
    {
        deliver(signIn("LoginPanel"), Activity.RESULT_CANCELED, null);

        assertEquals("[LoginPanel.ReceiveAndroidMessage: {\"RetCode\":1,\"IdToken\":\"\"}]", UnityMessages.sent().toString());
        assertNull(activity.getFragmentManager().findFragmentByTag("VKSignInAgent.FragmentTag"));
    }

    @Test
    public void emptyReceiverHearsNothing()
    {
        deliver(signIn(""), Activity.RESULT_CANCELED, null);

        assertTrue(UnityMessages.sent().isEmpty());
    }
}
