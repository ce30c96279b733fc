/*
 * Checks how AppDelegate passes activity and permission results on to listeners. Each test
 * launches the activity, then clears both events' listeners so only those added in the test take
 * part. Results are driven through the activity itself. Together the tests fix these rules: a
 * listener added twice runs once, null is skipped, a throwing listener doesn't stop later ones,
 * order of adding is kept, a listener may remove itself mid-dispatch, and permission listeners are
 * keyed by request code.
 */
package com.wellavex.oblevel.ppsdk.basic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.wellavex.oblevel.ppsdk.app.AppDelegate;
import com.wellavex.oblevel.ppsdk.app.UnityMainActivity;
import com.wellavex.oblevel.ppsdk.start.AppLauncher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ResultEventsTest
{
    private final List<String> calls = new ArrayList<>();
    private UnityMainActivity activity;

    @Before
    public void launch() throws Exception
    {
        activity = AppLauncher.launch(new Intent(Intent.ACTION_MAIN)).get();
        // Cleared after launch, so that only listeners added in the test itself show up in calls.
        AppDelegate.ActivityResultEvent.clearListeners();
        AppDelegate.PermissionResultEvent.clearListeners();
    }

    @Test
    public void activityResultReachesEveryListenerOnceEvenPastAThrowingOne()
    {
        ActivityResultListener first = (request, result, data) -> calls.add("first " + request + " " + result);
        AppDelegate.ActivityResultEvent.addListener(first);
        // The duplicate and the null are added on purpose: the expected calls show first runs once
        // and null is skipped.
        AppDelegate.ActivityResultEvent.addListener(first);
        AppDelegate.ActivityResultEvent.addListener(null);
        AppDelegate.ActivityResultEvent.addListener((request, result, data) -> {
            throw new IllegalStateException("listener failed");
        });
        AppDelegate.ActivityResultEvent.addListener((request, result, data) -> calls.add("last " + request));

        deliverResult(5);

        // "-1" is Activity.RESULT_OK as passed by deliverResult. The throwing listener sits
        // between first and last, yet last still runs.
        assertEquals("[first 5 -1, last 5]", calls.toString());
    }

    @Test
    public void aListenerRemovingItselfStillRunsOnceAndNotAgain()
    {
        // It removes itself while the event is dispatching. The listener after it must still run
        // in that same round, and this one must not run on the next result.
        ActivityResultListener once = new ActivityResultListener()
        {
            @Override
            public void onActivityResult(int request, int result, Intent data)
            {
                AppDelegate.ActivityResultEvent.removeListener(this);
                calls.add("once " + request);
            }
        };
        AppDelegate.ActivityResultEvent.addListener(once);
        AppDelegate.ActivityResultEvent.addListener((request, result, data) -> calls.add("always " + request));

        deliverResult(1);
        deliverResult(2);

        assertEquals("[once 1, always 1, always 2]", calls.toString());
    }

    /**
     * Starts an activity for a result first, so receiveResult has a matching request to answer.
     * The shadow then calls onActivityResult with the same request code.
     */
    private void deliverResult(int requestCode)
    {
        Intent request = new Intent("request." + requestCode);
        activity.startActivityForResult(request, requestCode);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent());
    }

    @Test
    public void permissionResultReachesOnlyTheListenersOfItsRequestCode()
    {
        PermissionResultListener seven = (request, permissions, grants) -> calls.add("seven " + grants[0]);
        AppDelegate.PermissionResultEvent.addListener(7, seven);
        AppDelegate.PermissionResultEvent.addListener(7, seven);
        AppDelegate.PermissionResultEvent.addListener(7, (request, permissions, grants) -> {
            throw new IllegalStateException("listener failed");
        });
        AppDelegate.PermissionResultEvent.addListener(7, new PermissionResultListener()
        {
            @Override
            public void onPermissionResult(int request, String[] permissions, int[] grants)
            {
                AppDelegate.PermissionResultEvent.removeListener(7, this);
                calls.add("once " + request);
            }
        });
        AppDelegate.PermissionResultEvent.addListener(8, (request, permissions, grants) -> calls.add("eight"));

        // Three results: 7 granted, 7 denied, and 9, which has no listeners. The self-removing
        // listener runs only on the first 7. The listener for 8 never runs, and 9 reaches nobody.
        activity.onRequestPermissionsResult(7, new String[] {"p"}, new int[] {0});
        activity.onRequestPermissionsResult(7, new String[] {"p"}, new int[] {-1});
        activity.onRequestPermissionsResult(9, new String[] {"p"}, new int[] {0});

        assertEquals("[seven 0, once 7, seven -1]", calls.toString());
    }
}
