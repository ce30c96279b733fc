/*
 * Runs a Google sign-in for Unity through a fragment with no view. Initialize stores the receiver
 * object name and the web client ID, and SignIn attaches the fragment. Its first onStart builds a
 * sign-in client that requests an ID token, a server auth code, the email and the profile, then
 * starts the sign-in activity. The result returns through onActivityResult and becomes a JSON
 * string of account fields or of the error, which goes to the Unity object's ReceiveAndroidMessage
 * method. The fragment then removes itself. Initialize must run first, or StartWorking logs an
 * error and nothing is sent back.
 */
package com.wellavex.oblevel.ppsdk.google;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public class GoogleSignInAgent extends Fragment {
    private static final String Tag = "GoogleSignInAgent";
    private static final String FragmentTag = "GoogleSignInAgent.FragmentTag";
    /**
     * Request code checked in onActivityResult; results carrying any other code are ignored.
     */
    private static final int RC_SIGN_IN = 9007;

    /**
     * Static fields shared by every fragment instance: set by Initialize, and read when sign-in
     * starts and when the result is sent.
     */
    private static String _receiverGameObjectName;
    private static String _webClientId;

    /**
     * Captured by SignIn and used by StartWorking to build the sign-in client.
     */
    private static Activity _currentActivity;
    private static GoogleSignInClient _googleSignInClient;

    /**
     * Set by the first onStart, so a restart of the host activity starts no second sign-in.
     */
    private boolean _started = false;

    /**
     * Unity Init Function. for Unity Call Java.
     * @param receiverGameObjectName Unity receiver GameObject name
     * @param webClientId web client id
     */
    public static void Initialize(String receiverGameObjectName, String webClientId)
    {
        Log.d(Tag, "Initialize# receiverGameObjectName: " + receiverGameObjectName + ", webClientId: " + webClientId);
        _receiverGameObjectName = receiverGameObjectName;
        _webClientId = webClientId;
    }

    /**
     * Start Google sign-in. for Unity Call Java.
     * @param activity
     */
    public static void SignIn(Activity activity)
    {
        // A null activity falls back to Unity's current activity.
        if(activity == null)
        {
            activity = UnityPlayer.currentActivity;
        }
        _currentActivity = activity;

        FragmentTransaction fragmentTransaction = activity.getFragmentManager().beginTransaction();
        // Adds the fragment under a fixed tag, which StopWorking uses to find and remove it; the
        // fragment's onStart then starts the sign-in.
        fragmentTransaction.add(new GoogleSignInAgent(), FragmentTag);
        // This commit variant does not throw when the activity's state is already saved.
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Send Message to Unity.
     * @param message
     */
    private static void SendToUnity(String message)
    {
        // With no receiver name set, the message is dropped without notice.
        if (_receiverGameObjectName != null && !_receiverGameObjectName.isEmpty())
        {
            UnityPlayer.UnitySendMessage(_receiverGameObjectName, "ReceiveAndroidMessage", message);
        }
    }


    /**
     * Life Circle. OnCreate
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    /**
     * Life Circle. OnStart
     */
    @Override
    public void onStart()
    {
        super.onStart();
        if (!_started)
        {
            _started = true;
            StartWorking();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // getSignedInAccountFromIntent turns the returned intent into a task that holds either the
        // account or an ApiException.
        if(requestCode == RC_SIGN_IN)
        {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            OnSignInResult(task);
        }
    }

    private void OnSignInResult(Task<GoogleSignInAccount> completedTask)
    {
        Log.d(Tag, "OnSignInResult# In");
        
        String jsonString = "";
        try
        {
            // getResult rethrows a sign-in failure as ApiException, which moves control to the
            // error JSON below.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            jsonString = GetAccountJsonString(account);
            // the json holds the id token, so it is not logged
            Log.d(Tag, "OnSignInResult# Success.");
        } catch (ApiException e) {
            
            // The ApiException status code indicates the detailed failure reason.
            Log.e(Tag, "OnSignInResult# Failed. code: " + e.getStatusCode() + ", message: " + e.getMessage());
            jsonString = GetErrorJsonString(e);
            Log.d(Tag, "OnSignInResult# Fail. jsonString: " + jsonString);
        }
        
        // Sends exactly one message per result, either the account JSON or the error JSON, before
        // the fragment detaches.
        SendToUnity(jsonString);

        StopWorking();
    }

    private final void StartWorking()
    {
        // Without a web client ID no sign-in starts, no message reaches Unity, and the fragment
        // stays attached.
        if(_webClientId == null || _webClientId.length() <= 0)
        {
            Log.e(Tag, "StartWorking# Error. Invalid webClientId.");
            return;
        }
        
        Log.d(Tag, "StartWorking# In");
        
        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestServerAuthCode(_webClientId, true)
                .requestIdToken(_webClientId)
                .requestId()
                .requestEmail()
                .requestProfile()
                .build();

        // Build a GoogleSignInClient with the options specified by gso.
        _googleSignInClient = GoogleSignIn.getClient(_currentActivity, gso);

        // Started from the fragment, so the result is delivered to this fragment's
        // onActivityResult.
        Intent intent = _googleSignInClient.getSignInIntent();
        startActivityForResult(intent, RC_SIGN_IN);
        
    }

    private String GetAccountJsonString(GoogleSignInAccount account)
    {
        JSONObject obj = new JSONObject();

        try
        {
            // org.json drops a key whose value is null, so account fields that are absent show up
            // as missing keys rather than null entries.
            obj.put("IdToken", account.getIdToken());
            obj.put("Email", account.getEmail());
            obj.put("Id", account.getId());

            // Converts the photo URI to a string, or leaves it null so that the key is dropped.
            String photoUrl = account.getPhotoUrl() != null ? account.getPhotoUrl().toString() : null;
            obj.put("PhotoUrl", photoUrl);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return obj.toString();
    }

    private String GetErrorJsonString(ApiException exception)
    {
        JSONObject obj = new JSONObject();

        try
        { 
            // The error JSON uses the keys Error and ErrorCode, which lets the Unity side tell it
            // apart from the account JSON.
            obj.put("Error", exception.getMessage());
            obj.put("ErrorCode", exception.getStatusCode());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return obj.toString();
    }

    private void StopWorking()
    {
        // Finds the fragment by the tag set in SignIn and removes it with a plain commit, ending
        // this sign-in.
        getFragmentManager().beginTransaction().remove(getFragmentManager().findFragmentByTag(FragmentTag)).commit();
    }
}
