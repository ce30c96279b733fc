/*
 * Runs the Play in-app review flow from a Unity host. A call to StartReviewFlow creates a
 * ReviewManager on first use, requests ReviewInfo, and on success launches the review flow with
 * it. The outcome is reported once through the shared CallbackHandler: the ReviewException error
 * code and message when the request fails, or 0 / -1 with "launchComplete" after the launch task
 * finishes. All state is static, so the handler set before a call is used by every later flow.
 */
package com.wellavex.oblevel.ppsdk.google;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewException;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.wellavex.oblevel.ppsdk.basic.CallbackHandler;
import com.unity3d.player.UnityPlayer;

public class PlayReviewAgent
{
    private static final String Tag = "PlayReview";

    private static Activity _currentActivity;
    private static boolean _isInited = false;
    private static ReviewInfo _reviewInfo;
    private static ReviewManager _reviewManager;
    private static CallbackHandler _onFlowHandler;

    public static void setActivity(final Activity activity)
    {
        _currentActivity = activity;
    }

    public static void setFlowCompleteHandler(CallbackHandler callbackHandler)
    {
        _onFlowHandler = callbackHandler;
    }

    public static void StartReviewFlow()
    {
        // The manager is created only on the first call; an activity set afterwards does not
        // change which one it was built from.
        if(!_isInited)
            Initialize();

        Task<ReviewInfo> request = _reviewManager.requestReviewFlow();
        Log.d(Tag, "StartReviewFlow.requestReviewFlow >>>>>>>>>>>");
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful())
            {
                Log.d(Tag, "requestReviewFlow >>>>>>>>>>> Get ReviewInfo !");
                // Kept in a static field so DoLaunchReviewFlow can pass it to launchReviewFlow.
                _reviewInfo = task.getResult();
                DoLaunchReviewFlow();
            }
            else
            {
                int errorCode = ((ReviewException)task.getException()).getErrorCode();
                String msg = task.getException().getMessage();
                Log.d(Tag, "requestReviewFlow Error. Code: " + errorCode);
                if(_onFlowHandler != null)
                {
                    _onFlowHandler.OnInvoke(errorCode, msg);
                }
            }
        });
    }

    private static void Initialize()
    {
        Log.d(Tag, "Initialize# >>>>>>>>>>>>>>>>>>>>>>> inited?: " +  _isInited);
        if (_isInited)
            return;
        _isInited = true;

        _reviewManager = ReviewManagerFactory.create(getCurrentActivity());
    }

    private static void DoLaunchReviewFlow()
    {
        Task<Void> launchReview = _reviewManager.launchReviewFlow(getCurrentActivity(), _reviewInfo);
        launchReview.addOnCompleteListener(task -> {
            // Success and failure of the launch both invoke the handler with the same message, so
            // callers tell them apart only by code.
            int code = task.isSuccessful() ? 0:-1; // 0: Done without error. non-zero: failed.
            Log.d(Tag, "DoLaunchReviewFlow.Complete ==> " + " " + code );
            if(_onFlowHandler != null)
            {
                _onFlowHandler.OnInvoke(code, "launchComplete");
            }
        });
    }

    /**
     * Prefers the activity given to setActivity and falls back to Unity's current activity while
     * none is set.
     */
    private static Activity getCurrentActivity()
    {
        if (_currentActivity == null) {
            return UnityPlayer.currentActivity;
        } else {
            return _currentActivity;
        }
    }
}
