package com.wellavex.oblevel.ppsdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

/**
 * Plays the system's permission dialog: answers the activity's latest permission request the way
 * Android delivers the answer, as a result of the permission controller. No grants means dismissed.
 */
public final class PermissionDialog
{
    private static final String Names = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String Results = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

    private PermissionDialog() {}

    /** Returns the permissions that were asked for. */
    public static String[] answer(Activity activity, int... grants)
    {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra(Names);
        Intent answer = new Intent().putExtra(Names, names).putExtra(Results, grants);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, grants.length == 0 ? null : answer);
        return names;
    }
}
