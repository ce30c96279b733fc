/*
 * Checks and requests the microphone permission for a Unity game and reports the outcome to a
 * named Unity GameObject. Initialize stores the receiver name, and SetCurrentActivity can pin the
 * Activity used for permission calls. A request registers a listener on PermissionResultEvent
 * under a fixed request code and then asks the system. The listener folds the grant results into
 * one flag and sends "0" or "-1" to the receiver's ReceiveRecordAudioPermissionResult method.
 * Initialize must run before a result arrives, or the result is only logged.
 */
package com.wellavex.oblevel.ppsdk.recording;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.wellavex.oblevel.ppsdk.basic.PermissionResultEvent;
import com.wellavex.oblevel.ppsdk.basic.PermissionResultListener;
import com.wellavex.oblevel.ppsdk.logging.LogAgent;
import com.unity3d.player.UnityPlayer;

public class AudioRecordingAgent {
    private static final String Tag = "AudioRecordingAgent";
    
    /**
     * The listener is registered under the same code that is passed to requestPermissions, so both
     * uses must keep this one constant.
     */
    private static final int RQ_PERMISSION_CODE = 20240919;
    /**
     * Unity GameObject that receives the result; while null or empty, results are logged but not
     * sent.
     */
    private static String _receiverGameObjectName;
    private static Activity _currentActivity;
    
    // Initialize
    public static void Initialize(String receiverGameObjectName) {
        Log.d(Tag, "Initialize# receiverGameObjectName: " + receiverGameObjectName);
        
        _receiverGameObjectName = receiverGameObjectName;
    }
    
    /**
     * Passing null here makes getCurrentActivity fall back to UnityPlayer.currentActivity.
     */
    public static void SetCurrentActivity(Activity currentActivity) {
        _currentActivity = currentActivity;
    }
    
    // Check RecordAudio Permission
    public static boolean CheckRecordAudioPermission() {
        // Only reports the current state and never prompts the user; true means RECORD_AUDIO is
        // granted right now.
        return ActivityCompat.checkSelfPermission(getCurrentActivity(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }
    
    // Request RecordAudio Permission
    public static void RequestRecordAudioPermission() {
        // Add listener
        PermissionResultEvent.Instance.addListener(RQ_PERMISSION_CODE, _recordAudioPermissionResultListener);
        
        // Request
        ActivityCompat.requestPermissions(getCurrentActivity(), new String[] {Manifest.permission.RECORD_AUDIO}, RQ_PERMISSION_CODE);
    }
    /**
     * Shared by every request; it ignores requestCode and permissions and looks only at
     * grantResults.
     */
    private static PermissionResultListener _recordAudioPermissionResultListener = new PermissionResultListener() {
        @Override
        public void onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
            // Has Granted Check
            boolean hasGranted = false;
            // Any single granted entry makes the result granted. An empty grantResults array
            // leaves hasGranted false, so "-1" is sent.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    hasGranted = true;
                    
                    LogAgent.d(Tag, ".HandleRecordAudioPermissionResult# Granted OK!!");
                    break;
                }
            }
            
            // Callback
            onRecordAudioPermissionResult(hasGranted);
        }
    };
    private static void onRecordAudioPermissionResult(boolean isGranted) {
        LogAgent.d(Tag, ".onRecordAudioPermissionResult# isGranted: " + isGranted);
        
        // Send
        String value = (isGranted ? "0" : "-1");
        // "0" means granted and "-1" means denied; with no receiver name the Unity message is
        // skipped entirely.
        if (_receiverGameObjectName != null && !_receiverGameObjectName.isEmpty())
            UnityPlayer.UnitySendMessage(_receiverGameObjectName, "ReceiveRecordAudioPermissionResult", value);
    }
    
    /**
     * Prefers the Activity set through SetCurrentActivity, otherwise Unity's current Activity.
     */
    private static Activity getCurrentActivity() {
        return (_currentActivity != null ? _currentActivity : UnityPlayer.currentActivity);
    }
}
