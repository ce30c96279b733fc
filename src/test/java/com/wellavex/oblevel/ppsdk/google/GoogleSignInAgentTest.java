package com.wellavex.oblevel.ppsdk.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.wellavex.oblevel.ppsdk.UnityMessages;
import com.wellavex.oblevel.ppsdk.app.UnityMainActivity;
import com.wellavex.oblevel.ppsdk.start.AppLauncher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GoogleSignInAgentTest
{
    private static final String FragmentTag = "GoogleSignInAgent.FragmentTag";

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

    private Intent signIn(String receiver, String webClientId)
    {
        GoogleSignInAgent.Initialize(receiver, webClientId);
        GoogleSignInAgent.SignIn(activity);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    private void deliver(Intent signInIntent, int resultCode, Intent data)
    {
        shadowOf(activity).receiveResult(signInIntent, resultCode, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The sign-in screen opens from the intent that SignIn started. Without Google Play services it
    // finishes with SIGN_IN_FAILED, and that result, handed back, reaches Unity.
    @Test
    public void signInScreenOpensAndItsFailureIsSentAsErrorJson()
    {
        Intent signInIntent = signIn("LoginPanel", "1234-web.apps.googleusercontent.com");
        SignInHubActivity hub = Robolectric.buildActivity(SignInHubActivity.class, signInIntent).setup().get();
        assertTrue(hub.isFinishing());

        deliver(signInIntent, shadowOf(hub).getResultCode(), shadowOf(hub).getResultIntent());

        assertEquals("[LoginPanel.ReceiveAndroidMessage: {\"Error\":\"12500: \",\"ErrorCode\":12500}]", UnityMessages.sent().toString());
        assertNull(activity.getFragmentManager().findFragmentByTag(FragmentTag));
    }

    // The game comes back to the front before the result arrives, and starts no second sign-in. The
    // library reads a signed-in account from its result intent; the test builds one with the library's
    // own reader of a stored account.
    @Test
    public void signedInAccountIsSentAsJsonWithoutAPhotoItHasNot() throws Exception
    {
        Intent signInIntent = signIn("LoginPanel", "1234-web.apps.googleusercontent.com");
        controller.pause().stop().restart().start();
        assertNull(shadowOf(activity).getNextStartedActivity());
        GoogleSignInAccount account = GoogleSignInAccount.zab("{\"id\":\"1088\",\"tokenId\":\"id-token-1\","
                + "\"email\":\"player@example.com\",\"expirationTime\":\"4102444800\",\"obfuscatedIdentifier\":\"obf\","
                + "\"grantedScopes\":[\"email\"]}");

        deliver(signInIntent, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));

        assertEquals("[LoginPanel.ReceiveAndroidMessage: {\"IdToken\":\"id-token-1\",\"Email\":\"player@example.com\","
                + "\"Id\":\"1088\"}]", UnityMessages.sent().toString());
        assertNull(activity.getFragmentManager().findFragmentByTag(FragmentTag));
    }

    @Test
    public void emptyWebClientIdStartsNothingAndEmptyReceiverHearsNothing()
    {
        assertNull(signIn("LoginPanel", ""));

        Intent signInIntent = signIn("", "1234-web.apps.googleusercontent.com");
        deliver(signInIntent, Activity.RESULT_CANCELED, null);

        assertTrue(UnityMessages.sent().isEmpty());
    }
}
