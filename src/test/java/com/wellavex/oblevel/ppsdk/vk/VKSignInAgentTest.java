package com.wellavex.oblevel.ppsdk.vk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.vk.api.sdk.VK;
import com.wellavex.oblevel.ppsdk.UnityMessages;
import com.wellavex.oblevel.ppsdk.app.UnityMainActivity;
import com.wellavex.oblevel.ppsdk.start.AppLauncher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VKSignInAgentTest
{
    private UnityMainActivity activity;

    @Before
    public void launch() throws Exception
    {
        activity = AppLauncher.launch(new Intent(Intent.ACTION_MAIN)).get();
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

    // The VK login page hands its token back as a query string in the result intent.
    @Test
    public void loginResultSendsTheTokenOnceAndSignOutLogsOut()
    {
        Intent loginIntent = signIn("LoginPanel");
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
