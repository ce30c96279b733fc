package com.wellavex.oblevel.ppsdk.basic;

import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Event used to dispatch activities results in the application.
 */
public class ActivityResultEvent
{
    private static final String Tag = "ActivityResultEvent";

    /**
     * List of subscribed {@link ActivityResultListener}
     */
    private final List<ActivityResultListener> _listeners = new ArrayList<>();

    /**
     * Subscribe to all activities result
     *
     * @param listener Object that will listen to activities results
     */
    @SuppressWarnings("unused")
    public void addListener(ActivityResultListener listener)
    {
        // Null is ignored and duplicates are skipped, so each listener is called at most once per
        // result.
        if (listener == null)
        {
            return;
        }
        synchronized (_listeners)
        {
            if (!_listeners.contains(listener))
            {
                _listeners.add(listener);
            }
        }
    }

    /**
     * Unsubscribe from all activities results
     *
     * @param listener Object to remove from the list of listeners
     */
    @SuppressWarnings("unused")
    public void removeListener(ActivityResultListener listener)
    {
        // Removing a listener that is not registered does nothing.
        synchronized (_listeners)
        {
            _listeners.remove(listener);
        }
    }

    /**
     * Clear all listeners
     */
    @SuppressWarnings("unused")
    public void clearListeners()
    {
        synchronized (_listeners)
        {
            _listeners.clear();
        }
    }

    /**
     * Dispatch all activities results
     *
     * @param requestCode Activity request code
     * @param resultCode  Activity result code data
     * @param data        Activity result data
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        notifyListeners(requestCode, resultCode, data);
    }

    /**
     * Notify all the listener by transmitting activities result through listeners methods
     *
     * @param requestCode Activity request code
     * @param resultCode  Activity result code data
     * @param data        Activity result data
     */
    private void notifyListeners(final int requestCode, final int resultCode, final Intent data)
    {
        List<ActivityResultListener> listeners;
        synchronized (_listeners)
        {
            // Dispatch works on a copy, so a listener may add or remove listeners while it runs
            // without a ConcurrentModificationException.
            listeners = new ArrayList<>(_listeners);
        }
        for (ActivityResultListener listener : listeners)
        {
            try
            {
                // A listener that throws an Exception is logged and the remaining listeners still
                // run. Errors are not caught.
                listener.onActivityResult(requestCode, resultCode, data);
            }
            catch (Exception e)
            {
                Log.e(Tag, "ActivityResultEvent.onActivityResult# requestCode: " + requestCode + ", resultCode: " + resultCode + ", " + e.getMessage());
            }
        }
    }
}
