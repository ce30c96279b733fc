/*
 * Checks that a Play in-app review request, made after launch where no Play Store is installed,
 * ends in a failure reported through the flow-complete handler. The handler joins the code and the
 * message into one string so that the test can inspect both.
 */
package com.wellavex.oblevel.ppsdk.google;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.android.play.core.review.model.ReviewErrorCode;
import com.wellavex.oblevel.ppsdk.start.AppLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayReviewAgentTest
{
    @Test
    public void reviewRequestEndsInThePlayStoreError() throws Exception
    {
        AppLauncher.launch(new Intent(Intent.ACTION_MAIN));
        List<String> answers = new ArrayList<>();
        PlayReviewAgent.setFlowCompleteHandler((code, message) -> answers.add(code + " " + message));

        PlayReviewAgent.StartReviewFlow();
        // The review task answers later, so the test keeps running queued work until the handler
        // has added an answer.
        AppLauncher.idleUntil(() -> !answers.isEmpty());

        // The answer begins with the numeric error code and one space, which is how the handler
        // lambda joins them.
        assertTrue(answers.get(0), answers.get(0).startsWith(ReviewErrorCode.PLAY_STORE_NOT_FOUND + " "));
        assertTrue(answers.get(0), answers.get(0).contains("PLAY_STORE_NOT_FOUND"));
    }
}
