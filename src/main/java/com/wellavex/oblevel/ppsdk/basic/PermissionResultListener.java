package com.wellavex.oblevel.ppsdk.basic;

/**
 * Interface to implement to listen to permission results
 */
@SuppressWarnings("unused")
public interface PermissionResultListener
{
    /**
     * Called with the result of a permission request, giving you the requestCode
     * you started it with, the permission you asked for, and result if granted.
     *
     * @param requestCode Optional code defined by developers to answer permissions
     * @param permissions Unique identifiers for the needed permissions (e.g. "android.permission-group.LOCATION")
     * @param grantResults Permission answers stored in the form {@link PackageManager#PERMISSION_GRANTED} and {@link PackageManager#PERMISSION_DENIED}
     */
    void onPermissionResult(int requestCode, String[] permissions, int[] grantResults);
}
