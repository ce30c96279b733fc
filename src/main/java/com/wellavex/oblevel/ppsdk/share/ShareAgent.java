/*
 * Launches Android share intents from a Unity game: a general share to a given app or through a
 * chooser, an SMS compose screen, and a mail compose screen. Each method builds an Intent and
 * attaches the image at imagePath as a URI obtained from FileAgent, granting the receiving app
 * read access. It then starts the intent from the Activity picked by getCurrentActivity. No result
 * is reported back. A missing handler is either checked for in advance or caught and printed.
 */
package com.wellavex.oblevel.ppsdk.share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.wellavex.oblevel.ppsdk.file.FileAgent;
import com.wellavex.oblevel.ppsdk.logging.LogAgent;
import com.unity3d.player.UnityPlayer;

public class ShareAgent {
    private static final String Tag = "ShareAgent";
    
    private static String _receiverGameObjectName;
    private static Activity _currentActivity;
    
    public static void Initialize(String receiverGameObjectName) {
        Log.d(Tag, "Initialize# receiverGameObjectName: " + receiverGameObjectName);
        
        _receiverGameObjectName = receiverGameObjectName;
    }
    
    public static void SetCurrentActivity(Activity currentActivity) {
        _currentActivity = currentActivity;
    }
    
    public static void ExternalShare(String packageName, String url, String text, String imagePath) {
        LogAgent.d(Tag, ".ExternalShare# packageName: " + packageName + ", url: " + url + ", text: " + text + ", imagePath: " + imagePath);
        Activity activity = getCurrentActivity();
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        
        // When this returns null, the intent is left without a type here, so the text branch below
        // sets text/plain.
        Uri shareImageUri = FileAgent.getUriFromFile(imagePath, activity);
        if (shareImageUri != null) {
            shareIntent.putExtra(Intent.EXTRA_STREAM, shareImageUri);
            shareIntent.setType("image/*");
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        
        if (text != null && !text.isEmpty()) {
            // An image keeps its type; the text goes along with it.
            if (shareIntent.getType() == null) shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            
            // If the package com.facebook.katana is picked, it receives url instead of text as
            // EXTRA_TEXT through the replacement extras. This is only set up when text is
            // non-empty.
            Bundle shareFacebookBundle = new Bundle();
            shareFacebookBundle.putString(Intent.EXTRA_TEXT, url);
            Bundle replacementExtras = new Bundle();
            replacementExtras.putBundle("com.facebook.katana", shareFacebookBundle);
            shareIntent.putExtra(Intent.EXTRA_REPLACEMENT_EXTRAS, replacementExtras);
        }
        
        if (packageName != null && !packageName.isEmpty()) {
            shareIntent.setPackage(packageName);
            // Checking resolveActivity first avoids ActivityNotFoundException and makes a missing
            // target a silent no-op.
            if (shareIntent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(shareIntent);
            }
        } else {
            if (shareIntent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(Intent.createChooser(shareIntent, "Share to"));
            }
        }
    }
    
    /**
     * Opens the SMS compose screen for phone through an smsto: URI; a null phone gives a bare
     * "smsto:" with no recipient. The image is attached only when imagePath is non-empty.
     */
    public static void SmsShare(String phone, String imagePath){
        Activity activity = getCurrentActivity();
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_VIEW);
        shareIntent.setData(Uri.parse("smsto:" + (phone != null ? phone : "")));
        
        if (imagePath != null && !imagePath.isEmpty()) {
            Uri shareImageUri = FileAgent.getUriFromFile(imagePath, activity);
            shareIntent.putExtra(Intent.EXTRA_STREAM, shareImageUri);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        
        try {
            activity.startActivity(shareIntent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
    
    public static void EmailShare(String email, String imagePath){
        Activity activity = getCurrentActivity();
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        
        if (email != null && !email.isEmpty()) {
            shareIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
            shareIntent.setType("text/plain");
        }
        
        if (imagePath != null && !imagePath.isEmpty()) {
            Uri shareImageUri = FileAgent.getUriFromFile(imagePath, activity);
            shareIntent.putExtra(Intent.EXTRA_STREAM, shareImageUri);
            
            shareIntent.setType("image/*");
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        
        // The mailto: selector lets only mail apps take the SEND intent, which keeps its type and image.
        shareIntent.setSelector(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")));
        // A device with no mail app throws ActivityNotFoundException, which is only printed.
        try {
            activity.startActivity(shareIntent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Prefers the Activity set through SetCurrentActivity, otherwise Unity's current Activity.
     */
    private static Activity getCurrentActivity() {
        return (_currentActivity != null ? _currentActivity : UnityPlayer.currentActivity);
    }
}
