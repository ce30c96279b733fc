package com.wellavex.oblevel.ppsdk.basic;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Event used to dispatch permission results in the application.
 */
@SuppressWarnings("unused")
public class PermissionResultEvent
{
    /**
     * Holds the most recently constructed instance. AppDelegate creates one in its static field.
     */
    public static PermissionResultEvent Instance;

    private static final String Tag = "PermissionResultEvent";

    /**
     * Subscribed {@link PermissionResultListener}s, grouped by request code
     */

    private final HashMap<Integer, List<PermissionResultListener>> _listenersMap = new HashMap<>();

    public PermissionResultEvent()
    {
        Instance = this;
    }

    /**
     * Subscribe to all permissions result
     *
     * @param listener Object that will listen to permissions results
     */
    public void addListener(Integer requestCode, PermissionResultListener listener)
    {
        // A null requestCode can be stored, but dispatch looks up an int, so a listener under a
        // null code is never notified.
        synchronized (_listenersMap)
        {
            List<PermissionResultListener> list = _listenersMap.get(requestCode);
            if (list == null)
            {
                list = new ArrayList<>();
                _listenersMap.put(requestCode, list);
            }

            // Duplicates are skipped per request code. The same listener may be registered under
            // several codes and is then called for each of them.
            if (
                    list.contains(listener) == false
            ) {
                list.add(listener);
            }
        }

    }

    /**
     * Unsubscribe from all permissions results
     *
     * @param listener Object to remove from the list of listeners
     */
    public void removeListener(Integer requestCode, PermissionResultListener listener)
    {
        synchronized (_listenersMap)
        {
            List<PermissionResultListener> list = _listenersMap.get(requestCode);
            if (list != null)
            {
                list.remove(listener);
                // Empty lists are dropped, so the map keeps only codes that still have listeners.
                if (list.isEmpty() == true)
                {
                    _listenersMap.remove(requestCode);
                }
            }
        }
    }

    /**
     * Clear all listeners
     */
    public void clearListeners()
    {
        synchronized (_listenersMap)
        {
            _listenersMap.clear();
        }
    }

    /**
     * Dispatch all permissions results
     *
     * @param requestCode Optional code defined by developers to answer permissions
     * @param permissions Unique identifiers for the needed permissions (e.g. "android.permission-group.LOCATION")
     * @param grantResults Permission answers stored in the form PERMISSION_GRANTED and PERMISSION_DENIED
     */
    public void handlePermissionResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Building the log is wrapped in its own try so that a failure there can never stop the
        // notification below.
        try
        {
            String permissionsString = "";
            // For example, permissions {"a","b"} with grantResults {0,-1} log "a, b" and "0, -1",
            // where 0 is PERMISSION_GRANTED and -1 is PERMISSION_DENIED.
            if (permissions != null && permissions.length > 0) permissionsString = String.join(", ", permissions);
            StringBuilder grantResultsStringBuilder = new StringBuilder();
            for (int i = 0; grantResults!=null && i < grantResults.length; ++i)
            {
                grantResultsStringBuilder.append(grantResults[i]);
                if (i < grantResults.length - 1) grantResultsStringBuilder.append(", ");
            }
            Log.d(Tag, "handlePermissionResult# requestCode: " + requestCode +
                            ", permissionsString: " + permissionsString +
                            ", grantResults: " + grantResultsStringBuilder.toString()
                    );
        }
        catch (Exception e)
        {
            // Ignored: Catching this exception is for log only.
        }

        // Notify
        notifyListeners(requestCode, permissions, grantResults);
    }

    /**
     * Notify all the listener by transmitting permissions result through listeners methods
     *
     * @param requestCode Optional code defined by developers to answer permissions
     * @param permissions Unique identifiers for the needed permissions (e.g. "android.permission-group.LOCATION")
     * @param grantResults Permission answers stored in the form PERMISSION_GRANTED and PERMISSION_DENIED
     */
    private void notifyListeners(final int requestCode, final String[] permissions, final int[] grantResults)
    {
        List<PermissionResultListener> listeners;
        synchronized (_listenersMap)
        {
            listeners = null;
            List<PermissionResultListener> list = _listenersMap.get(requestCode);
            // With no listener for this code, the result is dropped.
            if (list == null || list.size() <= 0) return;
            // Dispatch works on a copy, so a listener can unregister itself after handling a
            // one-off request while the loop is still running.
            listeners = new ArrayList<>(list);
        }

        if (listeners == null || listeners.size() == 0) return;
        for (PermissionResultListener listener : listeners)
        {
            try
            {
                // A listener that throws an Exception is logged and the rest are still notified.
                listener.onPermissionResult(requestCode, permissions, grantResults);
            }
            catch (Exception e)
            {
                Log.e(Tag, "PermissionResultEvent.onPermissionResult# requestCode: " + requestCode + ", " + e.getMessage());
            }
        }
    }
}
