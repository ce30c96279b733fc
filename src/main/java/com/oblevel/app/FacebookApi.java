/*
 * Bridges the Cocos2d-x Lua side to the Facebook SDK for login, friend lists and photo sharing.
 * setActivity builds the CallbackManager and ShareDialog and registers one login callback. The
 * host activity must then pass its activity results to onAcitivityResult, or that callback never
 * fires. login, fbEvent and getFBFriends share static Lua function handles: each handle is called
 * once with a string result and then released, so Lua must pass a fresh handle for each request.
 * share shows the dialog without reporting any outcome to Lua.
 */
package com.oblevel.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;

import java.io.File;
import java.util.Arrays;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;

public class FacebookApi {
    public static final int failure = 0;
    public static final int success = 1;
    public static String TAG = "ObleVel";

    public static Activity mActivity;
    /**
     * Lua function handle for the pending login. fbEvent calls it once and releases it, so each
     * login call must supply its own handle.
     */
    private static int luaCallBack;
    /**
     * Copy of the last string sent by fbEvent; nothing in this class reads it back.
     */
    private static String luaParm;

    /**
     * Lua handle for the pending friends request. getFBFriends stores it, and whichever success or
     * failure path answers the request releases it.
     */
    private static int requestFriendsCallback;

    /**
     * Created by setActivity. Login results reach the registered FacebookCallback only when
     * activity results are forwarded into it.
     */
    public static CallbackManager callbackManager;
    public static ShareDialog shareDialog;

    /**
     * Must run before login, share or onAcitivityResult, because it creates callbackManager and
     * shareDialog. Login results reach Lua as "0 <token>" on success and "1" on cancel or error.
     */
    public static void setActivity(Activity activity) {
        Log.d(TAG, "===================setActivity==========================");
        mActivity = activity;
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        Log.d(TAG, "===================onSuccess==========================");
                        fbEvent("0 " + loginResult.getAccessToken().getToken());
                    }

                    @Override
                    public void onCancel() {
                        Log.d(TAG, "================onCancel==========================");
                        fbEvent("1");
                    }

                    @Override
                    public void onError(FacebookException error) {
                        // An error answers Lua as a cancel does.
                        Log.d(TAG, "================onError==========================");
                        fbEvent("1");
                    }
                });

        shareDialog = new ShareDialog(mActivity);
    }

    /**
     * Stores cb before starting, because the answer arrives later through the login callback and
     * fbEvent. The requested permissions include user_friends, which getFBFriends checks before it
     * queries.
     */
    public static void login(int cb) {
        luaCallBack = cb;
        if (isLoggedIn()) {
            Log.d(TAG, "================logOut==========================");
            // Any existing session is dropped first, so every login runs the full flow and
            // onSuccess reports the token that flow yields.
            LoginManager.getInstance().logOut();
        }
        Log.d(TAG, "================logInWithReadPermissions==========================");
        LoginManager.getInstance().logInWithReadPermissions(mActivity, Arrays.asList("public_profile", "user_friends"));
    }

    public static boolean isLoggedIn() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // A token whose permission set is empty counts as logged out, so login then skips the
        // logout step.
        return accessToken != null && !accessToken.getPermissions().isEmpty();
    }

    public static void onAcitivityResult(int requestCode, int resultCode, Intent data) {
        // Must be called from the host activity's onActivityResult, and only after setActivity,
        // because callbackManager is null until then.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    public static void fbEvent(String parm) {
        luaParm = parm;
        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaCallBack, luaParm);
        // Releasing right after the call means the handle serves exactly one result.
        Cocos2dxLuaJavaBridge.releaseLuaFunction(luaCallBack);
    }

    /**
     * Return codes: -1 means there is no token and the listener is left untouched. -2 and -5 are
     * also sent to Lua. -3 (user_friends declined) is only returned, and the listener released. 0
     * means the request started, and Lua later gets the friends JSON or "-4".
     */
    public static int getFBFriends(int listener) {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken == null) {
            return -1;
        }
        // The handle is stored only after the null check. For -1 the caller keeps its handle,
        // while every later branch must answer or release it.
        requestFriendsCallback = listener;
        if (accessToken.isExpired() || accessToken.isDataAccessExpired()) {
            onGetFriendsFail("-2");
            return -2;
        }
        if (!accessToken.getPermissions().contains("user_friends")) {
            // Only a permission the user explicitly declined yields -3; a token that simply lacks
            // user_friends yields -5.
            if(accessToken.getDeclinedPermissions().contains("user_friends")) {
                Cocos2dxLuaJavaBridge.releaseLuaFunction(requestFriendsCallback);
                return -3;
            } else {
                onGetFriendsFail("-5");
                return -5;
            }
        }
        // Asks the Graph API for the token owner's friends; for example, user id 123 gives the
        // path /123/friends. The callback runs later, after this method has already returned 0.
        GraphRequest.newGraphPathRequest(accessToken,
                String.format("/%s/friends", accessToken.getUserId()),
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(final GraphResponse response) {
                        FacebookRequestError fbRst = response.getError();
                        // Error code 190 is answered here without reading the body; every other
                        // response, error or not, is handed to onGetFriendsSucc.
                        if (fbRst != null && fbRst.getErrorCode() == 190) {
                            Log.d(TAG,"refresh CurrentAccessToken >>>>>");
                            onGetFriendsFail("-4");
                            return;
                        }

                        onGetFriendsSucc(response.getJSONObject());
                    }
                }
        ).executeAsync();
        return 0;
    }

    /**
     * Only the "data" array is sent to Lua. A null body, as an error other than 190 gives, or a
     * missing array is caught, logged and answered with "-4".
     */
    private static void onGetFriendsSucc(final JSONObject jsonObject) {
        try {
            String jsonData = jsonObject.getJSONArray("data").toString();
            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(requestFriendsCallback, jsonData);
            Cocos2dxLuaJavaBridge.releaseLuaFunction(requestFriendsCallback);
        } catch(Exception e) {
            Log.w(TAG, "error friends data");
            onGetFriendsFail("-4");
        }
    }

    private static void onGetFriendsFail(String reason) {
        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(requestFriendsCallback, reason);
        Cocos2dxLuaJavaBridge.releaseLuaFunction(requestFriendsCallback);
    }

    public static void share(String filename) {
        // Returns silently for a missing file; this method never sends a result to Lua.
        File file = new File(filename);
        if (!file.exists()) {
            return;
        }
        try {
            Process process = Runtime.getRuntime().exec("chmod 644 " + filename);
            int ret = process.waitFor();
            if (ret == 0) {
                Log.d(TAG, "chmod succeed");
            } else {
                Log.d(TAG, "chmod failure");
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        Uri uri = Uri.fromFile(file);
        // When ShareDialog reports that it cannot show photo content, nothing is shown and nothing
        // is reported.
        if (ShareDialog.canShow(SharePhotoContent.class)) {
            SharePhoto photo = new SharePhoto.Builder()
                    .setImageUrl(uri)
                    .build();
            SharePhotoContent content = new SharePhotoContent.Builder()
                    .addPhoto(photo)
                    .build();
            shareDialog.show(content);
        }
    }
}
