package com.wellavex.oblevel.ppsdk.basic;

import android.content.Intent;

/**
 * Interface to implement to listen to activities results
 */
public interface ActivityResultListener
{
    /**
     * Called when an activity you launched exits, giving you the requestCode
     * you started it with, the resultCode it returned, and any additional
     * data from it.
     *
     * @param requestCode Request code for the activity we are waiting for
     * @param resultCode  Result code returned by the activity
     * @param data        Output data from activity
     */
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
